/*
 * Shows a plugin's local HTML page in a WebView and keeps that plugin's package up to date. When
 * started with a "pluginId" extra, it loads the plugin's entry file and asks the server for the
 * plugin's record. A version that differs from the stored row shows a notice whose button
 * downloads and unzips the new package, and a deleted plugin turns the same button into an
 * uninstall action. Download callbacks post to uiHandler, whose what codes 0, 1 and 2 drive
 * progress, success and failure on the main thread, and newestPlugin must be filled by the version
 * check before success is handled. Navigation passes through shouldOverrideUrlLoading, which acts
 * on the js-call, js-native, js-jump and js-set schemes and appends the user's token to matching
 * URLs.
 */
package cn.net.melrevik.portal.mobile.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.dao.SqliteHelper;
import cn.net.melrevik.portal.mobile.entity.Plugin;
import cn.net.melrevik.portal.mobile.entity.PluginConfigAndInfo;
import cn.net.melrevik.portal.mobile.fragment.HomeFragmentStyle_H;
import cn.net.melrevik.portal.mobile.parser.PluginConfigXmlParser;
import cn.net.melrevik.portal.mobile.util.Util;
import cn.net.melrevik.portal.mobile.util.ZIP;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类名: PluginDetailsActivity类 <br>
 * 功能: 插件具体页面. <br>
 */
