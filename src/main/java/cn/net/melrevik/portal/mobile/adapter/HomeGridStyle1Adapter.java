/*
 * Feeds a grid with one cell per plugin and no padding. Each cell shows the title and an image
 * decoded at half size from the plugin's _2.png file, or a white placeholder when that file is
 * absent. Cell height is a third of the device width.
 */
package cn.net.melrevik.portal.mobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.entity.Plugin;
import cn.net.melrevik.portal.mobile.util.Util;

import java.util.List;

/**
 * 首页模式1 适配器
 */
public class HomeGridStyle1Adapter extends BaseAdapter
{
    private Context context;
    private LayoutInflater inflater;
    private List<Plugin> plugins;
    
    private class ViewHolder
    {
        TextView tv_home_style1;
		ImageView img_home_style1;
    }
    
    public HomeGridStyle1Adapter(Context ctx, List<Plugin> plugins)
    {
        this.plugins = plugins;
        this.context = ctx;
        inflater = LayoutInflater.from(context);
    }
    
    @Override
    public int getCount()
    {
        // No blank filler cells here, so the count is just the plugin count and a single view type
        // is enough.
        return plugins.size();
    }
    
    @Override
    public Object getItem(int position)
    {
        return null;
    }
    
    @Override
    public long getItemId(int position)
    {
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder = null;
        if (convertView == null)
        {
            viewHolder = new ViewHolder();
            // 计算子项边框参数
            int item_height = Util.getDeviceWidth(context) / 3;
            // Inflated without a parent, so the params set below decide the cell size.
            convertView = inflater.inflate(R.layout.item_home_style1, null);
            viewHolder.tv_home_style1 = (TextView) convertView.findViewById(R.id.tv_home_style1);
            viewHolder.img_home_style1 = (ImageView) convertView.findViewById(R.id.img_home_style1);
            // 设置布局边框尺寸
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, item_height);
            convertView.setLayoutParams(params);
            convertView.setTag(viewHolder);
        }
        else
        {
            // Reused cells already carry their holder; only the text and image change.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // 数据
        viewHolder.tv_home_style1.setText(plugins.get(position).getTitle());

        // 实例化
        BitmapFactory.Options options = new BitmapFactory.Options();
        // 缩放为一半
        options.inSampleSize = 2;
        // 图片存在则解码，否则使用白色占位
        String plugin_id = plugins.get(position).getPluginId();
        // This style reads the _2 image: for plugin id p, JS_UNZIP_PATH + "p/images/p_2.png".
        String imgPath =Constants.JS_UNZIP_PATH + plugin_id + "/images/" + plugin_id + "_2.png";
    	Log.d("HomeGridStyle1Adapter", "getView ~~~ " + imgPath);
    	
		if (Util.isPathFileExists(imgPath))
        {
            Bitmap bm = BitmapFactory.decodeFile(imgPath, options);
            // The file is decoded on every bind, and nothing is kept between calls.
            viewHolder.img_home_style1.setImageBitmap(bm);
        }
        else
        {
            // Puts a white colour in place of the image, so a reused cell does not keep the
            // previous plugin's picture.
            viewHolder.img_home_style1.setImageResource(R.color.rgb_255_255_255);
            Log.d("HomeGridStyle1Adapter", "getView ~~~ " + "FileNotFoundException");
        }
        return convertView;
    }

}
