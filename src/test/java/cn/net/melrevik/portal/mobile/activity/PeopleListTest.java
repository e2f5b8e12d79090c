/*
 * Opens the people list for a node id, waits for the loading bar to go away, then reads the list
 * and the notice line. Node 7 lists two people with no notice. Node 99 shows the no-data notice. A
 * server address on a closed port shows the failure notice.
 */
package cn.net.melrevik.portal.mobile.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.PortalTestBase;
import cn.net.melrevik.portal.mobile.cczydx.R;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PeopleListTest extends PortalTestBase {

	private PeopleListActivity open(String nodeId) throws Exception {
		Intent intent = new Intent(app, PeopleListActivity.class).putExtra("node_id", nodeId);
		PeopleListActivity people = Robolectric.buildActivity(PeopleListActivity.class, intent).setup().get();
		// The loading bar turns GONE when the load ends, both on success and on failure, so this
		// wait serves every case below.
		idleUntil(() -> people.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
		return people;
	}

	private static String notice(PeopleListActivity people) {
		TextView notice = people.findViewById(R.id.tv_notice);
		// Returns null when the notice is hidden, so a test can tell "no notice" apart from a
		// notice with empty text.
		return notice.getVisibility() == View.VISIBLE ? notice.getText().toString() : null;
	}

	@Test
	public void listsTheGroupAndShowsTheNoticesOfAnEmptyGroupAndAFailure() throws Exception {
		PeopleListActivity group = open("7");
		ListView list = group.findViewById(R.id.lv_people);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("赵六", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.people_name)).getText());
		assertEquals("张小明", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.people_name)).getText());
		assertEquals(null, notice(group));

		assertEquals(app.getString(R.string.connection_data_none), notice(open("99")));

		int closedPort;
		// Binding port 0 takes a free port. Closing the socket leaves nothing listening there, so
		// connections to it are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("portal.server", "http://127.0.0.1:" + closedPort + "/");
		try {
			assertEquals(app.getString(R.string.connection_data_failure), notice(open("7")));
		} finally {
			// The finally block restores the test server's address, so later tests are not left
			// pointing at the closed port.
			System.setProperty("portal.server", server.getBaseUrl());
		}
	}

	@Test
	public void groupListScreenShowsItsTitle() {
		// The activity class name is used as it is spelled.
		SubConversationListActivtiy groups = Robolectric.buildActivity(SubConversationListActivtiy.class).setup().get();
		assertEquals("我的群组", ((TextView) groups.findViewById(R.id.title_bar_left)).getText().toString());
	}
}
