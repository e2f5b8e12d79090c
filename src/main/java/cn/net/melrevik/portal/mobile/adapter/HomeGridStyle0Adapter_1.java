/*
 * Feeds a grid with plugin cells two to a row, adding one blank, disabled cell when the count is
 * odd so the last row is full. getCount, isEnabled and getItemViewType share the same boundary at
 * plugins.size(). getView builds or reuses a cell per type and binds real cells to an image loaded
 * through Universal Image Loader. The image comes from the plugin's _1.png file in its unzipped
 * folder, and the title is set but hidden. Each cell is a quarter of the device width tall.
 */
package cn.net.melrevik.portal.mobile.adapter;

import android.content.Context;
import android.net.Uri;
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
import cn.net.melrevik.portal.mobile.widget.BorderLineLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

/**
 * 首页模式 Adapter 2x1适配器
 * 用于首页2x1显示样式
 */
public class HomeGridStyle0Adapter_1 extends BaseAdapter
{
    private Context context;
    private LayoutInflater inflater;
    /**
     * Plugins in display order; positions past its end are padding.
     */
    private List<Plugin> plugins;
    
    private class ViewHolder
    {

		TextView tv_home_style0_2x1;
		ImageView iv_home_style0_2x1;

    }
    
    // 子项类型 正常 空白区域
    private final int TYPE_NORMAL = 0;
    private final int TYPE_EMPTY = 1;
 // 每行默认个数
    private final int V_ITEM_NUM=2;
    public HomeGridStyle0Adapter_1(Context ctx, List<Plugin> plugins)
    {
        this.plugins = plugins;
        this.context = ctx;
        inflater = LayoutInflater.from(context);
    }
    
    @Override
    public int getCount()
    {
    	// With 3 plugins, 3 % 2 = 1, so the count is (3 / 2 + 1) * 2 = 4 and one blank cell fills
    	// the row.
    	int total=plugins.size();
        if (total%V_ITEM_NUM==0) return plugins.size();//所有行元素占满
        else return (total/V_ITEM_NUM+1)*V_ITEM_NUM;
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
    
    /**
     * A single shared loader instance; displayImage relies on it having been configured before the
     * first bind.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    @Override
    public boolean isEnabled(int position)
    {
        // 不可点击行为
        if (position > plugins.size() - 1)
        {
            return false;
        }
        return super.isEnabled(position);
    }

    @Override
    public int getItemViewType(int position)
    {
        // 判断子项类型
        if (position > plugins.size() - 1)
        {
            // Matches isEnabled, so every disabled position is drawn as a blank cell.
            return TYPE_EMPTY;
        }
        return TYPE_NORMAL;
    }
    
    @Override
    public int getViewTypeCount()
    {
        // 子项样式数
        return 2;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        int type = getItemViewType(position);
        ViewHolder viewHolder = null;
        // 计算子项参数
        int item_height = Util.getDeviceWidth(context) / 4;// 每项高度为屏幕宽度的四分之一
        if (convertView == null)
        {
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, item_height);
            switch (type)
            {
            case TYPE_NORMAL:
                viewHolder = new ViewHolder();
                // Inflated without a parent, so the cell size comes only from the params set on it
                // next.
                convertView = inflater.inflate(R.layout.item_home_style0_2x1, null);
                viewHolder.tv_home_style0_2x1 = (TextView)convertView.findViewById(R.id.tv_home_style0_2x1);
                viewHolder.iv_home_style0_2x1 = (ImageView)convertView.findViewById(R.id.iv_home_style0_2x1);
                convertView.setLayoutParams(params);//第一次
                convertView.setTag(viewHolder);//保存该视图
                break;
            case TYPE_EMPTY:
                // Blank cells are plain bordered white views with no holder, so later binding
                // skips them.
                convertView = new BorderLineLayout(context);
                convertView.setLayoutParams(params);
                convertView.setBackgroundResource(R.drawable.iconfont_white_bg);
                break;
            }
        }
        else
        {
            switch (type)
            {
            case TYPE_NORMAL:
                // Only title cells carry a holder; a recycled blank cell already matches its type
                // and needs nothing.
                viewHolder = (ViewHolder) convertView.getTag();
                break;
            }
        }
 
        switch (type)
        {
        case TYPE_NORMAL:
            String plugin_id = plugins.get(position).getPluginId();
            String imgPath = Constants.JS_UNZIP_PATH + plugin_id + "/images/" + plugin_id + "_1.png";
            
            // The path becomes a file: URI so the loader reads it from disk, and the request is
            // tied to this ImageView, so a recycled cell shows the image of its new position.
            imageLoader.displayImage(Uri.fromFile(new File(imgPath)).toString(),viewHolder.iv_home_style0_2x1);
           
            viewHolder.tv_home_style0_2x1.setText(plugins.get(position).getTitle());
            // The title is still written into the view but kept gone, so in this style only the
            // image is seen.
            viewHolder.tv_home_style0_2x1.setVisibility(View.GONE);// 隐藏标题文字
            Log.d("HomeGridStyle0Adapter_1", plugins.get(position).getTitle());
            break;
       case TYPE_EMPTY:
            break;
        }
        return convertView;
    }

}
