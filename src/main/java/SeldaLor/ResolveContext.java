package SeldaLor;

/** Resolves the source of a term joined from two terms of possibly different sources. */
public class ResolveContext {
	/** The common source of both, or null when they come from different sources. */
	public TermSource join(TermSource first, TermSource second) throws Exception {
		// A null side takes the other's source; both null gives null.
		if (first == null || second == null)
			return first == null ? second : first;
		// Distinct objects with names equal ignoring case count as one source.
		return first == second || PlatformUtil.equalsIgnoreCase(first.getName(), second.getName()) ? first : null;
	}
}
