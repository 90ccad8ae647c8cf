package SeldaLor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * The split of a query's WHERE between the data source and the client: the AND-ed conditions the
 * source is given, and those left to the client (which re-checks the whole WHERE anyway).
 */
public class FilterPlan {
	private final List<TranslatedExpression> source = new ArrayList<>();
	/**
	 * Membership is by identity, not equals, so two equal-looking conditions are tracked
	 * separately.
	 */
	private final Set<TranslatedExpression> client = Collections.newSetFromMap(new IdentityHashMap<>());
	private boolean tableSupported = true;

	public void addSourceFilter(TranslatedExpression c) {
		// The client side wins: a condition marked client is never given to the source, and one
		// given earlier is removed.
		if (!client.contains(c)) {
			source.add(c);
		}
	}

	public void addClientFilter(TranslatedExpression c) {
		client.add(c);
		source.remove(c);
	}

	public boolean isClientFilter(TranslatedExpression c) {
		return client.contains(c);
	}

	/** The conditions the source is given, in WHERE order. */
	public List<TranslatedExpression> getSourceFilters() {
		// The live list is returned, so callers see later changes.
		return source;
	}

	public boolean isTableSupported() {
		return tableSupported;
	}

	public void setTableSupported(boolean tableSupported) {
		this.tableSupported = tableSupported;
	}
}
