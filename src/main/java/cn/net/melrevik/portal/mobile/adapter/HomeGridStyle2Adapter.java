/*
 * Feeds a grid with square cells, one per plugin and no padding. The cell side is derived from the
 * device width, a left margin and a spacing dimension. Each cell is a title with an icon above it,
 * decoded at half size from the plugin's _3.png file, or white when that file is absent.
 */
package cn.net.melrevik.portal.mobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.entity.Plugin;
import cn.net.melrevik.portal.mobile.util.Util;

import java.util.List;

/**
 * 首页模式2 适配器
 */
public class HomeGridStyle2Adapter extends BaseAdapter
{
    private Context context;
    private LayoutInflater inflater;
    private List<Plugin> plugins;
    
    private class ViewHolder
    {
        TextView tv_home_style2;
    }
    
    public HomeGridStyle2Adapter(Context ctx, List<Plugin> plugins)
    {
        this.plugins = plugins;
        this.context = ctx;
        inflater = LayoutInflater.from(context);
        
    }
    
    @Override
    public int getCount()
    {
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
        // Set only when a new cell is built; recycled cells keep the size they were given then.
        int item_height;
        if (convertView == null)
        {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_home_style2, null);
            viewHolder.tv_home_style2 = (TextView) convertView.findViewById(R.id.tv_home_style2);
            // 计算子项边框参数style
            int leftMargin = (int) context.getResources().getDimension(R.dimen.dimen_dip_twelve);
            int spacing = (int) context.getResources().getDimension(R.dimen.dimen_dip_theme3_spacing);
            // Multiplies before dividing to keep integer precision; with a 1080 px width, a 36 px
            // margin and 20 px spacing, (1044 * 2) / 5 = 417, then 417 - 20 / 2 = 407 px.
            item_height = (Util.getDeviceWidth(context) - leftMargin) * 2 / 5 - spacing / 2;
            // 设置布局边框尺寸
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(item_height, item_height);
            convertView.setLayoutParams(params);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // 数据
        BitmapFactory.Options options = new BitmapFactory.Options();
        // 缩放为一半
        options.inSampleSize = 2;
        // 图片存在则解码，否则使用白色占位
        String plugin_id = plugins.get(position).getPluginId();
        // This style reads the _3 image: for plugin id p, JS_UNZIP_PATH + "p/images/p_3.png".
        String imgPath = Constants.JS_UNZIP_PATH + plugin_id + "/images/" + plugin_id + "_3.png";
        Drawable tv_drawable = null;
        Log.d("HomeGridStyle2Adapter", "getView ~~~ " + imgPath);
        // The file is decoded on each bind, and nothing is cached between calls.
        if (Util.isPathFileExists(imgPath))
        {
            Bitmap bm = BitmapFactory.decodeFile(imgPath, options);
            tv_drawable = new BitmapDrawable(null, bm);
        }
        else
        {
            // A white colour drawable stands in when the icon file is absent, so the text keeps
            // its position.
            tv_drawable = context.getResources().getDrawable(R.color.rgb_255_255_255);
            Log.d("HomeGridStyle2Adapter", "getView ~~~ " + "FileNotFoundException");
        }
        // 调整导航图标大小
        int iconWidth = (int) context.getResources().getDimension(R.dimen.dimen_dip_forty_four);
        // setCompoundDrawables uses the drawable's current bounds, so the icon is sized to a 44 dp
        // square before it is attached.
        tv_drawable.setBounds(0, 0, iconWidth, iconWidth);
        /*** drawableLeft, drawableTop, drawableRight, drawableBottom */
        viewHolder.tv_home_style2.setCompoundDrawables(null, tv_drawable, null, null);
        // 设置标题
        viewHolder.tv_home_style2.setText(plugins.get(position).getTitle());
        return convertView;
    }
}
