/*
 * Base screen for the app. On creation it goes full screen with no title bar, builds the database
 * helper and HTTP client that subclasses use, paints the window background from the saved skin,
 * registers itself with the activity manager and listens for the "change_app_skin" broadcast. A
 * skin change flows from that broadcast's "skin_id" extra through setAppSkin, which reads the
 * skin's image path from SQLite and falls back to a home-style drawable. A restored instance state
 * marks the screen as rebuilt, and the next onResume sends it back to SplashActivity. It also
 * offers one shared toast, a loading dialog and a geolocation prompt.
 */
package cn.net.melrevik.portal.mobile.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.SqliteHelper;
import cn.net.melrevik.portal.mobile.dao.XUtilsHttp;
import cn.net.melrevik.portal.mobile.entity.Skin;
import cn.net.melrevik.portal.mobile.util.MHActivityManager;
import cn.net.melrevik.portal.mobile.util.SharedPreferencesUtil;
import cn.net.melrevik.portal.mobile.util.Util;
import cn.net.melrevik.portal.mobile.view.CustomLoadingDialog;

public class BaseActivity extends FragmentActivity {

    /**
     * Shared singleton; each instance adds itself in onCreate and removes itself in finish.
     */
    protected MHActivityManager mActivityManager = MHActivityManager.getInstance();
    /**
     * Set only by onRestoreInstanceState and cleared only by doWithException.
     */
    private boolean isExceptionOccurred = false;                                                // 是否引发异常
    /**
     * Static, so one toast and its text view serve every activity; both are built on first use
     * with the application context.
     */
    private static Toast toast;                                                             // 弹出提示语句
    private static TextView tv_message;                                                          // 提示内容
    private static Handler mHandler = new Handler();                                             // 提示处理结束
    /**
     * Cancels the shared toast. showToastMsg reposts it 3000 ms ahead on every call, so the toast
     * closes 3 s after the latest message.
     */
    private static Runnable runnable = new Runnable() {
        @Override
        public void run() {
            toast.cancel();
        }
    };

    protected SqliteHelper sqliteHelper;
    protected YLApplication application;
    protected CustomLoadingDialog customLoadingDialog;
    protected XUtilsHttp xUtilsHttp;

    /**
     * 界面被系统回收后恢复时调用，标记为异常状态
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Android calls this only when the activity is recreated from saved state, so the flag
        // records that this instance was rebuilt rather than started fresh.
        super.onRestoreInstanceState(savedInstanceState);
        // 异常了
        isExceptionOccurred = true;
    }

    /**
     * 每次应用进入后台需要处理的内容
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去除标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 隐藏程序的状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Created before setAppSkin runs, because a non-zero skin id is looked up through this
        // helper.
        sqliteHelper = new SqliteHelper(this);
        xUtilsHttp = XUtilsHttp.getInstance(this);

        // 设置应用背景
        setAppSkin(SharedPreferencesUtil.getAppSkin(this));

        mActivityManager.addActivity(this);
        application = (YLApplication) getApplication();

        // 注册广播接收器
        registerBroadcastReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, but it only acts once after a restore because doWithException
        // clears the flag.
        doWithException();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 取消广播接收器。
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void finish() {
        // Removed before finishing, so an explicit finish keeps the manager's list in step.
        mActivityManager.removeActivity(this);
        super.finish();
    }

    private void doWithException() {
        // When the screen was rebuilt, it opens SplashActivity with NEW_TASK and CLEAR_TOP and
        // closes itself. The flag is reset before finish so a later resume does not repeat the
        // redirect.
        if (isExceptionOccurred) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            isExceptionOccurred = false;

            finish();
        }
    }

    /**
     * 提示信息
     */
    public void showToastMsg(String msg, int textColor) {
        // Restarts the auto-cancel timer. For example, calls at 0 s and 2 s keep one toast visible
        // until 5 s.
        mHandler.removeCallbacks(runnable);
        // Once the toast exists, only its text and colour change, so a new message replaces the
        // shown one instead of queueing another toast.
        if (toast != null) {
            tv_message.setText(msg);
        } else {
            // 静态的提示用应用的上下文，不留住界面
            View toast_view = View.inflate(getApplicationContext(), R.layout.item_toast, null);//载入layout
            tv_message = (TextView) toast_view.findViewById(R.id.toast_tv);
            toast = new Toast(getApplicationContext());
            tv_message.setText(msg);
            toast.setView(toast_view);
        }
        mHandler.postDelayed(runnable, 3000);
        tv_message.setTextColor(textColor);
        toast.show();
    }

