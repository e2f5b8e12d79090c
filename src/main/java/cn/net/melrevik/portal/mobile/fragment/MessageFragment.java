/*
 * Hosts the portal's message page in a WebView with pull-to-refresh and turns special in-page
 * links into native actions. onActivityCreated wires the views, applies WebView settings and loads
 * the message URL, then registers a broadcast receiver that reloads the page. The WebViewClient
 * reads the js-call, js-native, js-jump and js-set schemes, and adds the user's c_s_t token only
 * to URLs on the portal's host and port. isWebLoadError is set when a load fails and cleared by
 * pull-to-refresh, which shows the hidden WebView again.
 */
package cn.net.melrevik.portal.mobile.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.net.melrevik.portal.mobile.activity.PublicWebActivity;
import cn.net.melrevik.portal.mobile.adapter.MessageAdapter;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.AppBroadcastReceiverHandler;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.util.Util;

import java.lang.reflect.Method;

/**
 * The JELLY_BEAN target covers the file-URL access setters in initDataSet, which are also guarded
 * at runtime by hasMethod.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MessageFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener{

    private AppBroadcastReceiverHandler appBroadcastReceiverHandler;

    private View view;
    private Context context;

    /**
     * Assigned in findViews, so every method that touches it depends on onActivityCreated having
     * run first.
     */
    private WebView wv_message;
    private MessageAdapter messageAdapter;
    private SwipeRefreshLayout swipeLayout;

    /**
     * Set by onReceivedError, which also hides the WebView; onRefresh and initDataSet reset it.
     */
    private boolean isWebLoadError=false;
    /**
     * Holds the last URL this fragment loaded itself: either the message page or a local plugin
     * index.html.
     */
    private String mUrl;

    /**
     * Puts the tab index in the arguments Bundle so the value is restored when the system
     * recreates the fragment.
     */
    public static MessageFragment newInstance(int index) {
        MessageFragment f = new MessageFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);

        return f;
    }

    public int getShownIndex() {
        // Falls back to 0 when the "index" argument is absent.
        return getArguments().getInt("index", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The context comes from the inflater and is reused later to start activities and to
        // register the receiver.
        context = inflater.getContext();
        // Passing false for attachToRoot returns the inflated layout without adding it to
        // container, which the fragment framework does itself.
        view = inflater.inflate(R.layout.fragment_message, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The order matters: findViews needs the inflated view, initDataSet needs wv_message, and
        // the receiver reloads through the WebView.
        findViews();
        initDataSet();
        setHandlerAndReceiver();
    }

    private void findViews() {
        wv_message = (WebView) view.findViewById(R.id.wv_message);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        wv_message.setBackgroundColor(Color.TRANSPARENT); // 设置背景色
        wv_message.requestFocus();
        wv_message.setOverScrollMode(View.OVER_SCROLL_NEVER);
        wv_message.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // The clients are installed before initDataSet triggers the first load, so the first page
        // already goes through the token and scheme handling.
        setCustomClient();
    }

    @Override
    public void onRefresh() {
        // Keeps the refresh spinner showing for 1500 ms, then hides it, makes the WebView visible
        // again after a failed load, and reloads the message URL with the current token.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(false);
                Log.d("MessageFragment wv_message onRefresh: ", "");
                wv_message.setVisibility(View.VISIBLE);
                if(isWebLoadError){
                    loadOriginUrl();
                    isWebLoadError = false;
                }else{
                    loadOriginUrl();
                }
            }
        }, 1500);
    }

    public void setCustomClient(){
        // The return value decides who handles the URL: true means this code handled it, false
        // lets the WebView load it as usual.
        wv_message.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String[] actions;
                String[] actionDetail;
                if(url.startsWith("js-call")){
                    if(url.length()<="js-call://".length()){
                    }else{
                        actions = url.substring("js-call://".length(),url.length()).split("&");
                        actionDetail = actions[0].split("=");
                        if(actionDetail.length < 2){
                            return false;
                        }
                        Log.d("MessageFragment", " shouldOverrideUrlLoading --> actionDetail: "+actionDetail[1]);
                        if(actionDetail[1].equals("back")){
                            if(wv_message.canGoBack()){
                                wv_message.goBack();
                            }
                        }else if(actionDetail[1].equals("smsto")){
                            // The second pair must have the key "phone". If it is missing, split
                            // yields an empty array and the length check rejects it.
                            String[] actionDetailsmsto = actions.length > 1 ? actions[1].split("=") : new String[0];
                            if(actionDetailsmsto.length < 2 || !actionDetailsmsto[0].equals("phone")){
                                return false;
                            }
                            Uri smsToUri = Uri.parse("smsto:"+actionDetailsmsto[1]);
                            Intent intent = new Intent(Intent.ACTION_SENDTO,smsToUri);
                            startActivity(intent);
                            return false;
                        }else if(actionDetail[1].equals("callto")){
                            String[] actionDetailcallto = actions.length > 1 ? actions[1].split("=") : new String[0];
                            if(actionDetailcallto.length < 2 || !actionDetailcallto[0].equals("phone")){
                                return false;
                            }
                            // ACTION_DIAL opens the dialer with the number filled in; the user
                            // still has to place the call.
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:"+actionDetailcallto[1]));
                            startActivity(intent);
                            return false;
                        }
                    }
                }else if(url.startsWith("js-native")){
                    if(url.length()<="js-native://".length()){
                    }else{
                        String localPluginId = url.substring("js-native://".length(), url.length());
                        String localIndexPath = Constants.JS_UNZIP_PATH + localPluginId + "/"+ "index.html";
                        if(Util.isPathFileExists(localIndexPath)){
                            mUrl = "file:///" + localIndexPath;
                            Log.d("MessageFragment", " shouldOverrideUrlLoading --> mUrl: "+mUrl);
                            wv_message.loadUrl(mUrl);
                            return true;
                        }else{
                            // When the package is missing, a toast is shown and control falls
                            // through to return false.
                            showToastMsg("插件包异常或不存在", getResources().getColor(R.color.color_toast_text));
                        }
                    }
                }else if(url.startsWith("js-jump")){
                    if(url.length()<="js-jump://".length()){
                    }else{
                        String localJumpUrl = url.substring("js-jump://".length(), url.length());
                        localJumpUrl = localJumpUrl.replace("http//", "http://").replace("https//", "https://");
                        if(!localJumpUrl.contains("http://") && !localJumpUrl.contains("https://")){
                            localJumpUrl = "http://"+localJumpUrl;
                        }
                        Intent intent = new Intent(context, PublicWebActivity.class);
                        intent.putExtra("html", localJumpUrl);
                        startActivity(intent);
                        return true;
                    }
                }else if(url.startsWith("js-set")){
                    if(url.length()<="js-set://".length()){
                    }else{
                        String currentUrl = view.getUrl();
                        // The token is exposed only while the current page is on the portal host
                        // or is a local file: page; elsewhere c_s_t is set to an empty string.
                        boolean isTokenPage = isPortalUrl(currentUrl) || (currentUrl != null && currentUrl.startsWith("file:"));
                        // Defines a global JavaScript variable c_s_t in the current page instead
                        // of navigating.
                        view.loadUrl("javascript:var c_s_t='"+(application.getCurrentUser() == null || !isTokenPage ? "" : application.getCurrentUser().getToken())+"'");
                        return true;
                    }
                }else{
                    String token_str;
                    if(!isPortalUrl(url)){
                        token_str = "";
                    }else if(url.contains("?")){
                        token_str = application.getCurrentUser() == null ? "" : "&c_s_t="+application.getCurrentUser().getToken();
                    }else{
                        token_str = application.getCurrentUser() == null ? "" : "?c_s_t="+application.getCurrentUser().getToken();
                    }
                    Log.d("MessageFragment", " shouldOverrideUrlLoading --> mUrl request: "+url);
                    view.loadUrl(url+token_str);
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // checkNetWork comes from BaseFragment; with no network the load is stopped at its
                // start and a toast is shown.
                if(!checkNetWork()){
                    showToastMsg(getResources().getString(R.string.please_check_network), getResources().getColor(R.color.color_toast_text));
                    view.stopLoading();//停止加载  
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.d("XXXXXXXXXXXXXXXXXXXXXXXXXXXXX errorCode: ", errorCode+"");
                // The WebView is hidden so the error page stays out of view until a
                // pull-to-refresh restores it.
                isWebLoadError = true;
                view.setVisibility(View.INVISIBLE);
            }
        });
        
        wv_message.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Binds the swipe spinner to page progress: it shows during any load, including
                // ones not started by a pull, and hides at 100.
                if (newProgress == 100) { //网页加载完成  
                    swipeLayout.setRefreshing(false);
                } else { //加载中  
                    if (!swipeLayout.isRefreshing()) {
                        swipeLayout.setRefreshing(true);
                    }
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        
    }

    private void initDataSet() {
        WebSettings webSettings = wv_message.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLightTouchEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setAllowFileAccess(true);
        // LOAD_NO_CACHE makes every load fetch from the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The two setters are called only when hasMethod finds both declared on the runtime
        // settings class.
        if(hasMethod(webSettings.getClass(), "setAllowFileAccessFromFileURLs") &&
                hasMethod(webSettings.getClass(), "setAllowUniversalAccessFromFileURLs")){
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        wv_message.requestFocus();
        isWebLoadError = false;
        loadOriginUrl();
    }

    private void loadOriginUrl() {
        // The token is only sent when a user is logged in; a visitor loads the bare "u/message"
        // URL.
        String token_str = application.getCurrentUser() == null ? "" : "?c_s_t="+application.getCurrentUser().getToken();
        // Only whether a token exists is logged; the token value itself never reaches the log.
        Log.d("MessageFragment token_str:", token_str.isEmpty() ? "" : "<hidden>");
        mUrl = xUtilsHttp.getAbsoluteUrl("u/message") + token_str;
        wv_message.loadUrl(mUrl);
    }


    private boolean isPortalUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(xUtilsHttp.getAbsoluteUrl("u/message"));
        return target.getHost() != null && target.getHost().equalsIgnoreCase(base.getHost())
                && target.getPort() == base.getPort();
    }

    /**
     * Only methods declared directly on the given class count, because getDeclaredMethods leaves
     * out inherited ones.
     */
    public boolean hasMethod(Class clazz,String methodName){
        Method[] methods = clazz.getDeclaredMethods();
        for(int i=0;i<methods.length;i++){
            if(methodName.equals(methods[i].getName())){
                return true;
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        // The page reloads on every resume, so a token change while the fragment was paused is
        // picked up.
        loadOriginUrl();
        super.onResume();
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
        // Relies on setHandlerAndReceiver having run in onActivityCreated.
        appBroadcastReceiverHandler.unregisterBroadcastReceiver();
    }

    private void setHandlerAndReceiver(){
        appBroadcastReceiverHandler = new AppBroadcastReceiverHandler(context,new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra counts as 0. Codes 0 and 1 both clear the WebView's in-memory
                // resource cache (disk files are kept) and reload with the token of the current
                // user, or none.
                switch (intent.getIntExtra("user_or_system_operation_response", 0)){
                    case 1:
                    case 0:
                        Log.d("MessageFragment wv_message.reload(): ", "");
                        wv_message.clearCache(false);
                        loadOriginUrl();
                        break;
                }
            }
        });
    }
}
