package SeldaLor;

/**
 * Two cache targets as one: names go through the first, then the second; the age and the retry
 * setting are the second's (the settings of the run) when it has them, else the first's.
 */
public class CompositeCacheTarget implements CacheTarget {
	private final CacheTarget first;
	private final CacheTarget second;

	public CompositeCacheTarget(CacheTarget first, CacheTarget second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public String getColumnName(String name) {
		return second.getColumnName(first.getColumnName(name));
	}

	@Override
	public int getCacheAge() {
		return second.getCacheAge() > 0 ? second.getCacheAge() : first.getCacheAge();
	}

	@Override
	public boolean isAllowRetry() {
		return second.isAllowRetry() || first.isAllowRetry();
	}
}