    /**
     * 网页请求定位时先询问用户，用户同意才授权（不保存）
     */
    protected void askGeolocationPermission(final String origin, final GeolocationPermissions.Callback callback) {
        // One listener serves both buttons. Only BUTTON_POSITIVE grants access, and the final
        // false means the decision is not retained for later requests.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
            }
        };
        new AlertDialog.Builder(this).setMessage(origin + " 请求获取您的位置")
                .setPositiveButton(R.string.ensure, listener)
                .setNegativeButton(R.string.cancel, listener).show();
    }

    protected void showWaiting(String message) {
        // The old dialog is dismissed first so that only one is ever tracked. A null or empty
        // message uses the default loading text.
        dismissWaiting();
        customLoadingDialog = new CustomLoadingDialog(this, TextUtils.isEmpty(message) ? getResources().getString(
                R.string.loading_text_default) : message);
        customLoadingDialog.setCancelable(true);
        customLoadingDialog.show();
    }

    /**
     * Same as showWaiting, but the back key cannot close this dialog.
     */
    protected void showWaitingUnCancelable(String message) {
        dismissWaiting();
        customLoadingDialog = new CustomLoadingDialog(this, TextUtils.isEmpty(message) ? getResources().getString(
                R.string.loading_text_default) : message);
        customLoadingDialog.setCancelable(false);
        customLoadingDialog.show();
    }

    protected void dismissWaiting() {
        // The null check and reset make repeated calls harmless.
        if (customLoadingDialog != null) {
            customLoadingDialog.dismiss();
            customLoadingDialog = null;
        }
    }

    /**
     * 网络是否可以访问
     */
    public boolean checkNetWork() {
        // Any exception from the service lookup counts as no network. The result is true only when
        // an active network exists and reports itself available.
        NetworkInfo networkInfo = null;
        try {
            ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            networkInfo = connectivity.getActiveNetworkInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (networkInfo != null) && networkInfo.isAvailable();
    }

    /**
     * 设置应用背景
     */
    private void setAppSkin(int skinId) {
        // Skin id 0 means no custom image and selects the home-style default.
        if (skinId == 0) {
            setAppSkinDefault();
        } else {
            try {
                // Any exception while looking up the skin row or decoding its file falls back to
                // the default background.
                Skin skin = sqliteHelper.getSkinById(skinId);
                Log.d("", skin.getDirection());
                // The image is decoded with sampling toward the device's width and height, so a
                // large file is not loaded at full size.
                Bitmap bitmap = Util.decodeSampledBitmapFromFile(skin.getDirection(),
                        Util.getDeviceWidth(this), Util.getDeviceHeight(this));
                getWindow().setBackgroundDrawable(new BitmapDrawable(null, bitmap));
            } catch (Exception e) {
                e.printStackTrace();
                setAppSkinDefault();
            }
        }
    }

    private void setAppSkinDefault() {
        int themeValue = SharedPreferencesUtil.getHomeStyle(this);
        // Home styles 0, 1 and 2 map to the three default drawables. Any other value keeps
        // bg_default_1.
        int resId = R.drawable.bg_default_1;
        switch (themeValue) {
            case 0:
                resId = R.drawable.bg_default_1;
                break;
            case 1:
                resId = R.drawable.bg_default_2;
                break;
            case 2:
                resId = R.drawable.bg_default_3;
                break;
        }
        getWindow().setBackgroundDrawableResource(resId);
    }

    /**
     * A broadcast without the "skin_id" extra yields 0, which resets the background to the
     * home-style default.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setAppSkin(intent.getIntExtra("skin_id", 0));
        }
    };

    public void registerBroadcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("change_app_skin");
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

}
