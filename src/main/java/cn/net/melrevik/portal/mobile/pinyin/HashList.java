package cn.net.melrevik.portal.mobile.pinyin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Groups values under the key that a KeySort gives them, keeping the keys in a list so that
 * groups can be sorted and reached by index.
 */
public class HashList<K, V> {

	private KeySort<K, V> keySort;
	private List<K> keyArr = new ArrayList<K>();
	private HashMap<K, List<V>> map = new HashMap<K, List<V>>();

	public HashList(KeySort<K, V> keySort) {
		this.keySort = keySort;
	}

	/**
	 * Files the value under its key, opening a new group for a new key.
	 */
	public void add(V value) {
		K key = keySort.getKey(value);
		List<V> list = map.get(key);
		if (list == null) {
			list = new ArrayList<V>();
			map.put(key, list);
			keyArr.add(key);
		}
		list.add(value);
	}

	/**
	 * The map and key list are returned as they are, not copied. Adding to them directly skips the
	 * pairing that add keeps.
	 */
	public HashMap<K, List<V>> getMap() {
		return map;
	}

	public List<K> getKeyArr() {
		return keyArr;
	}

	/** Number of groups. */
	public int size() {
		return keyArr.size();
	}

	/**
	 * Sorting moves only the keys. Indexes given to getValueListIndex and getValueIndex follow the
	 * new order afterwards.
	 */
	public void sortKeyComparator(Comparator<K> comparator) {
		Collections.sort(keyArr, comparator);
	}

	/** Values of the group at the given index. */
	public List<V> getValueListIndex(int keyIndex) {
		return map.get(keyArr.get(keyIndex));
	}

	public V getValueIndex(int keyIndex, int valueIndex) {
		return getValueListIndex(keyIndex).get(valueIndex);
	}
}
