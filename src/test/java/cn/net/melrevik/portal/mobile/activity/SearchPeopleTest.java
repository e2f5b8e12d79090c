/*
 * Drives people search end to end: typing fills the result list, which the test reads back through
 * the adapter, and tapping a row opens that person's page. Then it checks that a reply arriving
 * after the query was cleared is dropped, and that a query with no match shows the notice.
 */
package cn.net.melrevik.portal.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.PortalTestBase;
import cn.net.melrevik.portal.mobile.cczydx.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class SearchPeopleTest extends PortalTestBase {

	@Test
	public void typingListsTheMatchesAndATapOpensThePersonsPage() throws Exception {
		Intent intent = new Intent(app, SearchActivity.class).putExtra("search_type", "people");
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		EditText input = search.findViewById(R.id.et_search);
		ListView list = search.findViewById(R.id.lv_search_result);
		TextView notice = search.findViewById(R.id.tv_notice);

		input.setText("张");
		idleUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("张三", name(list, 0));
		assertEquals("张小明", name(list, 1));
		assertEquals(View.GONE, notice.getVisibility());

		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent page = shadowOf(search).getNextStartedActivity();
		assertEquals(PluginDetailsActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(server.getBaseUrl() + "u/userinfo?userid=1005", page.getStringExtra("html"));

		// a reply that arrives after the field is cleared leaves the list empty
		input.setText("张");
		input.setText("");
		// The log tag is written once per reply, so a count of two means the reply to the second
		// query has also landed after the field was emptied. Only then does the empty-list check
		// mean anything.
		idleUntil(() -> ShadowLog.getLogsForTag("SearchActivity stringResponseInfo.result").size() == 2);
		assertEquals(0, list.getAdapter().getCount());
		input.setText("无此人");
		idleUntil(() -> notice.getVisibility() == View.VISIBLE);
		assertEquals(0, list.getAdapter().getCount());
	}

	private static String name(ListView list, int row) {
		// Renders the row through the adapter rather than reading the ListView's children, so a
		// row that has not been laid out can still be read.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.people_name)).getText().toString();
	}
}