@SuppressWarnings("deprecation")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class PluginDetailsActivity extends BaseActivity implements
        View.OnClickListener
{
    // 加载进度条
    private ProgressBar pb_loading;
    /**
     * Set to null in onDestroy, which is why the delayed runnable in uiHandler and other late
     * callers must check it before use.
     */
    private WebView wv_plugin_details;
    // 版本变化提示
    private RelativeLayout rl_version_notice;
    /**
     * Text is set by checkPluginVersion to say whether the plugin has a new version or was removed
     * on the server.
     */
    private TextView tv_version_notice;
    /**
     * The label on this button doubles as state: onClick compares it with the uninstall string to
     * choose between uninstalling and downloading.
     */
    private Button btn_version_notice;
    // 下载进度
    private RelativeLayout rl_download;
    /**
     * Fed by uiHandler messages with what 0, which carry the percentage in arg1.
     */
    private ProgressBar pb_app_download;
    private TextView tv_download_progress;

    // pluginId
    private String pluginId;

    /**
     * Starting value only: initDataSet always replaces it, either with the "html" extra or with
     * the plugin's entry path, and a js-native link replaces it again.
     */
    private String mUrl = "file://" + Constants.JS_UNZIP_PATH + "example/index.html";
    /**
     * customUserId and customUserRole are read once in initDataSet and then key every database
     * lookup for the current user's plugin row.
     */
    private String customUserId;
    private String customUserRole;

    // 最新plugin
    private Plugin newestPlugin;
    // 更新界面
    private Handler uiHandler = new Handler()
    {
        // The Handler is created while the activity is constructed, so it is bound to the main
        // looper, and download callbacks reach the views only through it.
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Codes: 0 updates the progress bar from arg1, 1 means the download finished and the
            // package should be installed, 2 means the download or unzip failed.
            switch (msg.what)
            {
                // 进度条刷新
                case 0:
                    // arg1 is a 0 to 100 percentage from onLoading; with arg1 = 37 the text
                    // becomes the downloading label followed by "37%".
                    pb_app_download.setProgress(msg.arg1);
                    tv_download_progress.setText(getResources().getString(R.string.app_downloading)
                            + msg.arg1 + "%");
                    break;
                // 下载失败提示
                case 2:
                    // Hides the progress panel and shows the button again so the user can retry,
                    // then posts a what 0 with arg1 0 so the bar and text restart from 0%.
                    rl_download.setVisibility(View.GONE);
                    btn_version_notice.setVisibility(View.VISIBLE);
                    Message msg2 = uiHandler.obtainMessage();
                    msg2.what = 0;
                    msg2.arg1 = 0;
                    msg2.sendToTarget();
                    break;
                // 下载成功
                case 1:
                    // 清空文件
                    Util.deleteFile(new File(Constants.JS_UNZIP_PATH + pluginId));
                    // 更新数据库
                    // 判断数据库是否有记录
                    SqliteHelper sqliteHelper = new SqliteHelper(
                            PluginDetailsActivity.this);
                    // Looks for the current user's row first and falls back to the "admin" row for
                    // the same role, so insertPluginUnique runs only when neither row exists.
                    Plugin plugin_db = sqliteHelper.getPluginByIdAndUserIdAndRole(newestPlugin.getPluginId(),
                                    customUserId, customUserRole);
                    // 判断数据库没有记录，则求推荐版本是否有值
                    if (plugin_db == null)
                    {
                        plugin_db = sqliteHelper
                                .getPluginByIdAndUserIdAndRole(newestPlugin.getPluginId(),
                                        "admin", customUserRole);
                    }
                    // 都没有记录则插入
                    if (plugin_db == null)
                    {
                        sqliteHelper.insertPluginUnique(newestPlugin);
                    }

                    // updateAllPluginsVersion runs only after UnZipFolder returns without
                    // throwing, so a failed unzip never records the new version through that call.
                    try
                    {
                        // 创建一个目录用来接收解压文件
                        Util.createFolder(Constants.JS_UNZIP_PATH);
                        // 解压下载的压缩包到解压目录
                        ZIP.UnZipFolder(Constants.JS_DOWNLOAD_PATH + pluginId + ".zip",
                                Constants.JS_UNZIP_PATH);
                        // 解压成功后才记下新版本
                        sqliteHelper.updateAllPluginsVersion(newestPlugin);
                        Log.d("AppUpdateActivity", "filePath:  " + Constants.JS_DOWNLOAD_PATH + pluginId + ".zip");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        // 解压失败：提示并恢复更新按钮
                        showToastMsg(
                                getResources().getString(
                                        R.string.app_update_failure),
                                getResources().getColor(R.color.color_toast_text));
                        // The break leaves the switch here, so neither the refresh messages nor
                        // the success toast are sent, and message 2 restores the retry button.
                        uiHandler.sendEmptyMessage(2);
                        break;
                    }
                    // 刷新头部
                    if (HomeFragmentStyle_H.refreshHandler != null)
                    {
                        // Each static refreshHandler may be null when its screen does not exist,
                        // hence the checks; what 0 asks that screen to reload its plugin list.
                        Message msgRefresh = HomeFragmentStyle_H.refreshHandler
                                .obtainMessage();
                        msgRefresh.what = 0;
                        msgRefresh.sendToTarget();
                    }
                    // 刷新头部
                    if (MasterStyle_V_Activity.refreshHandler != null)
                    {
                        Message msgRefreshV = MasterStyle_V_Activity.refreshHandler
                                .obtainMessage();
                        msgRefreshV.what = 0;
                        msgRefreshV.sendToTarget();
                    }
                    // 提示更新成功
                    showToastMsg(
                            getResources().getString(
                                    R.string.plugin_update_success),
                            getResources().getColor(R.color.color_toast_text));
                    // 延时隐藏
                    uiHandler.postDelayed(new Runnable()
                    {
                        // Runs one second after the success toast, on the main thread through
                        // uiHandler.
                        @Override
                        public void run()
                        {
                            // Hides the notice and reloads the page so it is rendered from the
                            // newly unzipped files; the null check covers an activity destroyed
                            // during the delay.
                            rl_version_notice.setVisibility(View.GONE);
                            if (wv_plugin_details != null)
                            {
                                wv_plugin_details.reload();
                            }
                        }
                    }, 1000);
                    break;
            }
        }
    };

    /**
     * findViews must run before initDataSet, because initDataSet configures and loads
     * wv_plugin_details and its version check later touches the notice views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plugin_details);
        findViews();
        initDataSet();
    }

    @Override
    // JS对象刷新页面<--回退后
    public void onResume()
    {
        super.onResume();
        // A "pageChangeFlag" of "1" in the "js" preferences means the page must refresh; this also
        // runs on the first resume after onCreate.
        if (getSharedPreferences("js", Context.MODE_PRIVATE)
                .getString("pageChangeFlag", "").equals("1"))
        {
            // Calls the page's refreshPage() function, then stores "0" so the refresh happens once
            // for each time the flag is set; commit writes synchronously.
            wv_plugin_details.loadUrl("javascript:refreshPage()");
            // 消除刷新需求
            SharedPreferences.Editor editor = getSharedPreferences("js",
                    Context.MODE_PRIVATE).edit();
            editor.putString("pageChangeFlag", "0");
            editor.commit();
        }
    }

    @Override
    public void onDestroy()
    {
        // The WebView is stopped, cleared and destroyed before super.onDestroy, and the field is
        // nulled so the delayed reload in uiHandler skips it.
        if (wv_plugin_details != null)
        {
            wv_plugin_details.stopLoading();
            wv_plugin_details.clearHistory();
            wv_plugin_details.clearCache(true);
            wv_plugin_details.destroy();
            wv_plugin_details = null;
        }
        // 回收此界面
        System.gc();
        super.onDestroy();
    }

    /**
     * Back goes through the WebView history first and only falls through to the default handling
     * when there is no page to go back to.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled;
        switch (keyCode)
        {
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
            case KeyEvent.KEYCODE_BACK:
                if (wv_plugin_details.canGoBack())
                {
                    wv_plugin_details.goBack();
                    handled = true;
                    if (wv_plugin_details.getVisibility() != View.VISIBLE)
                        wv_plugin_details.setVisibility(View.VISIBLE);
                    break;
                }
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    /**
     * Both panels start hidden; only checkPluginVersion reveals the notice, and only onClick
     * reveals the download panel.
     */
    protected void findViews()
    {
        wv_plugin_details = (WebView) findViewById(R.id.wv_plugin_details);
        pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
        pb_loading.setVisibility(View.VISIBLE);
        // 永远不要显示对应的overscroll，即使我们的内容大于View本身。
        wv_plugin_details.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // 版本更新提示
        rl_version_notice = (RelativeLayout) findViewById(R.id.rl_version_notice);
        tv_version_notice = (TextView) findViewById(R.id.tv_version_notice);
        btn_version_notice = (Button) findViewById(R.id.btn_version_notice);
        // 下载进度
        rl_download = (RelativeLayout) findViewById(R.id.rl_download);
        pb_app_download = (ProgressBar) findViewById(R.id.pb_app_download);
        tv_download_progress = (TextView) findViewById(R.id.tv_download_progress);
        rl_download.setVisibility(View.GONE);
        rl_version_notice.setVisibility(View.GONE);
        rl_version_notice.setOnClickListener(this);
        btn_version_notice.setOnClickListener(this);
    }

    /**
     * Without a "pluginId" extra the "html" extra URL is opened and no version check is made; with
     * one, the entry path comes from Constants and the network check starts before the WebView
     * settings are applied.
     */
    protected void initDataSet()
    {
        customUserId = Constants.getCustomUserId(application);
        customUserRole = Constants.getCustomUserRole(application);
        // 没有传入插件id时，直接打开传入的html地址
        pluginId = getIntent().getStringExtra("pluginId");
        if (pluginId == null)
        {
            mUrl = getIntent().getStringExtra("html");
        }
        else
        {
            mUrl = "file:///" + Constants.getPluginEnterPath(pluginId);
            // checkPluginVersion is asynchronous, so its result arrives after the page has already
            // started loading below.
            checkPluginVersion(pluginId);
        }
        WebSettings webSettings = wv_plugin_details.getSettings();

        webSettings.setJavaScriptEnabled(true);
        // 是否打开“缩放功能”，网页里面的缩放图标显示
        webSettings.setBuiltInZoomControls(false);
        // 开启轻触模式
        webSettings.setLightTouchEnabled(true);
        // 是否支持缩放
        webSettings.setSupportZoom(false);
        // 表示webview可以访问文件数据 file://
        webSettings.setAllowFileAccess(true);

        // 数据库开启,缓存投入数据库
        webSettings.setDatabaseEnabled(true);
        // This private app directory is used only as the geolocation database path.
        String dir = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        // 启用地理定位
        webSettings.setGeolocationEnabled(true);
        // 设置定位的数据库路径
        webSettings.setGeolocationDatabasePath(dir);
        // 不允许file://页面读取其他文件或跨域访问，先看WebSettings是否存在对应方法
        if (hasMethod(webSettings.getClass(),
                "setAllowFileAccessFromFileURLs")
                && hasMethod(webSettings.getClass(),
                        "setAllowUniversalAccessFromFileURLs"))
        {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        // 优先加载渲染
        webSettings
                .setRenderPriority(WebSettings.RenderPriority.HIGH);

        // 缓存模式:
        // LOAD_DEFAULT 默认
        // LOAD_CACHE_ONLY 不使用网络，只从本地加载资源
        // LOAD_NO_CACHE 不使用本地缓存，只从网络加载数据
        // LOAD_CACHE_ELSE_NETWORK 优先使用缓存
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // 开启DOM storage
        webSettings.setDomStorageEnabled(true);
        // 数据库开启,缓存投入数据库
        webSettings.setDatabaseEnabled(true);
        // 缓存开启
        webSettings.setAppCacheEnabled(true);
        // cache path
        String cacheDirPath = Constants.CACHE_PATH;
        // The database path and the app cache path share Constants.CACHE_PATH.
        webSettings.setDatabasePath(cacheDirPath);
        webSettings.setAppCachePath(cacheDirPath);

        webSettings.setLoadsImagesAutomatically(true);
        // 使用软件绘制
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            wv_plugin_details.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        wv_plugin_details.setVisibility(View.VISIBLE);
        wv_plugin_details.requestFocus();
        wv_plugin_details.loadUrl(mUrl);
        // 设置client
        setCustomClient();
    }

    /**
     * 重载：WebView的默认设置重载WebViewClient的相关方法，注意实现的过程中super方法不能少。
     */
    public void setCustomClient()
    {
    	// Installs both clients on the WebView; the WebViewClient decides navigation and the
    	// WebChromeClient handles progress and location prompts.
    	wv_plugin_details.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                Log.d("DetailActivity", " onPageFinished --> url: "
                        + url);
            }

            @Override
            public void onPageStarted(WebView view, String url,
                    Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                Log.d("DetailActivity", " onPageStarted --> url: "
                        + url);
                // Injects a global JavaScript variable c_s_t holding the token only when a user is
                // logged in and Constants.isTokenUrl(url) is true; otherwise it is set to an empty
                // string, as in javascript:var c_s_t=''.
                view.loadUrl("javascript:var c_s_t='"
                        + (application.getCurrentUser() == null || !Constants.isTokenUrl(url)
                                ? ""
                                : application.getCurrentUser().getToken()) + "'");
            }

            /**
             * 重载shouldOverrideUrlLoading方法，按URL的图式处理自定义操作或在自身页面打开给定的URL。
             * 
             * @param view
             * @param url
             *            : URL
             * @return true 表示已自行处理，false 表示交给webview继续处理
             */
            public boolean shouldOverrideUrlLoading(WebView view,
                    String url)
            {

                // Returning true means this code has handled the URL itself; returning false lets
                // the WebView load the URL as usual.
                Log.d("DetailActivity",
                        " shouldOverrideUrlLoading --> url: " + url);
                boolean canOverride;
                // 拦截时，处理自己的业务操作，return true 不再执行网页加载的功能
                if (url.startsWith("js-call"))
                {
                    if (url.length() <= "js-call://".length())
                    {
                        canOverride = false;
                    }
                    else
                    {
                        String actionString = url
                                .substring("js-call://".length(), url
                                        .length());
                        // Every js-call branch leaves canOverride false, so the WebView is still
                        // handed the URL after the action has run.
                        String actionStringDetails[] = actionString.split("&");
                        String actionStringDetail[] = actionStringDetails[0]
                                .split("=");
                        // A first pair without "=" has no action value, so the URL is handed back
                        // to the WebView at once.
                        if (actionStringDetail.length < 2)
                        {
                            return false;
                        }
                        Log.d("DetailActivity",
                                " shouldOverrideUrlLoading --> actionDetail: "
                                        + actionStringDetail[1]);
                        // 后退
                        if (actionStringDetail[1].equals("back"))
                        {
                            // 返回前一个页面
                            if (wv_plugin_details.canGoBack())
                            {
                                // Same history step as the back key in onKeyDown, including making
                                // a hidden WebView visible again.
                                wv_plugin_details.goBack();
                                Log.d(
                                        "DetailActivity *******************: ",
                                        "back");
                                if (wv_plugin_details.getVisibility() != View.VISIBLE)
                                    wv_plugin_details.setVisibility(View.VISIBLE);
                            }
                            canOverride = false;
                        }
                        // 关闭
                        else if (actionStringDetail[1].equals("close"))
                        {
                            finish();
                            canOverride = false;
                        }
                        // 转到发送短信
                        else if (actionStringDetail[1].equals("smsto"))
                        {
                            canOverride = false;
                            // A missing second pair yields an empty array, so the length check
                            // fails instead of indexing past the end; the key must be "phone".
                            String[] actionStringDetailsmsto = actionStringDetails.length > 1
                                    ? actionStringDetails[1].split("=") : new String[0];
                            if (actionStringDetailsmsto.length < 2
                                    || !actionStringDetailsmsto[0].equals("phone"))
                            {
                                canOverride = false;
                            }
                            else
                            {
                                // 短信的号码
                                Uri smsToUri = Uri
                                        .parse("smsto:"
                                                + actionStringDetailsmsto[1]);
                                // 创建Intent对象
                                Intent sendIntent = new Intent(
                                        Intent.ACTION_SENDTO, smsToUri);
                                // 开启意图
                                startActivity(sendIntent);
                            }
                        }
                        // 转到电话拨打
                        else if (actionStringDetail[1].equals("callto"))
                        {
                            canOverride = false;
                            String[] actionStringDetailcallto = actionStringDetails.length > 1
                                    ? actionStringDetails[1].split("=") : new String[0];
                            if (actionStringDetailcallto.length < 2
                                    || !actionStringDetailcallto[0].equals("phone"))
                            {
                                canOverride = false;
                            }
                            else
                            {
                                // 提示用户输入号码
                                Intent i = new Intent(
                                        Intent.ACTION_DIAL);
                                // ACTION_DIAL only opens the dialer with the number filled in; the
                                // user must still place the call.
                                i.setData(Uri.parse("tel:"
                                        + actionStringDetailcallto[1]));
                                startActivity(i);
                            }
                        }
                        // 打开聊天
                        else if (actionStringDetail[1].equals("openchat"))
                        {
                            canOverride = false;
                            // The user id and user name are expected as the second and third
                            // pairs, in that order, with keys "userid" and "username".
                            String[] actionStringDetailUserId = actionStringDetails.length > 1
                                    ? actionStringDetails[1].split("=") : new String[0];
                            String[] actionStringDetailUserName = actionStringDetails.length > 2
                                    ? actionStringDetails[2].split("=") : new String[0];
                            if (actionStringDetailUserId.length < 2
                                    || !actionStringDetailUserId[0].equals("userid"))
                            {
                                canOverride = false;
                            }
                            else
                            {
                                String userid = actionStringDetailUserId[1];
                                if (actionStringDetailUserName.length < 2
                                        || !actionStringDetailUserName[0].equals("username"))
                                {
                                    canOverride = false;
                                }
                                else
                                {
                                    String username = actionStringDetailUserName[1];

                                }

                            }
                        }
                        else
                        {
                            canOverride = false;

                        }
                    }
                }
                else if (url.startsWith("js-native"))
                {
                    if (url.length() <= "js-native://".length())
                    {
                        canOverride = false;
                    }
                    else
                    {
                        String localPluginId = url.substring(
                                "js-native://".length(), url.length());
                        String filePath = Constants.JS_UNZIP_PATH + localPluginId
                                + "/index.html";
                        if (Util.isPathFileExists(filePath))
                        {
                            mUrl = "file:///" + filePath;
                            Log.d("DetailActivity",
                                    " shouldOverrideUrlLoading --> mUrl: "
                                            + mUrl);
                            wv_plugin_details.loadUrl(mUrl);
                            // True because the page was already loaded here; the custom URL itself
                            // is not loaded.
                            canOverride = true;
                        }
                        else
                        {
                            // The toast says the plugin package is faulty or missing, and the URL
                            // is then handed back to the WebView.
                            showToastMsg("插件包异常或不存在",
                                    getResources()
                                            .getColor(R.color.color_toast_text));
                            canOverride = false;
                        }
                    }
                }
                else if (url.startsWith("js-jump"))
                {
                    if (url.length() <= "js-jump://".length())
                    {
                        canOverride = false;
                    }
                    else
                    {
                        String targetUrl = url.substring(
                                "js-jump://".length(), url.length());
                        targetUrl = targetUrl.replace("http//", "http://");
                        targetUrl = targetUrl.replace("https//", "https://");
                        if (!targetUrl.contains("http://")
                                && !targetUrl.contains("https://"))
                        {
                            targetUrl = "http://" + targetUrl;
                        }
                        Intent targetIntent = new Intent(
                                PluginDetailsActivity.this,
                                PublicWebActivity.class);
                        // Uses the same "html" extra that initDataSet reads when no plugin id is
                        // given, and the target opens in PublicWebActivity rather than here.
                        targetIntent.putExtra("html", targetUrl);
                        startActivity(targetIntent);
                        canOverride = true;
                    }
                }
                else if (url.startsWith("js-set"))
                {
                    if (url.length() <= "js-set://".length())
                    {
                        canOverride = false;
                    }
                    else
                    {
                        // Unlike onPageStarted, the token rule is judged on the URL of the current
                        // page from view.getUrl(), not on the js-set URL.
                        String token_str = application.getCurrentUser() == null
                                || !Constants.isTokenUrl(view.getUrl())
                                ? ""
                                : application.getCurrentUser().getToken();
                        view.loadUrl("javascript:var c_s_t='"
                                + token_str + "'");
                        canOverride = true;
                    }
                }
                else if (!(url.startsWith("file:///")
                        || url.startsWith("ftp:///")
                        || url.startsWith("http://")
                        || url.startsWith("https://")))
                {
                    String token_str = "";
                    // 包含？,加载带参数
                    if (url.contains("?"))
                    {
                        // "?" decides the separator: "page?a=1" becomes "page?a=1&c_s_t=<token>"
                        // while "page" becomes "page?c_s_t=<token>", and nothing is appended when
                        // logged out or isTokenUrl is false.
                        token_str = application.getCurrentUser() == null || !Constants.isTokenUrl(url)
                                ? ""
                                : "&c_s_t=" + application.getCurrentUser().getToken();
                    }
                    else
                    {
                        token_str = application.getCurrentUser() == null || !Constants.isTokenUrl(url)
                                ? ""
                                : "?c_s_t=" + application.getCurrentUser().getToken();
                    }
                    Log.d("PublicWebActivity",
                            " shouldOverrideUrlLoading --> mUrl request: "
                                    + url);
                    // Returning true after loadUrl stops the WebView from also loading the
                    // original URL without the token.
                    view.loadUrl(url + token_str);
                    canOverride = true;
                }
                else
                {
                    // Same token rule as the branch above; every remaining standard URL is
                    // reloaded in this WebView with the token appended when isTokenUrl accepts it.
                    String token_str = "";
                    // 包含？,加载带参数
                    if (url.contains("?"))
                    {
                        token_str = application.getCurrentUser() == null || !Constants.isTokenUrl(url)
                                ? ""
                                : "&c_s_t=" + application.getCurrentUser().getToken();
                    }
                    else
                    {
                        token_str = application.getCurrentUser() == null || !Constants.isTokenUrl(url)
                                ? ""
                                : "?c_s_t=" + application.getCurrentUser().getToken();
                    }
                    Log.d("PublicWebActivity",
                            " shouldOverrideUrlLoading --> mUrl request: "
                                    + url);
                    view.loadUrl(url + token_str);
                    canOverride = true;
                }
                return canOverride;
            }

            @Override
            // 处理证书问题：交给默认实现处理（取消加载）
            public void onReceivedSslError(WebView view,
                    SslErrorHandler handler, SslError error)
            {
                super.onReceivedSslError(view, handler, error);
                Log.d("DetailActivity", " onReceivedSslError");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl)
            {
                // The WebView is hidden after an error; the back key and the js-call back action
                // show it again.
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.d("XXXXXXXXXXXXXXXXXXXXXXXXXXXXX errorCode: ",
                        errorCode + "");
                wv_plugin_details.setVisibility(View.INVISIBLE);
            }
        });
        wv_plugin_details.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                super.onProgressChanged(view, newProgress);
                // The spinner is hidden once progress passes 70, before the page finishes; nothing
                // here shows it again for later pages.
                if (newProgress > 70)
                {
                    pb_loading.setVisibility(View.GONE);
                }
            }

            @Override
            /**
             * webview开启geolocate，先询问用户
             */
            public void onGeolocationPermissionsShowPrompt(String origin,
                    GeolocationPermissions.Callback callback)
            {
                // The origin and the callback are passed to askGeolocationPermission before the
                // default prompt handling runs.
                askGeolocationPermission(origin, callback);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });
    }

    /**
     * 重要方法：判断方法是否存在
     * 
     * @param clazz
     * @param methodName
     * @return
     */
    public boolean hasMethod(Class clazz, String methodName)
    {
        // getDeclaredMethods lists only methods declared on that exact class, including private
        // ones and excluding inherited ones; a match on any overload's name returns true.
        boolean exists = false;
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods)
        {
            if (methodName.equals(method.getName()))
            {
                exists = true;
                break;
            }
        }
        return exists;
    }

    @Override
    public void onClick(View v)
    {
        // Only the button id is handled; its current label, set by checkPluginVersion, decides
        // whether the press uninstalls or downloads.
        switch (v.getId())
        {
            case R.id.btn_version_notice:
                // 删除插件
                if (btn_version_notice.getText().equals(getResources()
                        .getString(R.string.plugin_uninstall_now)))
                {
                    // 清除文件
                    // 查找列表有多少相同pluginId对象
                    List<Plugin> plugins = sqliteHelper
                            .getPluginById(pluginId);
                    // 只有一个对象，即删除这个文件
                    if (plugins.size() == 1)
                    {
                        // The zip and the unpacked folder are deleted only when exactly one row
                        // for this pluginId exists, so files stay while other rows for the same id
                        // remain.
                        Util.deleteFile(new File(
                                Constants.JS_DOWNLOAD_PATH + pluginId + ".zip"));
                        Util.deleteFile(new File(
                                Constants.JS_UNZIP_PATH + pluginId));
                    }
                    // When nobody is logged in, rows are removed for "guestID"; otherwise for the
                    // logged-in user's id, not for customUserId.
                    String userId = application.getCurrentUser() == null
                            ? "guestID"
                            : application.getCurrentUser().getUserId();
                    // 删除此对象元组
                    sqliteHelper.deletePluginByIdAndUserId(pluginId, userId);
                    // 刷新我的插件列表
                    if (HomeFragmentStyle_H.refreshHandler != null)
                    {
                        Message msgRefresh = HomeFragmentStyle_H.refreshHandler
                                .obtainMessage();
                        msgRefresh.what = 0;
                        msgRefresh.sendToTarget();
                    }
                    // 刷新头部
                    if (MasterStyle_V_Activity.refreshHandler != null)
                    {
                        Message msgRefreshV = MasterStyle_V_Activity.refreshHandler
                                .obtainMessage();
                        msgRefreshV.what = 0;
                        msgRefreshV.sendToTarget();
                    }
                    // 关闭界面
                    finish();
                    break;
                }
                // 下载插件
                else
                {
                    // Swaps the button for the progress panel; the download callbacks only post
                    // messages to uiHandler instead of touching views.
                    rl_download.setVisibility(View.VISIBLE);
                    btn_version_notice.setVisibility(View.GONE);
                    // 删除已有更新文件
                    Util.deleteFile(new File(
                            Constants.JS_DOWNLOAD_PATH + pluginId + ".zip"));
                    // 调用异步下载
                    xUtilsHttp.download(
                            new RequestCallBack<File>()
                            {
                                // 下载成功
                                @Override
                                public void onSuccess(
                                        ResponseInfo<File> responseInfo)
                                {
                                    // 发送消息，开启解压缩
                                    Message msg = uiHandler.obtainMessage();
                                    msg.what = 1;
                                    msg.sendToTarget();
                                }

                                // 下载失败
                                @Override
                                public void onFailure(HttpException e,
                                        String message)
                                {
                                    // 发送消息，提示错误
                                    Message msg = uiHandler.obtainMessage();
                                    msg.what = 2;
                                    msg.sendToTarget();
                                }

                                // 刷新进度条
                                @Override
                                public void onLoading(long total, long current,
                                        boolean isUploading)
                                {
                                    super.onLoading(total, current, isUploading);
                                    // Example: total 2,000,000 and current 500,000 give 25; a
                                    // total of 0 gives 0 rather than dividing by zero.
                                    int downRate = total > 0 ? (int) (100.0 * current
                                            / total) : 0;
                                    // A rate of 100 is not posted, so the bar stays at its last
                                    // lower value until success or failure arrives.
                                    if (downRate != 100)
                                    {
                                        // 发送消息，刷新进度
                                        Message msg = uiHandler.obtainMessage();
                                        msg.what = 0;
                                        msg.arg1 = downRate;
                                        msg.sendToTarget();
                                    }

                                }
                            }, Constants.JS_DOWNLOAD_PATH + "plugin.zip", "",
                            "u/download?id=" + pluginId);
                }
                break;
        }
    }

    /**
     * 方法: checkPluginVersion <br>
     * 功能: 检查插件版本是否最新 <br>
     * 输入: <br>
     * 返回值: void <br>
     * 异常: <br>
     */
    private void checkPluginVersion(final String pluginId)
    {
        // Without a network only a toast is shown; the page still loads from local files and no
        // notice appears.
        if (!checkNetWork())
        {
            showToastMsg(
                    getResources().getString(R.string.please_check_network),
                    getResources().getColor(R.color.color_toast_text));
        }
        else
        {
            // Posts to "u/plugin" with the plugin id and the token as c_s_t, which is empty when
            // nobody is logged in.
            RequestParams params = new RequestParams();
            params.addBodyParameter("id", pluginId);
            params.addBodyParameter("c_s_t",
                    (application.getCurrentUser() == null
                            ? ""
                            : application.getCurrentUser().getToken()));
            // 查询插件信息
            xUtilsHttp.post("u/plugin", params,
                    new RequestCallBack<String>()
                    {
                        // 数据接收成功
                        @Override
                        public void onSuccess(
                                ResponseInfo<String> stringResponseInfo)
                        {
                            Log.d("stringResponseInfo",
                                    stringResponseInfo.result + " "
                                            + stringResponseInfo.statusCode);
                            // 插件已被删除
                            if (stringResponseInfo.result
                                    .equals("{\"delete\":1}"))
                            {
                                rl_version_notice.setVisibility(View.VISIBLE);
                                tv_version_notice.setText(getResources()
                                        .getString(R.string.plugin_not_fund));
                                btn_version_notice.setText(getResources()
                                        .getString(R.string.plugin_uninstall_now));
                            }
                            else
                            {
                                try
                                {
                                    // getString throws for a missing key, which abandons the whole
                                    // check through the JSONException catch, except "role", which
                                    // falls back to "".
                                    JSONObject obj = new JSONObject(
                                            stringResponseInfo.result);
                                    newestPlugin = new Plugin();
                                    newestPlugin.setColor(
                                            obj.getString("color"));
                                    newestPlugin.setIcon(obj.getString("icon"));
                                    newestPlugin.setPluginId(obj.getString("id"));
                                    newestPlugin.setTitle(
                                            obj.getString("title"));
                                    newestPlugin.setIntro(obj.getString("intro"));
                                    newestPlugin.setVersion(
                                            obj.getString("version"));
                                    newestPlugin.setData(obj.getString("data"));
                                    newestPlugin.setType(obj.getString("type"));
                                    newestPlugin.setRefresh(
                                            obj.getString("refresh"));
                                    newestPlugin.setIsPrivate(
                                            obj.getString("private"));
                                    newestPlugin.setSize(obj.getString("size"));
                                    // Progress -1 is stored on the fresh record before it is
                                    // compared with the database row.
                                    newestPlugin.setProgress(-1);
                                    try
                                    {
                                        newestPlugin.setRole(
                                                obj.getString("role"));
                                    }
                                    catch (Exception e)
                                    {
                                        newestPlugin.setRole("");
                                    }
                                    // 判断数据库是否有记录
                                    Plugin plugin_db = sqliteHelper
                                            .getPluginByIdAndUserId(pluginId,
                                                    customUserId);
                                    // 判断数据库没有记录，则求推荐版本是否有值
                                    if (plugin_db == null)
                                    {
                                        plugin_db = sqliteHelper
                                                .getPluginByIdAndUserId(
                                                        pluginId, "admin");
                                        if (plugin_db != null)
                                        {
                                            newestPlugin.setIsNativePlugin("1");
                                            newestPlugin.setUserId("admin");
                                        }
                                    }
                                    else
                                    {
                                        newestPlugin.setIsNativePlugin("0");
                                        newestPlugin.setUserId(customUserId);
                                    }
                                    // Any difference in the version string shows the update
                                    // notice, not only a higher one: stored "1.2" against server
                                    // "1.1" also shows it.
                                    if (plugin_db == null
                                            || !plugin_db.getVersion().equals(
                                                    newestPlugin.getVersion()))
                                    {
                                        rl_version_notice
                                                .setVisibility(View.VISIBLE);
                                        tv_version_notice
                                                .setText(getResources()
                                                        .getString(
                                                                R.string.plugin_have_new_version));
                                        btn_version_notice.setText(
                                                getResources()
                                                        .getString(
                                                                R.string.plugin_update_now));
                                    }
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // 数据接收失败
                        @Override
                        public void onFailure(HttpException e, String message)
                        {
                            // A failed request is only logged; the notice stays hidden and the
                            // page keeps working.
                            e.printStackTrace();
                        }
                    });
        }
    }

    /**
     * Maps "tel:" to the dialer and "sms:" to the SMS composer using the text after the prefix;
     * null or any other prefix does nothing.
     */
    public void callSystemAbility(String url)
    {
        Intent intent;
        if (url != null)
            if (url.startsWith("tel:"))
            {
                String number = url.split("tel:")[1];
                intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + number));
                startActivity(intent);
            }
            else if (url.startsWith("sms:"))
            {
                String number = url.split("sms:")[1];
                intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse("smsto:" + number));
                startActivity(intent);

            }
    }

    /**
     * 解压，解析
     */

    private void unzipAndParser()
    {
        // Unpacks APP_ROOT_PATH + "example.zip" into APP_ROOT_PATH on a new thread; exceptions are
        // only logged there.
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    ZIP.UnZipFolder(
                            Constants.APP_ROOT_PATH + "example.zip",
                            Constants.APP_ROOT_PATH);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
        // Reads config.xml from the unzipped example folder under JS_UNZIP_PATH and parses it into
        // a PluginConfigAndInfo.
        PluginConfigAndInfo plugin = PluginConfigXmlParser.parse(
                Util.getInputStreamFromSdCard(Constants.JS_UNZIP_PATH + "example/config.xml"));
        try
        {
            // Opens the DbUtils database for this context with transactions allowed and debug
            // logging on, then saves the parsed object with saveBindingId; a DbException is only
            // logged.
            DbUtils db = DbUtils.create(this);
            db.configAllowTransaction(true);
            db.configDebug(true);
            Log.d("保存对象信息： ",
                    "==============================================================");
            db.saveBindingId(plugin);
        }
        catch (DbException e)
        {
            e.printStackTrace();
        }
    }

}
