/*
 * Login screen. It pre-fills the last saved account, shows that user's avatar, and on a tap of the
 * bottom bar checks the input and posts the username, password and device IMEI to "login". A
 * parsed user is stored in the application, in SQLite (replacing the previous row) and in shared
 * preferences. A "user_or_system_operation_response" broadcast with value 1 then tells other
 * screens, and the activity closes after half a second. Every failure re-enables the bar and shows
 * a toast. A resize listener scrolls the form through a handler message when the layout shrinks.
 */
package cn.net.melrevik.portal.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.entity.User;
import cn.net.melrevik.portal.mobile.parser.UserInformationParser;
import cn.net.melrevik.portal.mobile.util.SharedPreferencesUtil;
import cn.net.melrevik.portal.mobile.util.Util;
import cn.net.melrevik.portal.mobile.widget.ResizeLayout;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class LoginActivity extends BaseActivity
        implements View.OnClickListener {

    private ScrollView sv_login;
    private ResizeLayout resizeLayout;
    private ImageView iv_avatar;
    private TextView tv_login;
    private RelativeLayout rl_bottom;
    private ProgressBar pb_loading;

    private EditText et_account;
    private EditText et_password;

    private ImageLoader imageLoader;
    /**
     * Both an empty URI and a failed load show the default user icon, and results are cached in
     * memory and on disk.
     */
    private DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // 获得各个组件
        findViews();
        // 对各个数据对象进行初始赋值
        initDataSet();

    }

    private void findViews() {

        sv_login = (ScrollView) findViewById(R.id.sv_login);
        resizeLayout = (ResizeLayout) findViewById(R.id.resizeLayout);
        tv_login = (TextView) findViewById(R.id.tv_login);
        et_account = (EditText) findViewById(R.id.et_account);
        et_password = (EditText) findViewById(R.id.et_password);
        iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
        pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
        rl_bottom = (RelativeLayout) findViewById(R.id.rl_bottom);

        // A smaller new height means the layout shrank, for example when the soft keyboard opens.
        // The scroll is sent as a message so that it runs from the handler after this callback
        // returns.
        resizeLayout.setOnResizeListener(new ResizeLayout.OnResizeListener() {
            @Override
            public void onResize(int w, int h, int oldWidth, int oldHeight) {
                if (h < oldHeight) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = TYPE_RESIZE;
                    msg.sendToTarget();
                }
            }
        });
        // Returning true consumes every touch, so the user cannot drag the scroll view. Only
        // ACTION_UP is passed on, as a click.
        sv_login.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        v.performClick();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        rl_bottom.setOnClickListener(this);
        // Hidden until a login request starts.
        pb_loading.setVisibility(View.GONE);
    }

    private void initDataSet() {

        imageLoader = ImageLoader.getInstance();

        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.iconfont_ff_user)
                .showImageOnFail(R.drawable.iconfont_ff_user)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Only the account is restored; the password field always starts empty.
        et_account.setText(SharedPreferencesUtil.getUserAccount(this));
        et_password.setText("");

        setUserAvatar();

    }

    private void setUserAvatar() {
        String userId = SharedPreferencesUtil.getUserId(this);
        // For example, userId "42" gives the portal base followed by
        // "u/userhead?userid=42&type=0".
        String avatar = Constants.getPortalWeb() + "u/userhead?userid=" + userId + "&type=0";

        imageLoader.displayImage(avatar, iv_avatar, options);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_bottom:
                if (checkNetWork()) {
                    // The bar is disabled before the request to stop repeat submissions. Every
                    // failure path in userLogin turns it back on.
                    rl_bottom.setEnabled(false);
                    userLogin();
                } else {
                    showToastMsg(getResources().getString(R.string.please_check_network),
                            getResources().getColor(R.color.color_toast_text));
                }
                break;
        }
    }

    private final int TYPE_RESIZE = 3;
    /**
     * Field initializers run at construction, before onCreate, so the resize listener already has
     * this handler. It scrolls the form to a y offset equal to the device width.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TYPE_RESIZE:
                    sv_login.scrollTo(0, Util.getDeviceWidth(LoginActivity.this));
                    break;
            }
        }
    };

    private void userLogin() {

        final String account = et_account.getText().toString();
        final String password = et_password.getText().toString();

        // 用户必须输入用户名和密码
        if (account.equals("")) {
            showToastMsg(getResources().getString(R.string.account_not_null),
                    getResources().getColor(R.color.color_toast_text));
            rl_bottom.setEnabled(true);
            return;
        }
        if (password.equals("")) {
            showToastMsg(getResources().getString(R.string.password_not_null),
                    getResources().getColor(R.color.color_toast_text));
            rl_bottom.setEnabled(true);
            return;
        }

        RequestParams params = new RequestParams();
        params.addBodyParameter("username", account);
        params.addBodyParameter("password", password);
        // getDeviceId needs the phone-state permission, and its value is sent as the "imei" body
        // parameter.
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);//获取IMEI号
        String imei = telephonyManager.getDeviceId();
        params.addBodyParameter("imei", imei);

        pb_loading.setVisibility(View.VISIBLE);
        xUtilsHttp.post("login", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> stringResponseInfo) {
                // A null user means the response did not yield a logged-in user, so the failure
                // path is taken.
                User user = UserInformationParser.parser(stringResponseInfo.result);

                if (user == null) {
                    rl_bottom.setEnabled(true);
                    pb_loading.setVisibility(View.GONE);
                    showToastMsg(getResources().getString(R.string.login_failure),
                            getResources().getColor(R.color.color_toast_text));
                } else {

                    // The account and password come from the form.
                    user.setAccount(account);
                    user.setPassword(password);

                    application.setUser(user);
                    // Deleting before inserting leaves the database with a single stored user.
                    sqliteHelper.deleteUser();
                    sqliteHelper.insertUser(user);

                    // The user id is saved before setUserAvatar runs, so the avatar URL is built
                    // from the new user's id.
                    SharedPreferencesUtil.setUserId(LoginActivity.this, user.getUserId());
                    SharedPreferencesUtil.setUserAccount(LoginActivity.this, account);

                    Intent intent = new Intent("user_or_system_operation_response");
                    intent.putExtra("user_or_system_operation_response", 1);
                    sendBroadcast(intent);

                    setUserAvatar();

                    pb_loading.setVisibility(View.GONE);

                    try {
                        // Pauses 500 ms before closing the screen.
                        Thread.sleep(500);
                        finish();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // Appending "" turns a null message into the text "null" before it is logged.
                Log.d("LoginActivity", s + "");
                rl_bottom.setEnabled(true);
                pb_loading.setVisibility(View.GONE);
                showToastMsg(getResources().getString(R.string.login_failure),
                        getResources().getColor(R.color.color_toast_text));
            }
        });
    }
}
