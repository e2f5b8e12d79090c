/*
 * Orders strings by case-insensitive comparison, so "apple" sorts before "Banana".
 */
package cn.net.melrevik.portal.mobile.pinyin;

import java.util.Comparator;

public class LanguageComparator_EN implements Comparator<String> {

	@Override
	public int compare(String ostr1, String ostr2) {
		return ostr1.compareToIgnoreCase(ostr2);

	}
}
