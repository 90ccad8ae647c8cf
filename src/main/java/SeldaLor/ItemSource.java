package SeldaLor;

import java.util.Vector;

/**
 * An item whose values a script reads by name ("[_query.Table]"): the item goes by its suffix,
 * and each name read is asked of the source when the script reads it.
 */
public interface ItemSource {
	/** The values of the name, or null when the source gives none. */
	Vector getValues(String name) throws InfoException;

	/** The value of the name at the index ("name#2"). */
	String getValue(String name, String index) throws InfoException;

	/** The names the source lists. */
	String[] getNames();

	/** The name scripts know the item by. */
	String getSuffix();
}
