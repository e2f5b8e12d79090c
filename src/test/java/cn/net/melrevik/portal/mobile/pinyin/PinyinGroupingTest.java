/*
 * Groups titles with AssortPinyinList by the pinyin or Latin initial of their first character,
 * sorts groups and members with LanguageComparator_CN, and checks the result.
 */
package cn.net.melrevik.portal.mobile.pinyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PinyinGroupingTest {

	@Test
	public void groupsTitlesByPinyinInitialAndSortsGroupsAndMembers() {
		AssortPinyinList assort = new AssortPinyinList();
		LanguageComparator_CN cnSort = new LanguageComparator_CN();
		for (String title : Arrays.asList("新闻", "Bus", "图书馆", "1号楼", "校车", "Xray", "天气", "bank", "@home", "食堂")) {
			assort.getHashList().add(title);
		}
		// This sorts only the group keys; the members of each group are sorted one by one in the
		// loop.
		assort.getHashList().sortKeyComparator(cnSort);
		List<String> groups = new ArrayList<String>();
		for (int i = 0; i < assort.getHashList().size(); i++) {
			Collections.sort(assort.getHashList().getValueListIndex(i), cnSort);
			groups.add(assort.getHashList().getKeyArr().get(i) + assort.getHashList().getValueListIndex(i));
		}
		// titles without a pinyin or Latin initial go under "#"; the letter groups run A-Z
		assertTrue(groups.remove("#[1号楼, @home]"));
		assertEquals("[B[bank, Bus], S[食堂], T[天气, 图书馆], X[校车, 新闻, Xray]]", groups.toString());
	}
}
