package SeldaLor;

import java.util.Comparator;

/**
 *  String Case Insensitive Comparator for Sorting.
 *
 */
public class CaseInsensitiveComparator implements Comparator<String> {
	@Override
	public int compare(String o1, String o2) {
		// Neither argument may be null.
		return String.CASE_INSENSITIVE_ORDER.compare(o1, o2);
	}
}
