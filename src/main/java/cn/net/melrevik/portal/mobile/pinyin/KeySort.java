package cn.net.melrevik.portal.mobile.pinyin;

/**
 * Supplies the key that an object is compared or grouped by.
 */
public interface KeySort<K, V> {

	/**
	 * Get comparable key of the object
	 * 
	 * @param object
	 * @return key of object
	 */
	K getKey(V object);

}
