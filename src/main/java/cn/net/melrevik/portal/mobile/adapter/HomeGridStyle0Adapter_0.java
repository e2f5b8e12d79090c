/*
 * Feeds a grid with one cell per plugin, four to a row, and pads the last row with blank cells so
 * every row is full. getCount rounds the plugin count up to a multiple of four. isEnabled and
 * getItemViewType both treat any position at or past plugins.size() as blank. getView then either
 * builds a title cell with an icon above the text, read from the plugin's unzipped images folder,
 * or a white bordered placeholder that cannot be clicked. Every cell is as tall as a quarter of
 * the device width.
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
import cn.net.melrevik.portal.mobile.widget.BorderLineLayout;

import java.util.List;

/**
 * 首页模式0 适配器 1x1
 * 用于首页1x1显示样式
 */
public class HomeGridStyle0Adapter_0 extends BaseAdapter
{
    private Context context;
    private LayoutInflater inflater;
    /**
     * Plugins in display order; position i of the grid shows plugins.get(i) until the list runs
     * out.
     */
    private List<Plugin> plugins;
    
    private class ViewHolder
    {
        TextView tv_home_style0_1x1;
    }
    
    // 子项类型 正常 空白区域
    private final int TYPE_NORMAL = 0;
    /**
     * Blank filler cell, used only for the padding positions added by getCount.
     */
    private final int TYPE_EMPTY = 1;
    // 每行默认个数
    private final int V_ITEM_NUM = 4;
    
    public HomeGridStyle0Adapter_0(Context ctx, List<Plugin> plugins)
    {
        context = ctx;
        inflater = LayoutInflater.from(context);
        this.plugins = plugins;
    }
    
    @Override
    public int getCount()
    {
        // Rounds up to full rows: with 6 plugins, 6 % 4 = 2, so the count is (6 / 4 + 1) * 4 = 8,
        // giving two blank cells; with 8 plugins it stays 8, and an empty list gives 0.
        int total = plugins.size();
        if (total % V_ITEM_NUM == 0)
            return plugins.size();
        else
            return (total / V_ITEM_NUM + 1) * V_ITEM_NUM;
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
    public boolean isEnabled(int position)
    {
        // Padding positions are disabled so the grid ignores taps on blank cells; real plugin
        // cells keep the default enabled state.
        if (position > plugins.size() - 1)
        {
            return false;
        }
        return super.isEnabled(position);
    }
    
    @Override
    public int getItemViewType(int position)
    {
        // Same boundary as isEnabled, so a disabled cell is always drawn as a blank one.
        if (position > plugins.size() - 1)
        {
            return TYPE_EMPTY;
        }
        return TYPE_NORMAL;
    }
    
    @Override
    public int getViewTypeCount()
    {
        // Two types let the grid recycle blank and title cells separately, so a recycled title
        // cell always carries a ViewHolder tag.
        return 2;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The type picks both the view to build and the binding step at the end.
        int type = getItemViewType(position);
        ViewHolder viewHolder = null;
        // 计算主题项的高度
        int item_height = Util.getDeviceWidth(context) / V_ITEM_NUM;
        // 数据初次加载
        if (convertView == null)
        {
            // Full column width with a fixed height; for a 1080 px wide screen each row is 1080 /
            // 4 = 270 px tall.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, item_height);
            switch (type)
            {
            case TYPE_NORMAL:
                viewHolder = new ViewHolder();
                // Inflated without a parent, so the item layout's own root size is not applied and
                // the params set just below decide the cell size.
                convertView = inflater.inflate(R.layout.item_home_style0_1x1, null);
                viewHolder.tv_home_style0_1x1 = (TextView) convertView.findViewById(R.id.tv_home_style0_1x1);
                // 设置子项尺寸
                convertView.setLayoutParams(params);
                convertView.setTag(viewHolder);
                break;
            case TYPE_EMPTY:
                // The blank cell is built in code and needs no holder or binding, since it never
                // changes.
                convertView = new BorderLineLayout(context);
                convertView.setLayoutParams(params);
                convertView.setBackgroundResource(R.drawable.iconfont_white_bg);
                break;
            }
        }
        // 已经初始化 直接拿出 优化
        else
        {
            // A recycled view always has the same type as the position, because there are two view
            // types; only title cells need their holder back.
            switch (type)
            {
            case TYPE_NORMAL:
                viewHolder = (ViewHolder) convertView.getTag();
                break;
            }
        }
        // 数据源填充 优化
        switch (type)
        {
        case TYPE_NORMAL:
            // 实例化
            BitmapFactory.Options options = new BitmapFactory.Options();
            // 缩放为一半
            options.inSampleSize = 2;
            // 图片存在则解码，否则使用白色占位
            String plugin_id = plugins.get(position).getPluginId();
            // For a plugin id p the icon is JS_UNZIP_PATH + "p/images/p_1.png"; the 1x1 style uses
            // the _1 image.
            String imgPath = Constants.JS_UNZIP_PATH + plugin_id + "/images/" + plugin_id + "_1.png";
            Drawable tv_drawable = null;
            Log.d("HomeGridStyle0Adapter_0", "getView ~~~ " + imgPath);
            // The file is decoded again on every bind, and nothing is cached between calls.
            if (Util.isPathFileExists(imgPath))
            {
                Bitmap bm = BitmapFactory.decodeFile(imgPath, options);
                tv_drawable = new BitmapDrawable(null, bm);
            }
            else
            {
                // When the icon file is absent, a white colour drawable takes its place, so the
                // cell keeps the same layout.
                tv_drawable = context.getResources().getDrawable(R.color.rgb_255_255_255);
                Log.d("HomeGridStyle0Adapter_0", "getView ~~~ " + "FileNotFoundException");
            }
            // 调整导航图标大小
            int iconWidth = (int) context.getResources().getDimension(R.dimen.dimen_dip_thirty_two);
            // setCompoundDrawables draws with the bounds the drawable already has, so the icon is
            // forced to a 32 dp square here before it is attached.
            tv_drawable.setBounds(0, 0, iconWidth, iconWidth);
            /*** drawableLeft, drawableTop, drawableRight, drawableBottom */
            viewHolder.tv_home_style0_1x1.setCompoundDrawables(null, tv_drawable, null, null);
            // 设置标题
            viewHolder.tv_home_style0_1x1.setText(plugins.get(position).getTitle());
            break;
        case TYPE_EMPTY:
            break;
        }
        return convertView;
    }
}
