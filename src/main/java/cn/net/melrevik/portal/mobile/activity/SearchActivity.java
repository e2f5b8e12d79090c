/*
 * Searches either a list of apps passed in through the launching Intent or, over HTTP, the user
 * directory, depending on the "search_type" extra. onCreate binds the views first, then
 * initDataSet picks the source list and adapter and installs the text watcher, and last it builds
 * the static refreshHandler. In app mode each keystroke filters plugins into matchedPlugins
 * locally. In any other mode the text is posted to u/searchuser and peoples is rebuilt from the
 * JSON reply. Each list is passed to its adapter, and every change to it is followed by
 * notifyDataSetChanged.
 */
package cn.net.melrevik.portal.mobile.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.adapter.AppSearchAdapter2;
import cn.net.melrevik.portal.mobile.adapter.PeopleListAdapter;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.entity.People;
import cn.net.melrevik.portal.mobile.entity.Plugin;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private EditText et_search;
    private RelativeLayout rl_search;
    private TextView tv_search_cancel, tv_notice;
    private ListView lv_search_result;
    private BaseAdapter baseAdapter;
    /**
     * "app" selects local plugin filtering; any other value selects the remote people search, and
     * most callbacks branch on it.
     */
    private String searchType;
    /**
     * Subset of plugins shown in app mode, rebuilt from scratch on every text change; it is
     * created in both modes but stays empty outside app mode.
     */
    private List<Plugin> matchedPlugins;
    /*应用集合*/
    private List<Plugin> plugins;

    /*通信录集合*/
    private List<People> peoples;
    public static Handler refreshHandler;//可以被子线程调用

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // findViews must run first, because initDataSet sets the adapter on lv_search_result and
        // the watcher on et_search.
        findViews();
        initDataSet();
        setHandler();
    }

    private void findViews() {
        et_search = (EditText) this.findViewById(R.id.et_search);
        rl_search = (RelativeLayout) this.findViewById(R.id.search_rl);
        tv_notice = (TextView) findViewById(R.id.tv_notice);
        tv_search_cancel = (TextView) this.findViewById(R.id.tv_search_cancel);
        lv_search_result = (ListView) this.findViewById(R.id.lv_search_result);
        tv_search_cancel.setOnClickListener(this);
        lv_search_result.setOnItemClickListener(this);
    }

    /**
     * 初始化数据集和适配器
     */
    private void initDataSet() {
        matchedPlugins = new ArrayList<Plugin>();
        searchType = this.getIntent().getStringExtra("search_type");
        if (searchType.equals("app")) {
            // In app mode the caller must supply the full list under "pluginList"; plugins is only
            // filled in this branch.
            plugins = (List<Plugin>) getIntent().getSerializableExtra("pluginList");
            baseAdapter = new AppSearchAdapter2(this, matchedPlugins, this.application);
        } else {
            // peoples exists only outside app mode, so code that touches it or plugins checks the
            // type first.
            peoples = new ArrayList<People>();
            baseAdapter = new PeopleListAdapter(this, peoples);
        }
        lv_search_result.setAdapter(baseAdapter);
        setTextWatcher(searchType);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // A tap opens a profile only in people mode; in app mode this method does nothing.
        if (!searchType.equals("app")) {
            // position indexes peoples directly, the same list the adapter shows. Example: id "42"
            // gives the portal web root followed by "u/userinfo?userid=42".
            String htmlLink = Constants.getPortalWeb() + "u/userinfo?userid=" + peoples.get(position).getId();
            Intent intent = new Intent(this, PluginDetailsActivity.class);
            intent.putExtra("html", htmlLink);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_search_cancel:
                // Cancel returns RESULT_OK with an empty Intent, so the caller gets no extras
                // back.
                Intent intent = new Intent();
                this.setResult(Activity.RESULT_OK, intent);
                this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the app adapter has a notify thread to stop, which is why the cast is limited to
        // app mode.
        if (searchType.equals("app")) {
            ((AppSearchAdapter2) baseAdapter).stopNotifyDataSetThread();
        }
    }

    /**
     * 绑定监听
     */
    private void setTextWatcher(final String type) {
        et_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text is read from the field rather than from s; both hold the same content
                // at this point.
                String searchText = et_search.getText().toString();
                // Empty text clears the results instead of matching every entry.
                if (!searchText.equals("")) {
                    if (type.equals("app")) {
                        matchedPlugins.clear();
                        for (int i = 0; i < plugins.size(); i++) {
                            // String.contains is a case-sensitive substring test: "mail" matches
                            // "Webmail" but not "Mail".
                            if (plugins.get(i).getTitle().contains(et_search.getText().toString())) {
                                matchedPlugins.add(plugins.get(i));
                            }
                        }
                        baseAdapter.notifyDataSetChanged();
                    } else {
                        // Every non-empty keystroke sends its own request; the callback drops
                        // replies whose text no longer matches the field.
                        requestUserList(searchText);
                    }
                } else {
                    if (type.equals("app")) {
                        matchedPlugins.clear();
                    } else {
                        // Clearing peoples leaves tv_notice as the last reply set it.
                        peoples.clear();
                    }
                    baseAdapter.notifyDataSetChanged();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private void setHandler() {
        refreshHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only what == 0 is handled; it redraws the current list, and any other message is
                // ignored.
                switch (msg.what) {
                    case 0:
                        baseAdapter.notifyDataSetChanged();
                        break;
                }
            }
        };
    }

    //http异步加载数据——搜索用户列表
    private void requestUserList(String searchText) {

        if (!searchText.equals("")) {
            RequestParams params = new RequestParams();
            params.addBodyParameter("username", searchText);
            // Without a logged-in user the c_s_t token is sent as an empty string.
            params.addBodyParameter("c_s_t",application.getCurrentUser()==null?"":application.getCurrentUser().getToken());
            xUtilsHttp.post("u/searchuser", params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> stringResponseInfo) {
                    Log.d("SearchActivity stringResponseInfo.result",stringResponseInfo.result);
                    // 输入已改变（或已清空）时丢弃旧的回复
                    if (!searchText.equals(et_search.getText().toString())) {
                        return;
                    }
                    // The list is cleared before parsing, so a reply replaces earlier results
                    // instead of adding to them.
                    peoples.clear();
                    try {
                        JSONArray array = new JSONArray(stringResponseInfo.result);
                        // Each element must carry id, username and tel. A missing key throws,
                        // which keeps the people parsed so far and shows a toast.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            People people = new People();
                            people.setId(object.getString("id"));
                            people.setName(object.getString("username"));
                            people.setTel(object.getString("tel"));
                            peoples.add(people);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToastMsg("获取数据失败", getResources().getColor(R.color.color_toast_text));
                    }
                    // The notice shows whenever the reply yields no people, including a parse
                    // failure on the first element.
                    if (peoples.size() <= 0) {
                        tv_notice.setVisibility(View.VISIBLE);
                    } else {
                        tv_notice.setVisibility(View.GONE);
                    }
                    baseAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    // A failed request only shows a toast; the list keeps its previous contents.
                    showToastMsg("获取数据失败", getResources().getColor(R.color.color_toast_text));
                }
            });
        }
    }
}
