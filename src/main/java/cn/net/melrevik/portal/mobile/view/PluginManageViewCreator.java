/*
 * Builds and keeps up one row of a plugin management list. The row shows a plugin's name, icon and
 * download progress, and offers install, update or uninstall after comparing the plugin with its
 * stored SQLite record and its files. Download callbacks only send broadcasts. Every row registers
 * a receiver, and each row changes its views only for broadcasts carrying its own plugin id. After
 * a successful download the matching row records and unzips the plugin on a background thread,
 * then asks the home screens to refresh. Uninstall asks for confirmation and then deletes the
 * user's record.
 */
package cn.net.melrevik.portal.mobile.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.activity.AppManageActivity;
import cn.net.melrevik.portal.mobile.activity.BaseActivity;
import cn.net.melrevik.portal.mobile.activity.MasterStyle_V_Activity;
import cn.net.melrevik.portal.mobile.activity.YLApplication;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.AppBroadcastReceiverHandler;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.dao.SqliteHelper;
import cn.net.melrevik.portal.mobile.dao.XUtilsHttp;
import cn.net.melrevik.portal.mobile.entity.Plugin;
import cn.net.melrevik.portal.mobile.fragment.HomeFragmentStyle_H;
import cn.net.melrevik.portal.mobile.util.Util;
import cn.net.melrevik.portal.mobile.util.ZIP;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

/**
 * One instance backs one row. The constructor inflates the row, binds it and registers the
 * receiver, and createConvertView hands out that single view.
 */
public class PluginManageViewCreator implements View.OnClickListener {

    private View convertView;
    private Plugin originPlugin;
    private TextView tv_app_name;
    private ImageView iv_app_logo;
    private TextView tv_app_status;
    private LayoutInflater inflater;
    private TextView tv_download_progress;
    private Context context;
    private ProgressBar pb_app_download;
    private ImageLoader imageLoader;
    private SqliteHelper sqliteHelper;
    private YLApplication application;
    /**
     * Tag values stored on the status view; the click listener switches on the tag to pick
     * download or uninstall.
     */
    private final int STATUS_INSTALL = 0;
    private final int STATUS_UPDATE = 1;
    private final int STATUS_UNINSTALL = 2;
    /**
     * Case-flag values carried in download broadcasts. Bundle getters return their default on a
     * missing or non-int value, so such a flag reads back as 0, the same as DOWNLOADING.
     */
    private final int DOWNLOADING = 00;
    private final int DOWNLOAD_SUCCESS = 01;
    private final int DOWNLOAD_FAILURE = -1;
    private final int DOWNLOAD_PROGRESS_DEFAULT = -1;
    /**
     * Extra keys shared by the download callbacks that send broadcasts and doWithReceiver that
     * reads them; both ends must use the same keys.
     */
    private final String DOWNLOAD_CASE_FLAG = "caseFlag";
    private final String DOWNLOAD_PROGRESS = "progress";
    private final String PLUGIN_FLAG = "plugFlag";
    private AppBroadcastReceiverHandler appBroadcastReceiverHandler;
    private XUtilsHttp xUtilsHttp;
    /**
     * Owner key under which this row looks up and deletes its plugin records.
     */
    private String customUserId;

    public PluginManageViewCreator(Context context, Plugin originPlugin,
                                   ImageLoader imageLoader, SqliteHelper sqliteHelper, YLApplication application, XUtilsHttp xUtilsHttp) {
        Log.d("!***************** 构造: ", "start");
        this.context = context;
        this.originPlugin = originPlugin;
        this.application = application;
        this.imageLoader = imageLoader;
        this.sqliteHelper = sqliteHelper;
        this.xUtilsHttp = xUtilsHttp;
        inflater = LayoutInflater.from(context);
        // With no logged-in user, records are kept under the fixed key guestID.
        customUserId = application.getCurrentUser() == null ? "guestID" : application.getCurrentUser().getUserId();
        // Order matters: initDataSet fills the views that findViews creates, and the receiver is
        // registered only after the row is bound.
        findViews();
        initDataSet();
        setHandlerAndReceiver();
        Log.d("!***************** 构造: ", "end");
    }

    /**
     * Always returns the same view made in the constructor; nothing is re-inflated or recycled
     * here.
     */
    public View createConvertView() {
        return convertView;
    }

