/*
 * Shows a fixed two-root region tree in a list, with a search row pinned at the top. Once the
 * activity exists, findViews wires the list and its header row. initDataSet then builds the tree
 * data and hands it to a TreeViewAdapter with a matching item click listener. Tapping the search
 * row opens SearchActivity for a people search.
 */
package cn.net.melrevik.portal.mobile.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.net.melrevik.portal.mobile.activity.SearchActivity;
import cn.net.melrevik.portal.mobile.adapter.TreeViewAdapter;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.entity.Element;
import cn.net.melrevik.portal.mobile.listener.TreeViewItemClickListener;

import java.util.ArrayList;

public class ConnectionFragment_1 extends BaseFragment implements View.OnClickListener {
	
	private Context context;
	private View view;
	private View headerView;
	private Intent intent;
	private ListView lv_connections;
	/**
	 * Root entries only: the two elements built with parent -1, passed to the adapter as its first
	 * list.
	 */
	private ArrayList<Element> elements;
	/**
	 * Every element of the tree, roots included, in depth-first order, passed to the adapter as
	 * its second list.
	 */
	private ArrayList<Element> elementsData;
	
	/**
	 * Stores the index in the arguments bundle so getShownIndex can read it back after the system
	 * recreates the fragment; getShownIndex returns 0 if the key is absent.
	 */
	public static ConnectionFragment_1 newInstance(int index) {
		
		ConnectionFragment_1 fragment = new ConnectionFragment_1();
		Bundle args = new Bundle();
		args.putInt("index", index);
		fragment.setArguments(args);
		return fragment;
	}
	
	public int getShownIndex() {
		
		return getArguments().getInt("index", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		context = inflater.getContext();
		// 加载视图
		view = inflater.inflate(R.layout.fragment_connections_1, container,
				false);
		// Inflated without a parent, so it gets no layout params from a container; findViews later
		// adds it as a list header.
		headerView = inflater.inflate(R.layout.item_search, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// findViews must run first because it assigns lv_connections, which initDataSet uses to
		// set the adapter; both rely on view and headerView from onCreateView.
		findViews();
		initDataSet();
	}
	
	private void findViews() {
		
		lv_connections = (ListView) view.findViewById(R.id.lv_connections);
		headerView.findViewById(R.id.v_search).setOnClickListener(this);
		// Added before setAdapter in initDataSet, which older ListView versions require; the false
		// flag keeps the search row from being selectable as a list item.
		lv_connections.addHeaderView(headerView, null, false);
	}
	
	private void initDataSet() {
		
		init();
		TreeViewAdapter treeViewAdapter = new TreeViewAdapter(context, elements, elementsData);
		TreeViewItemClickListener treeViewItemClickListener = new TreeViewItemClickListener(treeViewAdapter);
		lv_connections.setAdapter(treeViewAdapter);
		lv_connections.setOnItemClickListener(treeViewItemClickListener);
	}
	
	private void init() {
		
		elements = new ArrayList<Element>();
		elementsData = new ArrayList<Element>();
		
		// Each child passes its parent's getId() as the fourth argument and the roots pass -1;
		// along any chain the second argument grows by one per step, from 0 at the roots to 4 at
		// the deepest entry.
		Element element1 = new Element("山东省", 0, 0, -1, true, false);
		Element element2 = new Element("青岛市", 1, 1, element1.getId(), true, false);
		Element element3 = new Element("市南区", 2, 2, element2.getId(), true, false);
		Element element4 = new Element("香港中路", 3, 3, element3.getId(), false, false);
		Element element5 = new Element("烟台市", 1, 4, element1.getId(), true, false);
		Element element6 = new Element("芝罘区", 2, 5, element5.getId(), true, false);
		Element element7 = new Element("凤凰台街道", 3, 6, element6.getId(), false, false);
		Element element8 = new Element("威海市", 1, 7, element1.getId(), false, false);
		Element element9 = new Element("广东省", 0, 8, -1, true, false);
		Element element10 = new Element("深圳市", 1, 9, element9.getId(), true, false);
		Element element11 = new Element("南山区", 2, 10, element10.getId(), true, false);
		Element element12 = new Element("深南大道", 3, 11, element11.getId(), true, false);
		Element element13 = new Element("10000号", 4, 12, element12.getId(), false, false);
		
		// Only the two roots go into elements, while all thirteen entries go into elementsData
		// below.
		elements.add(element1);
		elements.add(element9);
		
		elementsData.add(element1);
		elementsData.add(element2);
		elementsData.add(element3);
		elementsData.add(element4);
		elementsData.add(element5);
		elementsData.add(element6);
		elementsData.add(element7);
		elementsData.add(element8);
		elementsData.add(element9);
		elementsData.add(element10);
		elementsData.add(element11);
		elementsData.add(element12);
		elementsData.add(element13);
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
		
	}
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.v_search:
			// The search_type extra, set to people, is passed to SearchActivity with the request.
			intent = new Intent(context, SearchActivity.class);
			intent.putExtra("search_type","people");
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
