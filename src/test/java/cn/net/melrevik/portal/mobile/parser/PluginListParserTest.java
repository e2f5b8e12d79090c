/*
 * Feeds JSON plugin lists to PluginListParser and checks the plugins it builds: fields copied
 * over, defaults for a missing role, serial, user or native flag, and the point where parsing
 * stops.
 */
package cn.net.melrevik.portal.mobile.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.net.melrevik.portal.mobile.PortalTestBase;
import cn.net.melrevik.portal.mobile.entity.Plugin;

import java.util.List;

import org.junit.Test;

public class PluginListParserTest extends PortalTestBase {

	/**
	 * Holds every field except id, serial and role, which each case adds or leaves out.
	 */
	private static final String FIELDS = "\"color\":\"#3F8FD2\",\"icon\":\"a.png\",\"title\":\"新闻\",\"intro\":\"\","
			+ "\"version\":\"2\",\"data\":\"\",\"type\":\"1\",\"refresh\":\"0\",\"private\":\"0\",\"size\":\"1_1\"";

	@Test
	public void aMissingFieldDropsTheRestAndKeepsWhatCameBefore() {
		// a is complete; b has a non-numeric serial and no role; c lacks size; d is complete.
		// Parsing stops at c, so d is lost even though it is valid.
		String json = "[{\"id\":\"a\"," + FIELDS + ",\"serial\":\"3\",\"role\":\"teacher\"},"
				+ "{\"id\":\"b\"," + FIELDS + ",\"serial\":\"x\"},"
				+ "{\"id\":\"c\"," + FIELDS.replace(",\"size\":\"1_1\"", "") + "},"
				+ "{\"id\":\"d\"," + FIELDS + "}]";
		List<Plugin> plugins = PluginListParser.parser(json, false, "1001", app);
		assertEquals(2, plugins.size());
		Plugin a = plugins.get(0), b = plugins.get(1);
		assertEquals("a", a.getPluginId());
		assertEquals(Integer.valueOf(3), a.getSerial());
		assertEquals("teacher", a.getRole());
		assertEquals("0", a.getIsNativePlugin());
		assertEquals("1001", a.getUserId());
		assertEquals(-1, a.getProgress());
		assertEquals("b", b.getPluginId());
		assertNull(b.getSerial());
		assertEquals("guest", b.getRole());
		// Input that is not JSON gives an empty list rather than an exception.
		assertTrue(PluginListParser.parser("<html>", false, "1001", app).isEmpty());
	}

	@Test
	public void defaultsComeFromTheSignedInUserAndEscapedQuotesAreRemoved() throws Exception {
		signIn("student");
		List<Plugin> plugins = PluginListParser.parser(
				"[{\"id\":\"\\\"news\\\"\"," + FIELDS.replace("新闻", "\\\"新\\\"闻") + "}]", true, "admin", app);
		Plugin p = plugins.get(0);
		assertEquals("news", p.getPluginId());
		assertEquals("新闻", p.getTitle());
		assertEquals("student", p.getRole());
		assertNull(p.getSerial());
		assertEquals("1", p.getIsNativePlugin());
		assertEquals("admin", p.getUserId());
	}
}