    /**
     * Rebinds the existing view to another plugin. The receiver from the constructor stays
     * registered and now compares broadcasts against the new plugin id, and a fresh click listener
     * replaces the old one.
     */
    public void customNotifyDataSet(Plugin originPlugin) {
        this.originPlugin = originPlugin;
        initDataSet();
    }

    private void findViews() {
        convertView = inflater.inflate(R.layout.item_manage_app, null);
        tv_app_name = (TextView) convertView.findViewById(R.id.tv_app_name);
        iv_app_logo = (ImageView) convertView.findViewById(R.id.iv_app_logo);
        tv_app_status = (TextView) convertView.findViewById(R.id.tv_app_status);
        tv_download_progress = (TextView) convertView.findViewById(R.id.tv_download_progress);
        pb_app_download = (ProgressBar) convertView.findViewById(R.id.pb_app_download);

    }

    private void initDataSet() {
        if (originPlugin != null) {
            tv_app_name.setText(originPlugin.getTitle());
            // The plugin's color must be a string Color.parseColor accepts, such as #RRGGBB, or
            // binding throws.
            iv_app_logo.setBackgroundColor(Color.parseColor(originPlugin.getColor()));
            imageLoader.displayImage(Constants.getPortalWeb() + "icon/" + originPlugin.getIcon(), iv_app_logo);
            // A negative progress means no download is under way and is shown as 0%; a progress of
            // 40 shows the downloading text followed by 40%.
            if (originPlugin.getProgress() < 0) {
                pb_app_download.setProgress(0);
                tv_download_progress.setText(context.getResources().getString(R.string.app_downloading) + "0%");
            } else {
                pb_app_download.setProgress(originPlugin.getProgress());
                tv_download_progress.setText(context.getResources().getString(R.string.app_downloading) + originPlugin.getProgress() + "%");
            }
            // Looks for the current user's record first, then for the default record kept under
            // admin.
            Plugin plugin_db = sqliteHelper.getPluginByIdAndUserId(originPlugin.getPluginId(), customUserId);
            if (plugin_db == null) {
                //ADMIN默认插件包添加
                plugin_db = sqliteHelper.getPluginByIdAndUserId(originPlugin.getPluginId(), "admin");
            }
            tv_app_status.setVisibility(View.VISIBLE);
            // The plugin counts as installed only when a record exists and Util.isFileExists
            // reports its files. A record without files falls to the install branch.
            if (plugin_db != null && Util.isFileExists(originPlugin.getPluginId())) {
                // Any difference between the version strings counts as an update, whether the
                // server's version is newer or older.
                if (!plugin_db.getVersion().equals(originPlugin.getVersion())) {
                    tv_app_status.setTag(STATUS_UPDATE);
                    tv_app_status.setText(context.getResources().getString(R.string.app_update));
                } else {
                    tv_app_status.setTag(STATUS_UNINSTALL);
                    tv_app_status.setText(context.getResources().getString(R.string.app_uninstall));
                    // Native plugins (flag "1") cannot be removed, so both the button and the
                    // progress text are hidden.
                    if (plugin_db.getIsNativePlugin().equals("1")) {
                        tv_app_status.setVisibility(View.GONE);
                        tv_download_progress.setVisibility(View.INVISIBLE);
                    }
                }
                tv_app_status.setTextColor(context.getResources().getColor(R.color.rgb_162_0_37));
                tv_app_status.setBackgroundResource(R.drawable.btn_uninstall);
            } else {
                tv_app_status.setTag(STATUS_INSTALL);
                // -1 marks an idle plugin. Any other value is treated as a download in progress,
                // so the row shows the bar instead of the button.
                if (originPlugin.getProgress() == -1) {
                    tv_app_status.setText(context.getResources().getString(R.string.app_install));
                    tv_app_status.setTextColor(context.getResources().getColor(R.color.rgb_27_161_226));
                    tv_app_status.setBackgroundResource(R.drawable.btn_install);
                    pb_app_download.setVisibility(View.INVISIBLE);
                    tv_download_progress.setVisibility(View.INVISIBLE);
                } else {
                    tv_app_status.setVisibility(View.INVISIBLE);
                    pb_app_download.setVisibility(View.VISIBLE);
                    tv_download_progress.setVisibility(View.VISIBLE);
                }
            }
            // The listener keeps the plugin bound now; a later rebind attaches a new listener with
            // the new plugin.
            tv_app_status.setOnClickListener(new MyDownloadClickListener(context, originPlugin));
        }
    }

