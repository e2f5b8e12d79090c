/*
 * Lists plugins in an expandable list and gives each one an install, update or uninstall button.
 * The constructor loads download records into a map keyed by plugin id. It then fills an
 * AssortPinyinList with "title_pluginId" strings and sorts it, and every group and child method
 * reads that sorted structure. getChildView maps each string back to its Plugin by the text after
 * the last underscore. It picks the button state from local files and the stored version, then
 * attaches a PluginStatusClickListener, which deletes downloaded and unpacked files and, once an
 * uninstall is confirmed, posts refresh messages to other screens.
 */
package cn.net.melrevik.portal.mobile.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.activity.AppManageActivity;
import cn.net.melrevik.portal.mobile.activity.BaseActivity;
import cn.net.melrevik.portal.mobile.activity.MasterStyle_V_Activity;
import cn.net.melrevik.portal.mobile.activity.YLApplication;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.dao.SqliteHelper;
import cn.net.melrevik.portal.mobile.dao.XUtilsHttp;
import cn.net.melrevik.portal.mobile.entity.Plugin;
import cn.net.melrevik.portal.mobile.entity.PluginDownloadInfo;
import cn.net.melrevik.portal.mobile.fragment.HomeFragmentStyle_H;
import cn.net.melrevik.portal.mobile.pinyin.AssortPinyinList;
import cn.net.melrevik.portal.mobile.pinyin.LanguageComparator_CN;
import cn.net.melrevik.portal.mobile.util.Util;
import cn.net.melrevik.portal.mobile.view.PluginUninstallDialog;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 管理页面Adapter
 */
@SuppressLint("InflateParams")
public class AppManageAdapter2 extends BaseExpandableListAdapter {

    /**
     * Used for inflating, resources and toasts; the click listener casts it to BaseActivity, so it
     * must be one for the uninstall branch to work.
     */
    private Context context;
    private LayoutInflater inflater;
    private SqliteHelper sqliteHelper;
    /**
     * Never null after construction, because a null argument is replaced by an empty list;
     * getChildPlugin searches it in order.
     */
    private List<Plugin> plugins;
    private XUtilsHttp xUtilsHttp;
    private List<PluginDownloadInfo> pluginDownloadInfos;
    /**
     * Keyed by plugin id, so when two download records share an id the later one in the database
     * list replaces the earlier.
     */
    private Map<String, PluginDownloadInfo> downloadInfoMap = new HashMap<String, PluginDownloadInfo>();

    /**
     * Built only once in the constructor, so later changes to the plugins list do not alter groups
     * or counts until a new adapter is made.
     */
    private AssortPinyinList assort = new AssortPinyinList();
    private LanguageComparator_CN cnSort = new LanguageComparator_CN();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private YLApplication application;

    /**
     * These values are stored as the status button's tag and switched on in onClick, so they must
     * stay distinct.
     */
    private final int STATUS_INSTALL = 0;
    private final int STATUS_UPDATE = 1;
    private final int STATUS_UNINSTALL = 2;

