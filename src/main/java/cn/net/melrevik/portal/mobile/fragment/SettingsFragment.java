/*
 * Shows the settings tab: a header with the user's name and avatar, and a six-cell grid that opens
 * app management, personal settings, the version check, cache clearing, the about page and the
 * help page. onActivityCreated finds the views, builds the grid and the logout dialog, then
 * registers a broadcast receiver and the logout listener. Confirming logout clears the stored user
 * and sends the same broadcast with code 0. The receiver handles that broadcast by refreshing the
 * header.
 */
package cn.net.melrevik.portal.mobile.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.melrevik.portal.mobile.activity.AppManageActivity;
import cn.net.melrevik.portal.mobile.activity.LoginActivity;
import cn.net.melrevik.portal.mobile.activity.PerSettingActivity;
import cn.net.melrevik.portal.mobile.activity.PublicWebActivity;
import cn.net.melrevik.portal.mobile.adapter.SettingGridAdapter;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.AppBroadcastReceiverHandler;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.entity.SettingGridItem;
import cn.net.melrevik.portal.mobile.util.Util;
import cn.net.melrevik.portal.mobile.view.AppUpdateDialog;
import cn.net.melrevik.portal.mobile.view.LogoutDialog;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SettingsFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, AppUpdateDialog.AppUpdateListener {

    private AppBroadcastReceiverHandler appBroadcastReceiverHandler;
    /**
     * Shared by onClick and onItemClick, which each overwrite it before starting an activity.
     */
    private Intent intent;

    private View view;
    private Context context;

    private GridView gv_settings;
    private TextView tv_username;
    private ImageView iv_user_avatar;

    private List<SettingGridItem> dataList;
    private SettingGridAdapter gvAdapter;

    private LogoutDialog logoutDialog;

    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    /**
     * textId and picId are parallel arrays of equal length; the position of each entry is the grid
     * position that onItemClick's switch handles (0 app manage through 5 help).
     */
    private int[] textId={R.string.app_manage, R.string.per_setting, R.string.ver_update, R.string.clear_cache,
            R.string.about_us, R.string.help_explain};
    private int[] picId={R.drawable.iconfont_app_manage, R.drawable.iconfont_per_setting, R.drawable.iconfont_ver_update, R.drawable.iconfont_clear_cache,
            R.drawable.iconfont_about_us, R.drawable.iconfont_help_explain};

    private AppUpdateDialog appUpdateDialog;
    
    /**
     * Stores the tab index in the arguments Bundle so it survives the fragment being recreated.
     */
    public static SettingsFragment newInstance(int index) {
        SettingsFragment f = new SettingsFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);

        return f;
    }

    public int getShownIndex() {
        return getArguments().getInt("index", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = inflater.getContext();
        view = inflater.inflate(R.layout.fragment_settings, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findViews();
        initDataSet();
        // initDataSet must run first, because initHandlerAndReceiverEtc sets a listener on the
        // logoutDialog that initDataSet creates.
        initHandlerAndReceiverEtc();
    }

    private void findViews() {
        gv_settings = (GridView) view.findViewById(R.id.gv_settings);
        tv_username = (TextView) view.findViewById(R.id.tv_username);
        iv_user_avatar = (ImageView) view.findViewById(R.id.iv_user_avatar);
        gv_settings.setOnItemClickListener(this);
        iv_user_avatar.setOnClickListener(this);
    }

    private void initDataSet() {
        imageLoader = ImageLoader.getInstance();
        // The default user icon covers an empty URI or a failed download; memory and disk caching
        // are both on, and clear-cache (position 3) empties both.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.iconfont_ff_user)
                .showImageOnFail(R.drawable.iconfont_ff_user)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        dataList=new ArrayList<>();
        // Iterates over textId.length and indexes picId with the same i, so picId must have at
        // least as many entries.
        for(int i=0;i<textId.length;i++){
            SettingGridItem settingGridItem=new SettingGridItem();
            settingGridItem.setPicId(picId[i]);
            settingGridItem.setName(getResources().getString(textId[i]));
            dataList.add(settingGridItem);
        }
        // Passes the root view's measured width at this point of the lifecycle to the adapter.
        gvAdapter = new SettingGridAdapter(dataList,context,view.getMeasuredWidth());
        gv_settings.setAdapter(gvAdapter);
        // Shows the "visitor" string when no user is logged in.
        tv_username.setText(application.getCurrentUser() == null ? context.getResources().getString(R.string.visitor) : application.getCurrentUser().getUserName());
        setUserAvatar();
        logoutDialog = new LogoutDialog(context);
    }

    @Override
    public void onAttach(Activity curr_activity) {
        super.onAttach(curr_activity);
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Relies on initHandlerAndReceiverEtc having created the handler in onActivityCreated.
        appBroadcastReceiverHandler.unregisterBroadcastReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_user_avatar:
                // A visitor tapping the avatar goes to login; a logged-in user gets the logout
                // confirmation, whose listener is set in initHandlerAndReceiverEtc.
                if(application.getCurrentUser() == null){
                    intent = new Intent(context, LoginActivity.class);
                    startActivity(intent);
                }else {
                    logoutDialog.showDialog("用户注销", "确定注销此用户吗？");
                }
                break;
        }
    }

    @Override
    public void onUpdateEnsure() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position){
            case 0:
                intent = new Intent(context, AppManageActivity.class);
                startActivity(intent);
                break;
            case 1:
                intent = new Intent(context, PerSettingActivity.class);
                startActivity(intent);
                break;
            case 2:
                // A new dialog is built on each tap. The server reply is parsed as JSON, and
                // verCode (a string) is parsed to an int and compared with the installed
                // versionCode. For example, installed 12 and server "13" shows the dialog with
                // verName and verAppUrl, while "12" shows the "already latest" toast.
                appUpdateDialog = new AppUpdateDialog(context);
                appUpdateDialog.setOnAppUpdateListener(this);
                RequestParams params = new RequestParams();
                params.addBodyParameter("phonetype", "ANDROID");
                xUtilsHttp.post("u/appversion", params, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> stringResponseInfo) {
                        Log.d("UpdateDialog", stringResponseInfo.result);
                        try {
                            JSONObject object = new JSONObject(stringResponseInfo.result);
                            if(object.getString("verCode")!=null){
                                if(compareVersion(getSystemVersionCode(application),Integer.parseInt(object.getString("verCode")))){
                                    appUpdateDialog.showDialogVersion(context.getResources().getString(R.string.available_update),
                                            "发现新版本v" + object.getString("verName") + "，点击更新可立即下载安装最新版本",
                                            object.getString("verAppUrl"));
                                }else{
                                    Toast.makeText(context,"已是最新版本",Toast.LENGTH_SHORT).show();
                                }
                            }else {
                                Toast.makeText(context,"已是最新版本",Toast.LENGTH_SHORT).show();
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                            Toast.makeText(context,"已是最新版本",Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        showToastMsg("已是最新版本！",getResources().getColor(R.color.color_toast_text));
                    }
                });
                break;
            case 3:
                // Clears both image loader caches, then deletes the two app cache paths through
                // Util.deleteFile.
                imageLoader.clearDiskCache();
                imageLoader.clearMemoryCache();
                Util.deleteFile(new File(Constants.CACHE_PATH));
                Util.deleteFile(new File(Constants.CACHE_PHOTO_PATH));
                showToastMsg(getResources().getString(R.string.cache_clear_success), getResources().getColor(R.color.color_toast_text));
                break;
            case 4:
                intent = new Intent(context, PublicWebActivity.class);
                // The about and help pages are the portal web base plus a fixed path, opened in
                // PublicWebActivity.
                intent.putExtra("html", Constants.getPortalWeb() + "about");
                startActivity(intent);
                break;
            case 5:
                intent = new Intent(context, PublicWebActivity.class);
                intent.putExtra("html", Constants.getPortalWeb() + "help");
                startActivity(intent);
                break;
        }
    }

    /**
     * Returns true only when the server version is strictly greater, so equal versions report no
     * update.
     */
    private static boolean compareVersion(int systemVersion,int serverVersion){
        if(serverVersion>systemVersion){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Falls back to 1 when the package info lookup throws.
     */
    public static int getSystemVersionCode(Context context){
        int currentVersion=1;
        try{
            PackageManager manager=context.getPackageManager();
            PackageInfo info=manager.getPackageInfo(context.getPackageName(),0);
            currentVersion=info.versionCode;
        }catch (Exception e){
            e.printStackTrace();
        }
        return currentVersion;
    }

    private void setUserAvatar() {
        // With no user the userid parameter is empty, and the image loader's fail or empty
        // fallback then shows the default icon.
        String url = Constants.getPortalWeb() + "u/userhead?userid="
                + (application.getCurrentUser() == null ? "" : application.getCurrentUser().getUserId()) + "&type=0";
        imageLoader.displayImage(url, iv_user_avatar, options);
    }

    private void initHandlerAndReceiverEtc() {
        //---------------------------------------appBroadcastReceiverHandler--------------------------------------------
        appBroadcastReceiverHandler = new AppBroadcastReceiverHandler(context,new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra counts as 0. Code 1 (login) shows the user's name, or an empty
                // string if the user is still null; code 0 (logout) shows the visitor label. Both
                // reload the avatar URL for the current user.
                switch (intent.getIntExtra("user_or_system_operation_response", 0)){
                    case 1:
                        tv_username.setText(application.getCurrentUser() == null ? "" : application.getCurrentUser().getUserName());
                        setUserAvatar();
                        break;
                    case 0:
                        setUserAvatar();
                        tv_username.setText(context.getResources().getString(R.string.visitor));
                        break;
                }
            }
        });

        //---------------------------------------- dialogs ----------------------------------------------------------
        //注销监听
        logoutDialog.setOnLogoutListener(new LogoutDialog.LogoutListener() {
            @Override
            public void onLogoutEnsure() {
                // Clears the user in memory, in SQLite and the application's manager, then
                // broadcasts code 0 under the action and extra name
                // "user_or_system_operation_response", which this fragment's receiver reads to
                // switch the header to visitor.
                application.setUser(null);
                sqliteHelper.deleteUser();
                application.setManager(null);
                Intent intent = new Intent("user_or_system_operation_response");
                intent.putExtra("user_or_system_operation_response", 0);
                context.sendBroadcast(intent);
            }
        });

    }
}
