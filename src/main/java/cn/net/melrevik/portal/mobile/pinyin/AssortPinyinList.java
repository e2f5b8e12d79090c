package cn.net.melrevik.portal.mobile.pinyin;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * Groups strings by the upper-case initial of their pinyin.
 */
public class AssortPinyinList {

	/**
	 * Keys are the initials that getFirstChar gives, so groups open in the order their first value
	 * was added, until sortKeyComparator reorders them.
	 */
	private HashList<String, String> hashList = new HashList<String, String>(
			new KeySort<String, String>() {
				@Override
				public String getKey(String value) {
					return getFirstChar(value);
				}
			});

	public HashList<String, String> getHashList() {
		return hashList;
	}

	/**
	 * The initial of the pinyin of the first character, upper case; a Latin letter stands for
	 * itself, anything else gives "#".
	 */
	public String getFirstChar(String value) {
		char c = value.charAt(0);
		// The default format is used here, and only the first letter of its result is read. The
		// result is null for characters that have no pinyin, such as Latin letters and digits.
		String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
		if (pinyin != null && pinyin.length > 0) {
			c = pinyin[0].charAt(0);
		}
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
			return String.valueOf(Character.toUpperCase(c));
		}
		return "#";
	}
}