    private Handler uiHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
        }

        ;
    };

    /**
     * Order matters here: plugins is made non-null and the download map is filled before
     * sortDataPinyin reads the plugins.
     */
    public AppManageAdapter2(Context context, List<Plugin> plugins, XUtilsHttp xUtilsHttp, YLApplication application) {
        this.context = context;
        this.application = application;
        this.inflater = LayoutInflater.from(context);
        this.sqliteHelper = new SqliteHelper(context);
        this.plugins = plugins;
        if (this.plugins == null) {
            this.plugins = new ArrayList<Plugin>();
        }
        this.xUtilsHttp = xUtilsHttp;
        this.pluginDownloadInfos = sqliteHelper.getAllPluginDownloadInfoOutsideUpdateActivity();
        for (int i = 0; i < pluginDownloadInfos.size(); i++) {
            PluginDownloadInfo downloadInfo = pluginDownloadInfos.get(i);
            this.downloadInfoMap.put(downloadInfo.getPluginId(), downloadInfo);
        }
        sortDataPinyin();
    }

    private void sortDataPinyin() {
        for (int i = 0; i < plugins.size(); i++) {
            Plugin plugin = plugins.get(i);
            // Appending the id keeps entries distinct when two plugins share a title and lets
            // getChildPlugin find the plugin again, e.g. title "Mail" with id "p7" gives
            // "Mail_p7".
            String customPluginTitle = plugin.getTitle() + "_" + plugin.getPluginId();
            assort.getHashList().add(customPluginTitle);
        }
        // Group keys are sorted first, then each group's entries with the same comparator, so
        // group and child positions both follow that ordering.
        assort.getHashList().sortKeyComparator(cnSort);
        for (int i = 0; i < assort.getHashList().size(); i++) {
            Collections.sort(assort.getHashList().getValueListIndex(i),
                    cnSort);
        }
    }

    @Override
    public int getGroupCount() {
        return assort.getHashList().size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return assort.getHashList().getValueListIndex(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return assort.getHashList().getValueListIndex(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the "title_id" string stored in the list, not the Plugin object.
        return assort.getHashList().getValueIndex(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, so they follow the current sorted order rather than a plugin's
        // identity.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are not selectable; all interaction goes through the status button's own click
        // listener.
        return false;
    }

    /**
     * Gives callers the very instance this adapter reads, so changes made through it change what
     * the list shows.
     */
    public AssortPinyinList getAssort() {
        return assort;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        IndexHolder indexHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_manage_index, null);
            indexHolder = new IndexHolder();
            convertView.setClickable(true);
            indexHolder.tv_index_text = (TextView) convertView
                    .findViewById(R.id.tv_index_text);
            convertView.setTag(indexHolder);
        } else {
            indexHolder = (IndexHolder) convertView.getTag();
        }
        // The header text is derived from the group's first entry, so each group must hold at
        // least one entry.
        indexHolder.tv_index_text.setText(assort.getFirstChar(assort
                .getHashList().getValueIndex(groupPosition, 0)));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        AppHolder appHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_manage_app, null);
            appHolder = new AppHolder();
            appHolder.tv_app_name = (TextView) convertView
                    .findViewById(R.id.tv_app_name);
            appHolder.iv_app_logo = (ImageView) convertView
                    .findViewById(R.id.iv_app_logo);
            appHolder.tv_app_status = (TextView) convertView
                    .findViewById(R.id.tv_app_status);
            appHolder.tv_download_progress = (TextView) convertView
                    .findViewById(R.id.tv_download_progress);
            appHolder.pb_app_download = (ProgressBar) convertView
                    .findViewById(R.id.pb_app_download);
            convertView.setTag(appHolder);
        } else {
            appHolder = (AppHolder) convertView.getTag();
        }

        // When no plugin matches the stored id, the row is returned without being rebound.
        Plugin plugin = getChildPlugin(groupPosition, childPosition);
        if (plugin != null) {
            String appId = plugin.getPluginId();
            String appName = plugin.getTitle();
            String appColor = plugin.getColor();
            String appLogo = plugin.getIcon();
            String appVersionName = plugin.getVersion();

            appHolder.tv_app_name.setText(appName);
            // The plugin colour must be a string Color.parseColor accepts, such as "#RRGGBB";
            // otherwise it throws IllegalArgumentException.
            appHolder.iv_app_logo.setBackgroundColor(Color
                    .parseColor(appColor));
            // Icon URL is the portal base plus "icon/" plus the plugin's icon name; the loaded
            // image is drawn over the coloured background.
            imageLoader.displayImage(
                    Constants.getPortalWeb() + "icon/" + appLogo,
                    appHolder.iv_app_logo);
            // 复用的行先恢复按钮和进度的默认显示
            appHolder.tv_app_status.setVisibility(View.VISIBLE);
            // A recycled row may still show the hidden button and visible progress left by an
            // earlier install click, so the defaults are restored before binding.
            appHolder.tv_download_progress.setVisibility(View.INVISIBLE);
            appHolder.pb_app_download.setVisibility(View.INVISIBLE);
            // 显示安装状态
            if (Util.isFileExists(appId)) {
                // With no logged-in user the lookup uses the fixed id "guestID".
                String userIdStr;
                if (application.getCurrentUser() == null) {
                    userIdStr = "guestID";
                } else {
                    userIdStr = application.getCurrentUser().getUserId();
                }
                // The locally stored record is looked up for this user first, then under "admin"
                // if none exists.
                Plugin appByApid = sqliteHelper.getPluginByIdAndUserId(appId, userIdStr);
                if (appByApid == null) {
                    appByApid = sqliteHelper.getPluginByIdAndUserId(appId, "admin");
                }
                if (appByApid != null) {
                    // Versions are compared as plain strings, so any difference shows Update, e.g.
                    // stored "1.2" against "1.10" differs even though neither is checked as newer.
                    if (!appByApid.getVersion().equals(appVersionName)) {
                        // 版本不一致，可更新
                        appHolder.tv_app_status.setTag(STATUS_UPDATE);
                        appHolder.tv_app_status.setText(context.getResources()
                                .getString(R.string.app_update));
                    } else {
                        //卸载
                        appHolder.tv_app_status.setTag(STATUS_UNINSTALL);
                        appHolder.tv_app_status.setText(context.getResources()
                                .getString(R.string.app_uninstall));
                    }
                } else {
                    // 卸载(已经安装)
                    appHolder.tv_app_status.setTag(STATUS_UNINSTALL);
                    appHolder.tv_app_status.setText(context.getResources()
                            .getString(R.string.app_uninstall));
                }
                // Update and uninstall share the same background and text colour; only the label
                // and tag differ.
                appHolder.tv_app_status
                        .setBackgroundResource(R.drawable.btn_uninstall);
                appHolder.tv_app_status.setTextColor(context.getResources()
                        .getColor(R.color.rgb_162_0_37));
            } else {
                // 安装(未安装)
                appHolder.tv_app_status.setTag(STATUS_INSTALL);
                appHolder.tv_app_status.setText(context.getResources()
                        .getString(R.string.app_install));
                appHolder.pb_app_download.setVisibility(View.INVISIBLE);
                appHolder.tv_app_status.setTextColor(context.getResources()
                        .getColor(R.color.rgb_27_161_226));
                appHolder.tv_app_status
                        .setBackgroundResource(R.drawable.btn_install);
            }

            // 设置点击事件
            appHolder.tv_app_status.setOnClickListener(new PluginStatusClickListener(plugin, appHolder));
        }
        return convertView;
    }

    /**
     * Walks the plugins list and compares each id with the last "_"-separated part of the stored
     * string, so underscores in titles are fine: "My_App_p7" splits into "My", "App", "p7" and
     * matches id "p7"; returns null when nothing matches.
     */
    private Plugin getChildPlugin(int groupPosition, int childPosition) {
        for (int i = 0; i < plugins.size(); i++) {
            Plugin plugin = plugins.get(i);
            String customPluginNameId = assort.getHashList()
                    .getValueIndex(groupPosition, childPosition);
            String[] parts = customPluginNameId.split("_");
            if (parts[parts.length - 1].equals(plugin.getPluginId())) {
                return plugin;
            }
        }
        return null;
    }

    /**
     * Caches the row's views in the row's tag so reused rows skip findViewById; the click listener
     * keeps this holder to change the row's visibility.
     */
    private class AppHolder {
        TextView tv_app_name;
        ImageView iv_app_logo;
        TextView tv_app_status;
        TextView tv_download_progress;
        ProgressBar pb_app_download;
    }

    private class IndexHolder {
        TextView tv_index_text;
    }

    /**
     * Holds the plugin and row views captured at bind time and acts on the button tag set by
     * getChildView.
     */
    public class PluginStatusClickListener implements View.OnClickListener {
        private Plugin plugin;
        private AppHolder appHolder;

        public PluginStatusClickListener(Plugin plugin, AppHolder appHolder) {
            this.plugin = plugin;
            this.appHolder = appHolder;
        }

        @Override
        public void onClick(View v) {
            // The tag is always set for a bound plugin before the listener is attached, so the
            // cast reads one of the three status values.
            switch ((int) v.getTag()) {
                case STATUS_INSTALL:
                    // Install first removes any leftover zip and unpacked folder, then swaps the
                    // button for the progress bar and red progress text.
                    deleteHisData(plugin.getPluginId());
                    appHolder.tv_app_status.setVisibility(View.INVISIBLE);
                    appHolder.tv_download_progress.setVisibility(View.VISIBLE);
                    appHolder.pb_app_download.setVisibility(View.VISIBLE);
                    appHolder.tv_download_progress.setTextColor(context.getResources().getColor(
                            R.color.rgb_162_0_37));
                    break;
                case STATUS_UPDATE:
                    // Update only removes the old files; the row's visible state is left
                    // unchanged.
                    deleteHisData(plugin.getPluginId());
                    break;
                case STATUS_UNINSTALL:
                    // Plugins flagged "1" as native are refused with a toast and no dialog is
                    // shown.
                    if (plugin.getIsNativePlugin().equals("1")) {
                        ((BaseActivity) context).showToastMsg("系统插件包不可卸载",
                                context.getResources().getColor(
                                        R.color.color_toast_text));
                    } else {
                        // Files are deleted only when the user confirms in the dialog; cancelling
                        // leaves everything in place.
                        PluginUninstallDialog pluginUninstallDialog = new PluginUninstallDialog(context);
                        pluginUninstallDialog.setOnPluginUninstallListener(new PluginUninstallDialog.PluginUninstallListener() {
                            @Override
                            public void onPluginUninstallEnsure() {
                                deleteHisData(plugin.getPluginId());
                                //应用管理页面刷新
                                Message refreshMsg = AppManageActivity.refreshHandler.obtainMessage();
                                refreshMsg.what = 0;
                                refreshMsg.sendToTarget();
                                //首页刷新
                                if (HomeFragmentStyle_H.refreshHandler != null) {
                                    Message msgRefresh = HomeFragmentStyle_H.refreshHandler.obtainMessage();
                                    msgRefresh.what = 0;
                                    msgRefresh.sendToTarget();
                                }
                                //工具页
                                if (MasterStyle_V_Activity.refreshHandler != null) {
                                    Message msgRefreshV = MasterStyle_V_Activity.refreshHandler.obtainMessage();
                                    msgRefreshV.what = 0;
                                    msgRefreshV.sendToTarget();
                                }
                                ((BaseActivity) context)
                                        .showToastMsg(
                                                context.getResources()
                                                        .getString(
                                                                R.string.plugin_uninstall_done),
                                                context.getResources()
                                                        .getColor(
                                                                R.color.color_toast_text));
                            }
                        });
                        pluginUninstallDialog.showDialog(context.getResources().getString(
                                R.string.plugin_uninstall), context.getResources().getString(
                                R.string.plugin_uninstall_notice));
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Removes the plugin's downloaded archive and its unpacked folder, e.g. id "p7" gives
         * JS_DOWNLOAD_PATH + "p7.zip" and JS_UNZIP_PATH + "p7".
         */
        private void deleteHisData(String pluginId) {
            Util.deleteFile(new File(Constants.JS_DOWNLOAD_PATH + pluginId + ".zip"));
            Util.deleteFile(new File(Constants.JS_UNZIP_PATH + pluginId));
        }
    }

}
