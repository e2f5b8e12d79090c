/*
 * Turns taps on a flattened tree list into one of three actions. A leaf opens PeopleListActivity
 * with its id as "node_id". An expanded node collapses and a collapsed node expands. The rows on
 * screen come from getElements and the full node set from getElementsData. Edits touch only the
 * shown list, and notifyDataSetChanged then redraws it.
 */
package cn.net.melrevik.portal.mobile.listener;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import cn.net.melrevik.portal.mobile.activity.PeopleListActivity;
import cn.net.melrevik.portal.mobile.adapter.TreeViewAdapter;
import cn.net.melrevik.portal.mobile.entity.Element;

import java.util.ArrayList;

/**
 * Tree View 监听器
 */
public class TreeViewItemClickListener implements AdapterView.OnItemClickListener{
	
	private TreeViewAdapter treeViewAdapter;
	
	public TreeViewItemClickListener(TreeViewAdapter treeViewAdapter){
		this.treeViewAdapter = treeViewAdapter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		position-=1;//这里将所在Item 减去 1用于匹配数据集合的角标
		Element element = (Element)treeViewAdapter.getItem(position);
		ArrayList<Element> elements = treeViewAdapter.getElements();
		ArrayList<Element> elementsData = treeViewAdapter.getElementsData();
		
		// Leaf nodes cannot expand or collapse; a click on one opens the people of its group.
		if(!element.isHasChildren()){
			Log.d("item: ", "HEHE");
			Intent intent = new Intent(parent.getContext(), PeopleListActivity.class);
			intent.putExtra("node_id", String.valueOf(element.getId()));
			parent.getContext().startActivity(intent);
			return;
		}
		
		if(element.isExpanded()){
			element.setExpanded(false);
			
			ArrayList<Element> elementsToDel = new ArrayList<Element>();
			
			// Rows after the clicked one belong to its subtree until a row at its level or higher.
			// For example, a clicked level 1 row followed by levels 2, 3 and 1 removes two rows.
			for(int i = position+1; i < elements.size(); i++){
					if(element.getLevel() >= elements.get(i).getLevel()){
						break;
					}
					elementsToDel.add(elements.get(i));
			}
			
			elements.removeAll(elementsToDel);
			treeViewAdapter.notifyDataSetChanged();
			return;
		}
		
		element.setExpanded(true);
		
		int inc = 1;
		// Only direct children are inserted, collapsed and in data order, so grandchildren stay
		// hidden.
		for(Element temp : elementsData){
			if(temp.getParentId() == element.getId()){
				temp.setExpanded(false); 
				elements.add(position + inc, temp);
				inc++;
			}
		}
		
		treeViewAdapter.notifyDataSetChanged();
	}

}
