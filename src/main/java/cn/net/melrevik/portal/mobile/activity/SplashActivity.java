/*
 * Runs at launch to prepare the bundled plugins and the login state before the home screen opens.
 * onCreate starts the push SDK. initGlobalDataSet then runs synchronously: it loads the saved
 * user, parses the default plugin list from properties and syncs it into the local database,
 * wiping the plugin records when the app's version code differs from the one saved in
 * SharedPreferences. judgePluginStatus next reconciles the plugin download and unzip folders with
 * those records on a background thread. Only when that finishes does judgeLastLoginToken check the
 * saved token with the server, and each of its paths ends in canGoToMasterPage.
 */
package cn.net.melrevik.portal.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.entity.Plugin;
import cn.net.melrevik.portal.mobile.entity.User;
import cn.net.melrevik.portal.mobile.parser.PluginListParser;
import cn.net.melrevik.portal.mobile.parser.UserInformationParser;
import cn.net.melrevik.portal.mobile.util.PropertiesUtil;
import cn.net.melrevik.portal.mobile.util.SharedPreferencesUtil;
import cn.net.melrevik.portal.mobile.util.Util;
import cn.net.melrevik.portal.mobile.util.ZIP;

import com.igexin.sdk.PushManager;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class SplashActivity extends BaseActivity {

    private Handler mHandler;
    /**
     * Delay in milliseconds before the home screen is started.
     */
    private final int SPLASH_DISPLAY_LENGTH = 10;
    private Intent intent;
    private List<Plugin> plugins;
    private ProgressBar pb_loading;
    /**
     * Set by initGlobalDataSet on a version change and read by the background task, which starts
     * only after it is written.
     */
    private boolean isReset = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        //getui
        Log.d("GetuiSdkDemo", "initializing sdk...");
        PushManager.getInstance().initialize(getApplicationContext());
        findViews();
        // The order matters: defaults must be inserted and isReset decided before
        // judgePluginStatus reads the plugin table.
        initGlobalDataSet();
        judgePluginStatus();
    }

    private void findViews() {
        pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
        pb_loading.setVisibility(View.GONE);
    }


    /**
     * 初始化插件对照集合
     */
    private void initGlobalDataSet() {
        // The user is restored from the database into the application so that judgeLastLoginToken
        // can decide whether to verify a token.
        this.application.setUser(this.sqliteHelper.getUser());

        //解析配置文件
        String native_plugin = PropertiesUtil.getPropertiesValue(this, "nativePlugin");
        Log.d("SplashActivity", native_plugin);
        // The defaults are parsed for user "admin", the same id used in the database lookup below.
        plugins = PluginListParser.parser(native_plugin, true, "admin", this.application);
        Log.d("SplashActivity plugins.size(): ", String.valueOf(plugins.size()));
        //2，获取老版本版本号
        if (getVersion(application).equals(-1) || !getSystemVersion().equals(getVersion(application))) {
            Log.e("SplashActivity", "removePlugin");
            int version = getSystemVersion();
            // After a reset every default below is reinserted, and storing the new version stops
            // the next launch from resetting again.
            this.sqliteHelper.deleteAllPlugins();
            isReset = true;
            updateVersion(SplashActivity.this, version);
        }
        for (int i = 0; i < plugins.size(); i++) {
            Plugin plugin = plugins.get(i);
            // A default is inserted when the data was just reset or no row matches its id, "admin"
            // and its role.
            if (isReset || this.sqliteHelper.getPluginByIdAndUserIdAndRole(plugin.getPluginId(), "admin", plugin.getRole()) == null) {
                //3，如果本地数据库没有默认插件信息，则将默认插件信息插入到本地数据库
                this.sqliteHelper.insertPlugin(plugin);
                Log.d("SplashActivity", "insertPlugin");
            } else {
                // An existing row is passed to updateAllPluginsVersion only when both file checks
                // fail for its id.
                if (!Util.isFileExists(plugin.getPluginId()) && !Util.isUnzipFileExists(plugin.getPluginId())) {
                    this.sqliteHelper.updateAllPluginsVersion(plugin);
                }
            }
        }
    }

    /**
     * 判断插件状态
     */
    private void judgePluginStatus() {
        pb_loading.setVisibility(View.VISIBLE);
        new AsyncTask<Context, Integer, String>() {

            @Override
            protected void onPostExecute(String result) {
                // onPostExecute runs on the UI thread, so the token check starts only after the
                // file work has finished.
                pb_loading.setVisibility(View.GONE);
                judgeLastLoginToken();
            }

            @Override
            protected void onProgressUpdate(Integer... progresses) {
                Log.d("SplashActivity", "解压进度：" + progresses);
            }

            @Override
            protected String doInBackground(Context... contexts) {
//                1,从数据库获取所有已安装插件列表（前提是默认插件已经下载）
                List<Plugin> plugins = sqliteHelper.getAllPlugins();
                //2，当是全新安装/或者数据库更新时，
                if (isReset) {
                    // On a reset the two folders are removed only when both exist.
                    if (Util.isPathFileExists(Constants.JS_UNZIP_PATH) && Util.isPathFileExists(Constants.JS_DOWNLOAD_PATH)) {
                        Util.deleteFile(new File(Constants.JS_UNZIP_PATH));
                        Util.deleteFile(new File(Constants.JS_DOWNLOAD_PATH));
                    }
                }
                //2,3，判断解压目录和压缩文件是否存在，不存在->解压/复制/再解压
                if (plugins.size() == 0) {
                    Util.deleteFile(new File(Constants.JS_UNZIP_PATH));
                    Util.deleteFile(new File(Constants.JS_DOWNLOAD_PATH));
                } else {
                    for (int i = 0; i < plugins.size(); i++) {
                        Plugin plugin = plugins.get(i);
                        // Only plugins that lack an unzipped folder are processed.
                        if (!Util.isPathFileExists(Constants.JS_UNZIP_PATH + plugin.getPluginId())) {
                            String zipFilePath = Constants.JS_DOWNLOAD_PATH + plugin.getPluginId() + ".zip";
                            // Example: a non-native plugin with no zip loses its record. A native
                            // one with no zip is first copied from assets and then unzipped. Any
                            // plugin whose zip exists is simply unzipped.
                            if (!Util.isPathFileExists(zipFilePath) && !plugin.getIsNativePlugin().equals("1")) {
                                sqliteHelper.deletePluginById(plugin.getPluginId());
                            } else {
                                if (!Util.isPathFileExists(zipFilePath) && plugin.getIsNativePlugin().equals("1")) {
                                    //assets复制到下载目录
                                    try {
                                        Log.d("SplashActivity copy: ", "!!!!!!!!!!!!!!!!!!!!!!");
                                        Util.copy(contexts[0], plugin.getPluginId() + ".zip", Constants.JS_DOWNLOAD_PATH);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                try {
                                    ZIP.UnZipFolder(zipFilePath, Constants.JS_UNZIP_PATH);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    //解压失败（压缩包缺失或损坏）则同缺失压缩包一样删除记录
                                    sqliteHelper.deletePluginById(plugin.getPluginId());
                                }
                            }
                        }
                    }
                }

                //3，遍历所有存在压缩文件的压缩目录，与数据库记录中的plugin的plugin.getPluginId()比较，不存在则删除此文件夹
                List<String> folderNames = Util.getDirectoryFileNameList(Constants.JS_UNZIP_PATH);
                for (int i = 0; i < folderNames.size(); i++) {
                    String folderName = folderNames.get(i);
                    // Each unzipped folder name is treated as a plugin id; a folder with no
                    // matching record is deleted together with its zip.
                    List<Plugin> datas = sqliteHelper.getPluginById(folderName);
                    if (datas.size() == 0) {
                        Util.deleteFile(new File(Constants.JS_UNZIP_PATH + folderName));
                        Util.deleteFile(new File(Constants.JS_DOWNLOAD_PATH + folderName + ".zip"));
                    }
                }
                // The result is not used; onPostExecute ignores it.
                return null;
            }
        }.execute(this);
    }


    /**
     * 获取已保存的版本号
     *
     * @param context
     */
    public Integer getVersion(Context context) {
        // The key "isFirstIn" holds the last seen version code; -1 means nothing is saved, which
        // initGlobalDataSet treats as a first run.
        SharedPreferences pref = context.getSharedPreferences("ksmh", -1);
        int savedVersion = pref.getInt("isFirstIn", -1);
        Log.e("SplashActivity Version", "======================================================>>" + savedVersion);
        return savedVersion;
    }

    /**
     * 保存最新版本号
     *
     * @param context
     * @param newVersion
     */
    private void updateVersion(Context context, int newVersion) {
        SharedPreferences pref = context.getSharedPreferences("ksmh", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("isFirstIn", newVersion);
        // commit writes synchronously, so the new version is stored before plugin syncing
        // continues.
        editor.commit();
    }

    /**
     * 获取系统版本号
     *
     * @return
     */
    public Integer getSystemVersion() {
        // Stays 0 if the package lookup throws, and that value is then compared with the saved
        // one.
        int versionCode = 0;
        try {
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(),
                    0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * 判断上次登录的token是否过期
     */
    private void judgeLastLoginToken() {
        //1，读取本地用户
        if (this.application.getCurrentUser() == null) {
            //jump
            canGoToMasterPage();
        } else {
            //2,已经登录过则进入判断逻辑，
            //3，单登逻辑，判断本地登录凭证是否跟最新凭证一样，成功进入首页，失败需要重新登录
            pb_loading.setVisibility(View.VISIBLE);
            RequestParams params = new RequestParams();
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // The login request carries the device IMEI with the saved account and token.
            params.addBodyParameter("imei", telephonyManager.getDeviceId());
            params.addBodyParameter("username", this.application.getCurrentUser().getAccount());
            params.addBodyParameter("c_s_t", this.application.getCurrentUser().getToken());
            this.xUtilsHttp.post("login", params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> stringResponseInfo) {
                    Log.d("SplashActivity", stringResponseInfo.result);
                    User user = UserInformationParser.parser(stringResponseInfo.result);
                    // A null parse result is taken as a rejected credential: the user is removed
                    // from memory and from the database.
                    if (user == null) {
                        application.setUser(null);
                        sqliteHelper.deleteUser();
                    } else {
                        //带登录信息的user,更新本地数据库的user和更新全局变量
                        user.setAccount(application.getCurrentUser().getAccount());
                        user.setPassword(application.getCurrentUser().getPassword());
                        application.setUser(user);
                        sqliteHelper.deleteUser();
                        sqliteHelper.insertUser(user);
                    }
                    //jump
                    canGoToMasterPage();
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    //jump
                    canGoToMasterPage();
                    // canGoToMasterPage only posts a delayed runnable, so the user is cleared here
                    // before the home screen starts.
                    application.setUser(null);
                    sqliteHelper.deleteUser();
                }
            });
        }
    }

    /**
     * 可以进入首页
     */
    private void canGoToMasterPage() {
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Values 0 and 1 open the horizontal home layout and 2 opens the vertical one.
                int themeValue = SharedPreferencesUtil.getHomeStyle(SplashActivity.this);
                switch (themeValue) {
                    case 0:
                    case 1:
                        intent = new Intent(SplashActivity.this, MasterStyle_H_Activity.class);
                        break;
                    case 2:
                        intent = new Intent(SplashActivity.this, MasterStyle_V_Activity.class);
                        break;
                }
                startActivity(intent);
                // Finishing the splash keeps Back from returning to it.
                SplashActivity.this.finish();
            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The back key is swallowed, so the splash cannot be left while setup runs.
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
