/*
 * Orders strings by their toneless pinyin: each string is turned into one Latin string, then the
 * two are compared ignoring case. For example, "北京" becomes "beijing" and "上海" becomes "shanghai",
 * so "北京" sorts first.
 */
package cn.net.melrevik.portal.mobile.pinyin;

import java.util.Comparator;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/**
 * Orders strings by their pinyin, ignoring case; characters without pinyin compare as
 * themselves.
 */
public class LanguageComparator_CN implements Comparator<String> {

	private HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	public LanguageComparator_CN() {
		// Tones are dropped so that only the letters decide the order.
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	@Override
	public int compare(String ostr1, String ostr2) {
		return toPinyin(ostr1).compareToIgnoreCase(toPinyin(ostr2));
	}

	private String toPinyin(String str) {
		StringBuilder sb = new StringBuilder();
		// Each character is converted on its own; the results are joined without separators.
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			String[] pinyin = null;
			try {
				pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A character with several readings uses its first one; a character with no pinyin, or
			// whose conversion threw, is appended unchanged.
			if (pinyin != null && pinyin.length > 0) {
				sb.append(pinyin[0]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
