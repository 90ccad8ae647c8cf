package SeldaLor;

/**
 * Matches two entries with equal keys whose source and target ids refer to each other.
 */
final class EqualityChecker implements EntryMatcher {

	private ValueComparer comparer = new ValueComparer();

	@Override
	public boolean matches(SyncEntry left, SyncEntry right) {
		
		// Keys must be equal first; then either entry's source id equal to the other's target id
		// is enough.
		if (!comparer.areEqual(left.getKey(), right.getKey())) {			
			return false;
		}

		boolean o;
		boolean t = PlatformUtil.isEqual(left.getSourceId(), right.getTargetId());
		boolean d = PlatformUtil.isEqual(right.getSourceId(), left.getTargetId());

		
		o = t || d;

		return o;
	}
}
