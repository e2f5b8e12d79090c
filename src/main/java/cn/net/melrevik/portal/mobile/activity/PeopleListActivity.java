/*
 * Lists the contacts under the node id passed in the "node_id" extra. It fetches u/contact with
 * the current user's token and parses the JSON array into People appended to the adapter's list.
 * Tapping a row opens that person's info page in PluginDetailsActivity. A progress bar shows until
 * a response arrives, and a notice text reports empty data or failure.
 */
package cn.net.melrevik.portal.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.adapter.PeopleListAdapter;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.entity.People;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeopleListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView lv_people;
	private TextView tv_notice;
	private ProgressBar pb_loading;
	
	/**
	 * The same list instance is handed to the adapter, so responses fill it in place and then call
	 * notifyDataSetChanged.
	 */
	private List<People> peoples;
	private PeopleListAdapter peopleListAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_people_list);
		
		findViews();
		initDataSet();
	}
	
	private void findViews() {
		lv_people = (ListView) findViewById(R.id.lv_people);
		tv_notice = (TextView) findViewById(R.id.tv_notice);
		pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
		
		this.findViewById(R.id.tv_title).setOnClickListener(this);
		lv_people.setOnItemClickListener(this);
		
		tv_notice.setVisibility(View.GONE);
		pb_loading.setVisibility(View.VISIBLE);
	}
	
	private void initDataSet() {
		peoples = new ArrayList<People>();
		peopleListAdapter = new PeopleListAdapter(this, peoples);
		lv_people.setAdapter(peopleListAdapter);
		
		requestPeopleListData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 跳转到详情页
		String url = Constants.getPortalWeb() + "u/userinfo?userid=" + peoples.get(position).getId();
		Intent intent = new Intent(this, PluginDetailsActivity.class);
		intent.putExtra("html", url);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title:
			this.finish();
			break;
		}
	}
	
	/**
	 * Request People List Data.
	 */
	private void requestPeopleListData() {
		RequestParams requestParams = new RequestParams();
		requestParams.addQueryStringParameter("id", getIntent().getStringExtra("node_id"));
		requestParams.addQueryStringParameter("c_s_t", 
		        application.getCurrentUser() == null ? "" : application.getCurrentUser().getToken());
		
		Log.d("$$$$$$$$$$$$$$$$$$$$$$$$$ id: ", getIntent().getStringExtra("node_id") + "");
		xUtilsHttp.get("u/contact", requestParams, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> result) {
				Log.d("PeopleListData: ", result.result);
				pb_loading.setVisibility(View.GONE);
				People people;
				try {
					JSONArray array = new JSONArray(result.result);
					// An empty array shows the "no data" notice and returns early; the progress
					// bar is already hidden.
					if (array.length() == 0) {
						tv_notice.setVisibility(View.VISIBLE);
						tv_notice.setText(getResources().getString(R.string.connection_data_none));
						return;
					} else {
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							people = new People();
							people.setId(object.getString("id"));
							people.setName(object.getString("username"));
							String tel = object.getString("tel");
							// Both an empty tel and the literal text "null" are stored as an empty
							// string.
							if (tel.equals("") || tel.equals("null")) {
								people.setTel("");
							} else {
								people.setTel(tel);
							}
							peoples.add(people);
						}
					}
					
					peopleListAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					// Rows parsed before the error stay in the list and are shown, together with
					// the failure notice.
					e.printStackTrace();
					peopleListAdapter.notifyDataSetChanged();
					tv_notice.setVisibility(View.VISIBLE);
					tv_notice.setText(getResources().getString(R.string.connection_data_failure));
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				// A network failure hides the progress bar and shows the same failure notice as a
				// parse error.
				tv_notice.setVisibility(View.VISIBLE);
				pb_loading.setVisibility(View.GONE);
				tv_notice.setText(getResources().getString(R.string.connection_data_failure));
			}
		});
	}
	
}
