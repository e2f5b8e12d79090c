/*
 * Feeds a grid of square cells, two to a row, where each real cell shows a WebView loading the
 * plugin's data URL, with a separate view on top that takes the taps. As in the other styles, the
 * count is padded to full rows and padding cells are blank and disabled. A tap calls
 * doGridItemClick. That method sends a guest who taps a private plugin to login. Otherwise it
 * opens a public web page or the plugin details screen when the plugin's entry file exists, or
 * shows a toast when it does not.
 */
package cn.net.melrevik.portal.mobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import cn.net.melrevik.portal.mobile.activity.BaseActivity;
import cn.net.melrevik.portal.mobile.activity.LoginActivity;
import cn.net.melrevik.portal.mobile.activity.PluginDetailsActivity;
import cn.net.melrevik.portal.mobile.activity.PublicWebActivity;
import cn.net.melrevik.portal.mobile.activity.YLApplication;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.entity.Plugin;
import cn.net.melrevik.portal.mobile.util.Util;
import cn.net.melrevik.portal.mobile.widget.BorderLineLayout;

import java.util.List;

/**
 * 首页模式0 适配器 2x2
 * 用于首页2x2显示样式
 */
public class HomeGridStyle0Adapter_2 extends BaseAdapter
{

	private Context context;
	private LayoutInflater inflater;
	private List<Plugin> plugins;
	/**
	 * Read only in doGridItemClick, to check whether a user is signed in.
	 */
	private YLApplication application;
	

	private class ViewHolder
	{
		// 点击 内容 响应视图
		WebView wv_home_style0_2x2_content;
		/**
		 * Receives the taps for the cell.
		 */
		View v_home_style0_2x2_click;
	}
	// 子项类型 正常 空白区域
	private final int TYPE_NORMAL = 0;

	private final int TYPE_EMPTY = 1;

	// 每行默认个数
	private final int V_ITEM_NUM = 2;

	public HomeGridStyle0Adapter_2(Context ctx, YLApplication application, List<Plugin> plugins)
	{
		this.plugins = plugins;
		this.context = ctx;
		this.application = application;
		inflater = LayoutInflater.from(context);
		
	}

	@Override
	public int getCount()
	{
		// With 5 plugins, 5 % 2 = 1, so the count is (5 / 2 + 1) * 2 = 6 and one blank cell closes
		// the last row.
		int total = plugins.size();
		// 所有行元素占满+空白行所占元素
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
		// 不可点击行为
		if (position > plugins.size() - 1)
		{
			// Blank padding cells are not clickable.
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
			// The same boundary as isEnabled, so disabled positions always get the blank view.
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
	public View getView(final int position, View convertView, ViewGroup parent)
	{

		int type = getItemViewType(position);		
		// 计算子项参数
		int item_height = Util.getDeviceWidth(context) / V_ITEM_NUM;// 每项高度为列宽
		if (convertView == null)
		{
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, item_height);
			switch (type)
			{
			case TYPE_NORMAL:
				final ViewHolder viewHolder = new ViewHolder();
				// Inflated without a parent, so the params set below alone decide the cell size.
				convertView = inflater.inflate(R.layout.item_home_style0_2x2_1, null);
				// 初始化控件
				viewHolder.v_home_style0_2x2_click = convertView.findViewById(R.id.v_home_style0_2x2_click);
				// The WebView is set up only when the view is first created; its URL and click
				// listener are set below for each position, so a recycled cell follows its new one.
				viewHolder.wv_home_style0_2x2_content = (WebView)convertView.findViewById(R.id.wv_home_style0_2x2_content);				
				// 对内容响应控件进行处理
				// 设置透明背景
				viewHolder.wv_home_style0_2x2_content.setBackgroundColor(Color.TRANSPARENT);
				// 去除滑动 边界光晕(api9+)
				viewHolder.wv_home_style0_2x2_content.setOverScrollMode(View.OVER_SCROLL_NEVER);//手机左右翻滚边界
				// 对其进行设置
				WebSettings webSettings = viewHolder.wv_home_style0_2x2_content.getSettings();
				// JavaScript and DOM storage are turned on so the loaded page can run scripts and
				// use web storage.
				webSettings.setJavaScriptEnabled(true);
				// 启用DOM存储
				webSettings.setDomStorageEnabled(true);
				//设置在webview中自己打开url
				viewHolder.wv_home_style0_2x2_content.setWebViewClient(new WebViewClient(){  
				      // Loads every link in this same WebView and returns true, so navigation
				      // stays inside the cell.
				      @Override  
				           public boolean shouldOverrideUrlLoading(WebView view, String url) {                 
				                   view.loadUrl(url);  
				              return true;  
				         }  
				}); 
				//子项设置
				convertView.setLayoutParams(params);
				// The holder is kept on the view so later binds, new or recycled, can reach both
				// child views.
				convertView.setTag(viewHolder);
				break;
			case TYPE_EMPTY:
				// Blank cells are plain white bordered views, with no WebView and no listener.
				convertView = new BorderLineLayout(context);
				convertView.setLayoutParams(params);
				// 空白背景仅设置
				convertView.setBackgroundResource(R.drawable.iconfont_white_bg);
				break;
			}
		}
		else
		{
			// Nothing happens here for recycled views; the holder is read from the tag in the
			// binding step below, for both paths.
			switch (type)
			{
			case TYPE_NORMAL:
				break;
			}
		}

		switch (type)
		{
		case TYPE_NORMAL:
			// Every title cell here has a tag, because title and blank views are recycled
			// separately.
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			// 加载不同界面数据资源
			viewHolder.wv_home_style0_2x2_content.loadUrl(plugins.get(position).getData());
			Log.d("2_2 loadUrl: ", plugins.get(position).getData());
			
			// 设置唯一点击监听器
			viewHolder.v_home_style0_2x2_click.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					doGridItemClick(plugins.get(position));
				}
			});
		break;
		}
		return convertView;
	}


	  /**
     * 处理点击事件
     * 
     * @param plugin
     */
	@SuppressWarnings("deprecation")
	private void doGridItemClick(Plugin plugin)
    {
        // Only a plugin whose private flag is the string "1" needs a signed-in user; public
        // plugins skip straight to the file check.
        if (plugin.getIsPrivate().equals("1") && application.getCurrentUser() == null)
        {
            // 用户为空，且点击私有应用，转向登录页面
            Intent intent = new Intent(context, LoginActivity.class);
            context.startActivity(intent);
        }
        else
        {
            // 判断文件存在与否，若不存在，则提示“应用不可用”
            String plugin_id = plugin.getPluginId();
            // Both target screens get only the plugin id, so they rely on the entry file checked
            // here being present.
            String enter_file_path = Constants.getPluginEnterPath(plugin_id);
            if (Util.isPathFileExists(enter_file_path))//文件存在
            {
                // 跳转 类型为3时打开公共网页
                Intent intent = null;
                // Type "3" opens the public web screen; every other type opens plugin details.
                if (plugin.getType().equals("3"))
                {
                    intent = new Intent(context, PublicWebActivity.class);
                }
                else
                {
                    intent = new Intent(context, PluginDetailsActivity.class);
                }
                // 传递数据
                intent.putExtra("pluginId", plugin_id);
                // When the entry file is absent, the branch below casts the context to
                // BaseActivity to show the "unusable" toast, so the adapter must be built with
                // such an activity.
                context.startActivity(intent);
            }
            else//文件不存在
            {
                ((BaseActivity) context).showToastMsg(context.getResources().getString(R.string.plugin_unusable), context.getResources().getColor(R.color.color_toast_text));
            }
        }
    }
}