    /**
     * Handles taps on the status view. It reads the mode from the tag that initDataSet or
     * doWithReceiver last set.
     */
    private class MyDownloadClickListener implements View.OnClickListener {
        private Plugin plugin;
        private Context context;

        public MyDownloadClickListener(Context context, Plugin plugin) {
            this.plugin = plugin;
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            // The tag must be an Integer before the view is clicked. initDataSet sets one of the
            // three tags on every path before it attaches this listener.
            switch ((Integer) v.getTag()) {
                //点击为"更新"：与安装一样下载并解压
                case STATUS_UPDATE:
                //点击为"安装"
                case STATUS_INSTALL:
                    // Swaps the button for the progress display while the download runs.
                    tv_app_status.setVisibility(View.INVISIBLE);
                    tv_download_progress.setVisibility(View.VISIBLE);
                    pb_app_download.setVisibility(View.VISIBLE);
                    tv_download_progress.setTextColor(context.getResources().getColor(R.color.rgb_162_0_37));
                    // Removes any zip left for this id by an earlier attempt before downloading
                    // again.
                    Util.deleteFile(new File(Constants.JS_DOWNLOAD_PATH + plugin.getPluginId() + ".zip"));
                    // The callbacks touch no views. Each one broadcasts with code 4, so every
                    // row's receiver runs doWithReceiver and the row matching the plugin updates
                    // itself.
                    RequestCallBack requestCallBack = new RequestCallBack<File>() {
                        @Override
                        public void onSuccess(ResponseInfo<File> fileResponseInfo) {
                            Intent intent = new Intent("user_or_system_operation_response");
                            intent.putExtra("user_or_system_operation_response", 4);
                            intent.putExtra(PLUGIN_FLAG, plugin);
                            intent.putExtra(DOWNLOAD_CASE_FLAG, DOWNLOAD_SUCCESS);
                            context.sendBroadcast(intent);
                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            Intent intent = new Intent("user_or_system_operation_response");
                            intent.putExtra("user_or_system_operation_response", 4);
                            intent.putExtra(PLUGIN_FLAG, plugin);
                            intent.putExtra(DOWNLOAD_CASE_FLAG, DOWNLOAD_FAILURE);
                            context.sendBroadcast(intent);
                        }

                        @Override
                        public void onLoading(long total, long current, boolean isUploading) {
                            super.onLoading(total, current, isUploading);
                            // Percentage of bytes received: total 2000 and current 500 give 25. A
                            // total of 0 or less gives 0, which avoids dividing by zero.
                            int progress = total > 0 ? (int) (100.0 * current / total) : 0;
                            Intent intent = new Intent("user_or_system_operation_response");
                            intent.putExtra("user_or_system_operation_response", 4);
                            intent.putExtra(PLUGIN_FLAG, plugin);
                            // This flag is a string, so on the receiving side getIntExtra falls
                            // back to 0, which matches DOWNLOADING and selects the progress
                            // update.
                            intent.putExtra(DOWNLOAD_CASE_FLAG, DOWNLOAD_PROGRESS);
                            intent.putExtra(DOWNLOAD_PROGRESS, progress);
                            context.sendBroadcast(intent);
                        }
                    };
                    // Requests the server's download endpoint with the plugin id as a query
                    // parameter; results arrive through the callbacks above.
                    xUtilsHttp.download(requestCallBack, Constants.JS_DOWNLOAD_PATH + plugin.getTitle(), "", "u/download?id="
                            + plugin.getPluginId());
                    break;
                //点击为"卸载"
                case STATUS_UNINSTALL:
                    // Native plugins are refused with a toast and no dialog is shown.
                    if (plugin.getIsNativePlugin().equals("1")) {
                        ((BaseActivity) context).showToastMsg("系统插件包不可卸载", context.getResources().getColor(R.color.color_toast_text));
                        return;
                    }
                    PluginUninstallDialog pluginUninstallDialog = new PluginUninstallDialog(context);
                    pluginUninstallDialog.setOnPluginUninstallListener(new PluginUninstallDialog.PluginUninstallListener() {
                        @Override
                        public void onPluginUninstallEnsure() {
                            // Lists the records for this plugin id across all owners. Only when
                            // exactly one is left, the one about to be deleted, are the zip and
                            // unzipped folder removed, so other owners keep their files.
                            List<Plugin> plugins = sqliteHelper.getPluginById(plugin.getPluginId());
                            if (plugins.size() == 1) {
                                Util.deleteFile(new File(Constants.JS_DOWNLOAD_PATH + plugin.getPluginId() + ".zip"));
                                Util.deleteFile(new File(Constants.JS_UNZIP_PATH + plugin.getPluginId()));
                            }
                            sqliteHelper.deletePluginByIdAndUserId(plugin.getPluginId(), customUserId);
                            // Asks the manage list to reload with what 0. Unlike the home handlers
                            // below, this handler is used without a null check.
                            Message msg = AppManageActivity.refreshHandler.obtainMessage();
                            msg.what = 0;
                            msg.sendToTarget();

                            //更新主页
                            Message msgRefresh;
                            // The home screens may not exist, so each handler is checked before a
                            // refresh message is sent.
                            if (HomeFragmentStyle_H.refreshHandler != null) {
                                msgRefresh = HomeFragmentStyle_H.refreshHandler
                                        .obtainMessage();
                                msgRefresh.what = 0;
                                msgRefresh.sendToTarget();
                            }
                            if (MasterStyle_V_Activity.refreshHandler != null) {
                                msgRefresh = MasterStyle_V_Activity.refreshHandler.obtainMessage();
                                msgRefresh.what = 0;
                                msgRefresh.sendToTarget();
                            }
                            ((BaseActivity) MyDownloadClickListener.this.context).showToastMsg(context.getResources().getString(R.string.plugin_uninstall_done), context.getResources().getColor(R.color.color_toast_text));
                        }
                    });
                    pluginUninstallDialog.showDialog(context.getResources().getString(R.string.plugin_uninstall),
                            context.getResources().getString(R.string.plugin_uninstall_notice));
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Does the same record and file cleanup as the uninstall confirmation, without refreshing
     * screens or showing a toast.
     */
    private void deleteHisData(String pluginId) {
        List<Plugin> plugins = sqliteHelper.getPluginById(pluginId);
        if (plugins.size() == 1) {
            Util.deleteFile(new File(Constants.JS_DOWNLOAD_PATH + pluginId + ".zip"));
            Util.deleteFile(new File(Constants.JS_UNZIP_PATH + pluginId));
        }
        sqliteHelper.deletePluginByIdAndUserId(pluginId, customUserId);
    }

    /**
     * Runs in every row for every code-4 broadcast. The first block updates views only in the
     * matching row; the second handles progress and, for the matching row only, installation.
     */
    private void doWithReceiver(Intent intent) {
        Log.d("PluginManageViewCreator doWithReceiver: ", "START!");
        Plugin receivedPlugin = (Plugin) intent.getSerializableExtra(PLUGIN_FLAG);
        Log.d("PluginManageViewCreator doWithReceiver: ", "pluginId: " + receivedPlugin.getPluginId() + " originPlugin.getPluginId(): " + originPlugin.getPluginId());
        // A missing case flag defaults to 0 (DOWNLOADING), and a missing progress defaults to -1.
        int caseFlag = intent.getIntExtra(DOWNLOAD_CASE_FLAG, 0);
        Log.d("PluginManageViewCreator doWithReceiver: ", "caseFlag: " + caseFlag);
        int progress = intent.getIntExtra(DOWNLOAD_PROGRESS, -1);
        if (originPlugin.getPluginId().equals(receivedPlugin.getPluginId())) {
            switch (caseFlag) {
                case DOWNLOAD_SUCCESS:
                    pb_app_download.setVisibility(View.INVISIBLE);
                    tv_download_progress.setVisibility(View.INVISIBLE);
                    // After a success the row switches straight to uninstall without querying the
                    // database again.
                    tv_app_status.setTag(STATUS_UNINSTALL);
                    tv_app_status.setText(context.getResources().getString(R.string.app_uninstall));
                    tv_app_status.setVisibility(View.VISIBLE);
                    tv_app_status.setTextColor(context.getResources().getColor(R.color.rgb_162_0_37));
                    tv_app_status.setBackgroundResource(R.drawable.btn_uninstall);
                    break;
                case DOWNLOAD_FAILURE:
                    tv_app_status.setVisibility(View.VISIBLE);
                    pb_app_download.setVisibility(View.INVISIBLE);
                    tv_download_progress.setVisibility(View.INVISIBLE);
                    ((BaseActivity) context).showToastMsg(context.getResources().getString(R.string.app_download_failure), context.getResources().getColor(R.color.color_toast_text));
                    break;
                case DOWNLOADING:
                    tv_download_progress.setText(context.getResources().getString(R.string.app_downloading) + progress + "%");
                    pb_app_download.setProgress(progress);
                    break;
            }
        }
        // Progress and failure are written onto the received plugin object in every row, whether
        // or not its id matches.
        switch (caseFlag) {
            case DOWNLOAD_FAILURE:
                receivedPlugin.setProgress(-1);
                break;
            case DOWNLOADING:
                receivedPlugin.setProgress(progress);
                break;
            case DOWNLOAD_SUCCESS:
                // 只由该插件所在的行写入数据库并解压
                if (!originPlugin.getPluginId().equals(receivedPlugin.getPluginId())) {
                    break;
                }
                final Plugin successPlugin = receivedPlugin;
                // The database writes and the unzip run off the main thread, where broadcast
                // receivers are called.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The record is stored first, so the cleanup in the catch block below has
                        // a record to remove if unzipping fails.
                        sqliteHelper.insertPluginUnique(successPlugin);
                        Log.d("***********", successPlugin.getPluginId() + " " + successPlugin.getTitle() + " " + successPlugin.getUserId());
                        sqliteHelper.updateAllPluginsVersion(successPlugin);
                        try {
                            // Creates the target folder first so the zip has somewhere to be
                            // extracted.
                            Util.createFolder(Constants.JS_UNZIP_PATH);
                            ZIP.UnZipFolder(Constants.JS_DOWNLOAD_PATH + successPlugin.getPluginId() + ".zip", Constants.JS_UNZIP_PATH);
                            Log.d("AppManageAdapter", "filePath:  " + Constants.JS_DOWNLOAD_PATH + successPlugin.getPluginId() + ".zip");
                        } catch (Exception e) {
                            e.printStackTrace();
                            // 解压失败则撤销安装记录
                            sqliteHelper.deletePluginByIdAndUserId(successPlugin.getPluginId(), customUserId);
                        }
                        // The refresh is sent whether the unzip succeeded or not. Each handler
                        // delivers on its own thread, so sending from this worker thread is
                        // allowed.
                        Message msgRefresh;
                        if (HomeFragmentStyle_H.refreshHandler != null) {
                            msgRefresh = HomeFragmentStyle_H.refreshHandler
                                    .obtainMessage();
                            msgRefresh.what = 0;
                            msgRefresh.sendToTarget();
                        }
                        if (MasterStyle_V_Activity.refreshHandler != null) {
                            msgRefresh = MasterStyle_V_Activity.refreshHandler.obtainMessage();
                            msgRefresh.what = 0;
                            msgRefresh.sendToTarget();
                        }
                    }
                }).start();
                break;
        }
        Log.d("PluginManageViewCreator doWithReceiver: ", "END!");
    }

    private void setHandlerAndReceiver() {
        // Hands the receiver to AppBroadcastReceiverHandler, which holds it for this row until a
        // code-5 broadcast asks it to unregister.
        appBroadcastReceiverHandler = new AppBroadcastReceiverHandler(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast with no operation code defaults to 4. Code 4 is a download event and
                // code 5 detaches this row's receiver; other codes are ignored.
                switch (intent.getIntExtra("user_or_system_operation_response", 4)) {
                    case 4:
                        doWithReceiver(intent);
                        break;
                    case 5:
                        if (appBroadcastReceiverHandler != null)
                            appBroadcastReceiverHandler.unregisterBroadcastReceiver();
                        break;
                }
            }
        });
    }
}
