/*
 * Checks that UserInformationParser returns null both for a JSON reply missing a field it needs
 * and for a non-JSON error page.
 */
package cn.net.melrevik.portal.mobile.parser;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UserInformationParserTest {

	@Test
	public void aReplyMissingAFieldOrNotJsonGivesNoUser() {
		assertNull(UserInformationParser.parser("{\"userid\":\"1001\",\"username\":\"张三\",\"c_s_t\":\"t\","
				+ "\"role\":\"student\",\"primary\":\"student\"}"));
		assertNull(UserInformationParser.parser("<html>502 Bad Gateway</html>"));
	}
}
