/*
 * Shows either a given web address or a locally unpacked plugin's entry page in a WebView, and
 * lets that page drive the app through custom URL schemes (js-call, js-native, js-jump, js-set).
 * onCreate binds the views, then initDataSet picks the URL from the launching Intent. When a
 * plugin id is present it also asks the server for the plugin's newest record, and the reply may
 * show a banner offering an update or an uninstall. The banner button starts a download whose
 * callbacks post to uiHandler, which shows progress, unpacks the archive, records the plugin in
 * SQLite and posts refresh messages to two static handlers of other screens. newestPlugin is
 * shared state, filled by the version check and read by the unpack step.
 */
package cn.net.melrevik.portal.mobile.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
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
import cn.net.melrevik.portal.mobile.fragment.HomeFragmentStyle_H;
import cn.net.melrevik.portal.mobile.util.Util;
import cn.net.melrevik.portal.mobile.util.ZIP;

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
 * TargetApi keeps lint quiet about newer WebSettings calls, such as the file-URL setters, whose
 * presence is also checked at runtime through hasMethod.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class PublicWebActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Version banner, made visible only by checkPluginVersion when the plugin was deleted on the
     * server or its version differs from the local record.
     */
    private RelativeLayout rl_version_notice;
    /**
     * Download panel, visible only while a download runs and hidden again by uiHandler case 2 on
     * failure.
     */
    private RelativeLayout rl_download;

    private TextView tv_title;
    private TextView tv_version_notice;

    private WebView wv_public_web;

    private Button btn_version_notice;

    /**
     * Takes 0 to 100 from uiHandler message what 0, with the percentage in arg1.
     */
    private ProgressBar pb_app_download;
    private TextView tv_download_progress;

    /**
     * Stays null until checkPluginVersion parses a non-delete reply; uiHandler case 1 dereferences
     * it, so unpacking depends on that check having succeeded.
     */
    private Plugin newestPlugin;
    /**
     * Read once in initDataSet and used as the owner when local plugin records are looked up.
     */
    private String customUserId;
    private String customUserRole;

    private String mUrl;

    /**
     * Null when the activity was started with an "html" extra, in which case no version check runs
     * and the banner stays hidden.
     */
    private String pluginId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // findViews must run before initDataSet, because initDataSet configures and loads
        // wv_public_web.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_web);
        findViews();
        initDataSet();
    }

    private void findViews(){
        tv_title = (TextView)findViewById(R.id.tv_title);
        wv_public_web = (WebView) findViewById(R.id.wv_public_web);
        // Tapping the title closes the activity, see onClick.
        tv_title.setOnClickListener(this);
        wv_public_web.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        // version
        rl_version_notice = (RelativeLayout) findViewById(R.id.rl_version_notice);
        tv_version_notice = (TextView) findViewById(R.id.tv_version_notice);
        btn_version_notice = (Button) findViewById(R.id.btn_version_notice);

        // download
        rl_download = (RelativeLayout) findViewById(R.id.rl_download);
        pb_app_download = (ProgressBar) findViewById(R.id.pb_app_download);
        tv_download_progress = (TextView) findViewById(R.id.tv_download_progress);

        // Both panels start hidden; only the server reply or a button press reveals them.
        rl_download.setVisibility(View.GONE);
        rl_version_notice.setVisibility(View.GONE);
        rl_version_notice.setOnClickListener(this);
        btn_version_notice.setOnClickListener(this);
    }

    private void initDataSet(){
        customUserId = Constants.getCustomUserId(application);
        customUserRole = Constants.getCustomUserRole(application);
        // A "pluginId" extra takes precedence; "html" is read only when it is absent.
        pluginId = getIntent().getStringExtra("pluginId");
        if(pluginId == null){
            // Carries a full address, for example the target built by the js-jump branch.
            mUrl = getIntent().getStringExtra("html");
        }else{
            mUrl = "file:///" + Constants.getPluginEnterPath(pluginId);
            checkPluginVersion(pluginId);
        }

        WebSettings webSettings = wv_public_web.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLightTouchEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setDatabaseEnabled(true);
        // An app-private directory named "database" holds the WebView's geolocation permission
        // store.
        String dir = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webSettings.setGeolocationEnabled(true);
        webSettings.setGeolocationDatabasePath(dir);
        // file pages may not read other files or other origins; apply only where these setters exist
        if (hasMethod(webSettings.getClass(), "setAllowFileAccessFromFileURLs") && hasMethod(webSettings.getClass(), "setAllowUniversalAccessFromFileURLs")) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        // load speed
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // cache
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // DOM storage, web databases and the app cache are all placed under Constants.CACHE_PATH.
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        String cacheDirPath = Constants.CACHE_PATH;
        webSettings.setDatabasePath(cacheDirPath);
        webSettings.setAppCachePath(cacheDirPath);

        webSettings.setLoadsImagesAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // On Honeycomb and later the WebView draws in a software layer instead of using
            // hardware acceleration.
            wv_public_web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        wv_public_web.setVisibility(View.VISIBLE);
        wv_public_web.requestFocus();
        wv_public_web.loadUrl(mUrl);
        setCustomClient();
    }

    private void setCustomClient(){
        wv_public_web.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Hands the origin and callback to askGeolocationPermission, then lets the default
                // handling run as well.
                askGeolocationPermission(origin, callback);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {}
        });

        wv_public_web.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Turns image loading back on if something switched it off during the load.
                if (!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }
                Log.d("PublicWebActivity", " onPageFinished --> url: " + url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d("PublicWebActivity", " onPageStarted --> url: " + url);
                // Before each page's scripts run, defines the global JavaScript variable c_s_t
                // holding the current user's token, or an empty string when nobody is logged in or
                // Constants.isTokenUrl rejects the URL.
                view.loadUrl("javascript:var c_s_t='" + (application.getCurrentUser() == null || !Constants.isTokenUrl(url) ? "":application.getCurrentUser().getToken()) + "'");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("PublicWebActivity", " shouldOverrideUrlLoading --> url: " + url);
                // js-call://action=close
                // js-call://action=back
                // js-call://action=smsto&phone=<number>&info=<text>;
                // js-call://action=callto&phone=<number>;
                boolean canOverride = false;
                if(url.startsWith("js-call")){
                    if(url.length()>"js-call://".length()){
                        String [] actions = url.substring("js-call://".length(), url.length()).split("&");
                        String [] actionDetail = actions[0].split("=");
                        if(actionDetail.length < 2){
                            return false;
                        }
                        Log.d("DetailActivity", " shouldOverrideUrlLoading --> actionDetail: " + actionDetail[1]);
                        // Back steps through the WebView history and makes the view visible again,
                        // because onReceivedError hides it on load errors.
                        if(actionDetail[1].equals("back")){
                            if(wv_public_web.canGoBack()){
                                wv_public_web.goBack();
                                if(wv_public_web.getVisibility() != View.VISIBLE){
                                    wv_public_web.setVisibility(View.VISIBLE);
                                }
                            }
                        }else if(actionDetail[1].equals("close")){
                            finish();
                        }else if(actionDetail[1].equals("smsto")){
                            // The phone number must be the second pair, keyed "phone". For
                            // example, "phone=123" becomes "smsto:123", which opens the SMS
                            // composer through ACTION_SENDTO.
                            String [] actionDetailsmsto = actions.length > 1 ? actions[1].split("=") : new String[0];
                            if(actionDetailsmsto.length > 1 && actionDetailsmsto[0].equals("phone")){
                                Uri smsToUri = Uri.parse("smsto:"+actionDetailsmsto[1]);
                                Intent intent = new Intent( Intent.ACTION_SENDTO, smsToUri );
                                startActivity( intent );
                            }
                        }else if(actionDetail[1].equals("callto")){
                            String [] actionDetailcallto = actions.length > 1 ? actions[1].split("=") : new String[0];
                            if(actionDetailcallto.length > 1 && actionDetailcallto[0].equals("phone")){
                                // ACTION_DIAL only opens the dialer with the number filled in; the
                                // user still has to place the call.
                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                intent.setData(Uri.parse("tel:"+actionDetailcallto[1]));
                                startActivity(intent);
                            }
                        }
                    }
                }else if(url.startsWith("js-native")){
                        if(url.length() > "js-native://".length()){
                            String localPluginId = url.substring("js-native://".length(), url.length());
                            String localIndexPath = Constants.JS_UNZIP_PATH + localPluginId + "/index.html";
                            if(Util.isPathFileExists(localIndexPath)){
                                Intent intent = new Intent(PublicWebActivity.this, PluginDetailsActivity.class);
                                intent.putExtra("pluginId", localPluginId);
                                startActivity(intent);
                                canOverride = true;
                            }else{
                                // When the package is missing, an error toast is shown and
                                // canOverride stays false.
                                showToastMsg("插件包异常或不存在", getResources().getColor(R.color.color_toast_text));
                            }
                        }
                }else if(url.startsWith("js-jump")){
                    // js-jump://host.example   ===> http://host.example
                    if(url.length() > "js-jump://".length()){
                        String target = url.substring("js-jump://".length(), url.length()).replace("http//","http://").replace("https//","https://");
                        if(!target.contains("http://") && !target.contains("https://")){
                            target = "http://" + target;
                        }
                        Log.d("PublicWebActivity", " shouldOverrideUrlLoading --> target: " + url);
                        Intent intent = new Intent(PublicWebActivity.this, PublicWebActivity.class);
                        intent.putExtra("html", target);
                        startActivity(intent);
                        canOverride = true;
                    }
                }else if(url.startsWith("js-set")){
                    if(url.length() > "js-set://".length()){
                        // Rebuilds the token variable for the page currently shown
                        // (view.getUrl()), not for the js-set URL itself.
                        String token = application.getCurrentUser() == null || !Constants.isTokenUrl(view.getUrl()) ? "":application.getCurrentUser().getToken();
                        view.loadUrl("javascript:var c_s_t='" + token + "'");
                        canOverride = true;
                    }
                }else{
                    // any other url is loaded, with the token appended for local and portal pages
                    String token_str = "";
                    if(url.contains("?")){
                        token_str = application.getCurrentUser() == null || !Constants.isTokenUrl(url) ? "":"&c_s_t=" + application.getCurrentUser().getToken();
                    }else{
                        token_str = application.getCurrentUser() == null || !Constants.isTokenUrl(url) ? "":"?c_s_t=" + application.getCurrentUser().getToken();
                    }
                    Log.d("PublicWebActivity", " shouldOverrideUrlLoading --> mUrl request: " + url);
                    // The URL is reloaded in this same view and true is returned, so the WebView
                    // does not also load the bare URL.
                    view.loadUrl(url + token_str);
                    canOverride = true;
                }
                return canOverride;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default WebViewClient handling cancels the load, so pages with certificate
                // errors are not shown.
                super.onReceivedSslError(view, handler, error);
                Log.d("PublicWebActivity", " onReceivedSslError");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.d("XXXXXXXXXXXXXXXXXXXXXXXXXXXXX errorCode: ", "" + errorCode);
                // The whole view is hidden on a load error; back navigation through the key or
                // js-call makes it visible again.
                wv_public_web.setVisibility(View.INVISIBLE);
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (wv_public_web.canGoBack()) {
                    wv_public_web.goBack();
                    if(wv_public_web.getVisibility() != View.VISIBLE){
                        wv_public_web.setVisibility(View.VISIBLE);
                    }
                    return true;
                }else{
                    return super.onKeyDown(keyCode, event);
                }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Scans only getDeclaredMethods of the exact class given, not its superclasses, so a method
     * that is merely inherited makes this return false and the two file-URL settings are then left
     * unchanged.
     */
    public boolean hasMethod(Class clazz, String methodName) {
        for (Method method : clazz.getDeclaredMethods()) {
            if (methodName.equals(method.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_version_notice:
                if(btn_version_notice.getText().equals(getResources().getString(R.string.plugin_uninstall_now))){
                    //delete plugin folder
                    List<Plugin> plugins = sqliteHelper.getPluginById(pluginId);
                    // The archive and the unpacked folder are deleted only when the database holds
                    // exactly one record for this id; with more records the files are kept and
                    // only this user's record is removed.
                    if(plugins.size() == 1){
                        Util.deleteFile(new File(Constants.JS_DOWNLOAD_PATH + pluginId + ".zip"));
                        Util.deleteFile(new File(Constants.JS_UNZIP_PATH + pluginId));
                    }

                    // Guests are stored under the user id "guestID".
                    String userId = application.getCurrentUser() == null ? "guestID":application.getCurrentUser().getUserId();
                    sqliteHelper.deletePluginByIdAndUserId(pluginId, userId);
                    // The refresh handlers are static and null while their screens do not exist,
                    // hence the checks; each gets message what 0.
                    if(HomeFragmentStyle_H.refreshHandler!=null){
                        Message msgRefresh = HomeFragmentStyle_H.refreshHandler.obtainMessage();
                        msgRefresh.what = 0;
                        msgRefresh.sendToTarget();
                    }
                    if(MasterStyle_V_Activity.refreshHandler != null){
                        Message msgRefreshV = MasterStyle_V_Activity.refreshHandler.obtainMessage();
                        msgRefreshV.what = 0;
                        msgRefreshV.sendToTarget();
                    }
                    finish();
                }else{
                    // Swapping the button for the progress panel keeps a second download from
                    // being started while one runs.
                    rl_download.setVisibility(View.VISIBLE);
                    btn_version_notice.setVisibility(View.GONE);
                    // Removes any earlier archive before the new download.
                    Util.deleteFile(new File(Constants.JS_DOWNLOAD_PATH + pluginId + ".zip"));
                    xUtilsHttp.download(new RequestCallBack<File>() {
                        @Override
                        public void onSuccess(ResponseInfo<File> response) {
                            Message msg = uiHandler.obtainMessage();
                            msg.what = 1;
                            msg.sendToTarget();
                        }
                        @Override
                        public void onFailure(HttpException exception, String message) {
                            //The download task failed for some reason
                            Message msg = uiHandler.obtainMessage();
                            msg.what = 2;
                            msg.sendToTarget();
                        }
                        @Override
                        public void onLoading(long total, long current, boolean isUploading) {
                            super.onLoading(total, current, isUploading);
                            // Worked example: total 2000 and current 500 give 25; a total of 0 or
                            // less gives 0, which avoids dividing by zero.
                            int data = total > 0 ? (int) (100.0 * current / total) : 0;
                            // 100% is not posted here; completion is reported by onSuccess as
                            // message what 1.
                            if(data != 100){
                                Message msg = uiHandler.obtainMessage();
                                msg.what = 0;
                                msg.arg1 = data;
                                msg.sendToTarget();
                            }
                        }
                    }, Constants.JS_DOWNLOAD_PATH + "plugin.zip", "", "u/download?id=" + pluginId);
                }
                break;
            case R.id.tv_title:
                finish();
                break;
        }
    }

    /**
     * Created during activity construction on the main thread, so the download callbacks' messages
     * run on the UI thread. what 0 updates progress, 1 finishes the install and 2 restores the
     * button after a failure.
     */
    private Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0: // update progress bar
                    pb_app_download.setProgress(msg.arg1);
                    tv_download_progress.setText(getResources().getString(R.string.app_downloading) + msg.arg1 + "%");
                    break;
                case 1: // unzip then show toast
                    // Removes the previously unpacked folder so the new archive unpacks into an
                    // empty location.
                    Util.deleteFile(new File(Constants.JS_UNZIP_PATH + pluginId));
                    //save data to local db
                    SqliteHelper sqliteHelper = new SqliteHelper(PublicWebActivity.this);

                    // Looks for a record under the current user, then under "admin", and inserts
                    // newestPlugin only when neither exists.
                    Plugin plugin_db = sqliteHelper.getPluginByIdAndUserIdAndRole(newestPlugin.getPluginId(), customUserId, customUserRole);
                    if(plugin_db == null){
                        plugin_db = sqliteHelper.getPluginByIdAndUserIdAndRole(newestPlugin.getPluginId(), "admin", customUserRole);
                    }
                    if(plugin_db==null){
                        sqliteHelper.insertPluginUnique(newestPlugin);
                    }
                    try {
                        Util.createFolder(Constants.JS_UNZIP_PATH);
                        ZIP.UnZipFolder(Constants.JS_DOWNLOAD_PATH + pluginId + ".zip", Constants.JS_UNZIP_PATH);
                        // record the new version only once it is unpacked
                        sqliteHelper.updateAllPluginsVersion(newestPlugin);
                        Log.d("AppUpdateActivity", "filePath:  " + Constants.JS_DOWNLOAD_PATH + pluginId + ".zip");
                    } catch (Exception e) {
                        e.printStackTrace();
                        // unzip failed: say so and show the update button again
                        showToastMsg(getResources().getString(R.string.app_update_failure), getResources().getColor(R.color.color_toast_text));
                        // Message what 2 restores the button and resets the progress; break skips
                        // the refresh messages and the success toast.
                        uiHandler.sendEmptyMessage(2);
                        break;
                    }
                    if(HomeFragmentStyle_H.refreshHandler!= null){
                        Message msgRefresh = HomeFragmentStyle_H.refreshHandler.obtainMessage();
                        msgRefresh.what = 0;
                        msgRefresh.sendToTarget();
                    }

                    if(MasterStyle_V_Activity.refreshHandler != null){
                        Message msgRefreshV = MasterStyle_V_Activity.refreshHandler.obtainMessage();
                        msgRefreshV.what = 0;
                        msgRefreshV.sendToTarget();
                    }
                    showToastMsg(getResources().getString(R.string.plugin_update_success), getResources().getColor(R.color.color_toast_text));

                    // After one second the banner is hidden and the page reloads, so the freshly
                    // unpacked files are shown.
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rl_version_notice.setVisibility(View.GONE);
                            wv_public_web.reload();
                        }
                    },1000);
                    break;
                case 2: // failed, show tips and show update button
                    rl_download.setVisibility(View.GONE);
                    btn_version_notice.setVisibility(View.VISIBLE);
                    // Posts what 0 with arg1 0 so the next download starts from 0%.
                    Message msg_progressbar = uiHandler.obtainMessage();
                    msg_progressbar.what = 0;
                    msg_progressbar.arg1 = 0;
                    msg_progressbar.sendToTarget();
                    break;
            }
        }
    };

    /**
     * Posts the plugin id and the user's token, or an empty token for guests, to "u/plugin". The
     * reply is either exactly {"delete":1} or a JSON object describing the newest plugin.
     */
    private void checkPluginVersion(String pluginId){
        RequestParams params = new RequestParams();
        params.addBodyParameter("id", pluginId);
        params.addBodyParameter("c_s_t", application.getCurrentUser() == null ? "":application.getCurrentUser().getToken());
        xUtilsHttp.post("u/plugin", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> stringResponseInfo) {
                Log.d("*************** stringResponseInfo: ", stringResponseInfo.result);
                // Exact string comparison: any other spacing or extra field sends the reply down
                // the JSON path instead.
                if(stringResponseInfo.result.equals("{\"delete\":1}")){
                    // deleted
                    rl_version_notice.setVisibility(View.VISIBLE);
                    tv_version_notice.setText(getResources().getString(R.string.plugin_not_fund));
                    btn_version_notice.setText(getResources().getString(R.string.plugin_uninstall_now));
                }else{
                    try {
                        JSONObject obj = new JSONObject(stringResponseInfo.result);
                        newestPlugin = new Plugin();
                        newestPlugin.setColor(obj.getString("color"));
                        newestPlugin.setIcon(obj.getString("icon"));
                        newestPlugin.setPluginId(obj.getString("id"));
                        newestPlugin.setTitle(obj.getString("title"));
                        newestPlugin.setIntro(obj.getString("intro"));
                        newestPlugin.setVersion(obj.getString("version"));
                        newestPlugin.setData(obj.getString("data"));
                        newestPlugin.setType(obj.getString("type"));
                        newestPlugin.setRefresh(obj.getString("refresh"));
                        newestPlugin.setIsPrivate(obj.getString("private"));
                        newestPlugin.setSize(obj.getString("size"));
                        newestPlugin.setProgress(-1);
                        // "role" is optional; a missing key falls back to an empty role.
                        try {
                            newestPlugin.setRole(obj.getString("role"));
                        }catch (Exception ex){
                            newestPlugin.setRole("");
                        }
                        // A record owned by the current user marks the plugin as non-native ("0")
                        // under that user id. Otherwise an "admin" record marks it native ("1")
                        // under "admin". With neither record, neither field is set.
                        Plugin plugin_db = sqliteHelper.getPluginByIdAndUserId(pluginId, customUserId);
                        if(plugin_db == null){
                            plugin_db = sqliteHelper.getPluginByIdAndUserId(pluginId, "admin");
                            if(plugin_db != null){
                                newestPlugin.setIsNativePlugin("1");
                                newestPlugin.setUserId("admin");
                            }
                        }else{
                            newestPlugin.setIsNativePlugin("0");
                            newestPlugin.setUserId(customUserId);
                        }
                        // Any difference between the version strings shows the banner, not only a
                        // higher version. For example, "1.2" against "1.10" counts as different. A
                        // missing local record also shows it.
                        if(plugin_db == null || !plugin_db.getVersion().equals(newestPlugin.getVersion())){
                            rl_version_notice.setVisibility(View.VISIBLE);
                            tv_version_notice.setText(getResources().getString(R.string.plugin_have_new_version));
                            btn_version_notice.setText(getResources().getString(R.string.plugin_update_now));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(HttpException e, String s) {
                // A failed request shows a toast with empty text.
                showToastMsg("", getResources().getColor(R.color.color_toast_text));
            }
        });
    }


}
