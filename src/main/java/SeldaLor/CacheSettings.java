package SeldaLor;

/**
 * The cache settings of a run: the cache age, whether a failed write may be retried, and the
 * identifier pattern of the cache database (a regular expression of the characters its names
 * may use; any other character of a column name becomes '_').
 */
public class CacheSettings implements CacheTarget {
	private int cacheAge;
	private boolean allowRetry;
	private String identifierPattern;

	public void setCacheAge(int cacheAge) {
		this.cacheAge = cacheAge;
	}

	@Override
	public int getCacheAge() {
		return cacheAge;
	}

	public void setAllowRetry(boolean allowRetry) {
		this.allowRetry = allowRetry;
	}

	@Override
	public boolean isAllowRetry() {
		return allowRetry;
	}

	public void setIdentifierPattern(String identifierPattern) {
		this.identifierPattern = identifierPattern;
	}

	public String getIdentifierPattern() {
		return identifierPattern;
	}

	@Override
	public String getColumnName(String name) {
		// Without a pattern, or for a null name, the name passes through unchanged.
		if (PlatformUtil.isNullOrEmpty(identifierPattern) || name == null) {
			return name;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			// Each character is matched alone against the whole pattern, so the pattern must
			// describe one character: "[A-Za-z0-9]" turns "Order Date" into "Order_Date".
			String c = name.substring(i, i + 1);
			sb.append(c.matches(identifierPattern) ? c : "_");
		}
		return sb.toString();
	}
}
