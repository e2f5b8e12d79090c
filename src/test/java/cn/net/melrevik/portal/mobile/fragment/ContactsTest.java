/*
 * Opens the contacts tab of the horizontal home screen and checks the tree list. Tapping a node
 * shows or hides its children, tapping a leaf opens the people list for it, and the search row
 * opens people search. tap keeps one home screen for the whole test, so each call continues from
 * the tree state the previous one left.
 */
package cn.net.melrevik.portal.mobile.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import cn.net.melrevik.portal.mobile.PortalTestBase;
import cn.net.melrevik.portal.mobile.activity.MasterStyle_H_Activity;
import cn.net.melrevik.portal.mobile.activity.PeopleListActivity;
import cn.net.melrevik.portal.mobile.activity.SearchActivity;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.entity.Element;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ContactsTest extends PortalTestBase {

	private MasterStyle_H_Activity home;
	private ListView tree;

	/** Opens the contacts tab and taps the given rows (row 0 is the search row) in turn. */
	private String tap(int... positions) throws Exception {
		if (home == null) {
			signIn("student");
			Intent intent = new Intent(app, MasterStyle_H_Activity.class).putExtra("selectNum", 2);
			home = Robolectric.buildActivity(MasterStyle_H_Activity.class, intent).setup().get();
			tree = home.findViewById(R.id.lv_connections);
		}
		for (int position : positions) {
			shadowOf(tree).performItemClick(position);
		}
		StringBuilder rows = new StringBuilder();
		// Starts at 1 to skip the search row, then joins the visible node names with spaces.
		for (int i = 1; i < tree.getCount(); i++) {
			rows.append(i == 1 ? "" : " ").append(((Element) tree.getItemAtPosition(i)).getContent());
		}
		return rows.toString();
	}

	@Test
	public void nodesExpandAndCollapseLeavesOpenTheirGroupAndTheSearchRowSearchesPeople() throws Exception {
		assertEquals("山东省 广东省", tap());
		assertEquals("山东省 青岛市 烟台市 威海市 广东省", tap(1));
		// Row 4 is a leaf, so tapping it starts the people list with that node's id and does not
		// expand anything.
		tap(4);
		Intent people = shadowOf(home).getNextStartedActivity();
		assertEquals(PeopleListActivity.class.getName(), people.getComponent().getClassName());
		assertEquals("7", people.getStringExtra("node_id"));
		assertEquals("山东省 广东省", tap(1));

		home.findViewById(R.id.v_search).performClick();
		Intent search = shadowOf(home).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("people", search.getStringExtra("search_type"));
	}

	@Test
	public void collapsingAnAncestorRemovesAllItsDescendantsAndReExpandShowsOnlyCollapsedChildren() throws Exception {
		assertEquals("山东省 广东省 深圳市 南山区 深南大道 10000号", tap(2, 3, 4, 5));
		assertEquals("山东省 青岛市 烟台市 威海市 广东省 深圳市 南山区 深南大道 10000号", tap(1));
		// Collapsing the second province at row 5 hides all four levels beneath it, not only its
		// direct child.
		assertEquals("山东省 青岛市 烟台市 威海市 广东省", tap(5));
		// Reopening it shows only the direct child, because that child is now collapsed.
		assertEquals("山东省 青岛市 烟台市 威海市 广东省 深圳市", tap(5));
		assertFalse(((Element) tree.getItemAtPosition(6)).isExpanded());
		assertEquals("山东省 青岛市 市南区 烟台市 威海市 广东省 深圳市", tap(2));
		assertEquals("山东省 广东省 深圳市", tap(1));
	}
}
