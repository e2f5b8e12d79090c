/*
 * Base fragment. onAttach takes the YLApplication, creates a SqliteHelper on the host and gets the
 * XUtilsHttp instance. showToastMsg and checkNetWork forward to the host, which must be a
 * BaseActivity.
 */
package cn.net.melrevik.portal.mobile.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

import cn.net.melrevik.portal.mobile.activity.BaseActivity;
import cn.net.melrevik.portal.mobile.activity.YLApplication;
import cn.net.melrevik.portal.mobile.dao.SqliteHelper;
import cn.net.melrevik.portal.mobile.dao.XUtilsHttp;

/**
 * Fragment 基类：提供 application、数据库和网络请求对象，提示与网络检测交给宿主 BaseActivity
 */
public class BaseFragment extends Fragment {

	protected YLApplication application;
	protected SqliteHelper sqliteHelper;
	protected XUtilsHttp xUtilsHttp;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// These fields are null until onAttach runs, so subclasses should not use them before the
		// fragment is attached.
		application = (YLApplication) activity.getApplication();
		sqliteHelper = new SqliteHelper(activity);
		xUtilsHttp = XUtilsHttp.getInstance(activity);
	}

	/**
	 * 提示信息
	 */
	public void showToastMsg(String msg, int textColor) {
		((BaseActivity) getActivity()).showToastMsg(msg, textColor);
	}

	/**
	 * 网络是否可以访问
	 */
	public boolean checkNetWork() {
		// Works only while attached to a BaseActivity. Otherwise the cast fails or getActivity
		// returns null.
		return ((BaseActivity) getActivity()).checkNetWork();
	}
}
