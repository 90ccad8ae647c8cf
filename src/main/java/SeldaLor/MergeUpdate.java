package SeldaLor;

/**
 * WHEN MATCHED THEN UPDATE SET c = e, ...
 */
public class MergeUpdate extends NodeHolder {
	private final CacheMap<CacheEntry> setList;

	public MergeUpdate(CacheMap<CacheEntry> setList) {
		super(NodeType.MERGE_UPDATE);
		// Kept as passed in; each SET column maps to its expression.
		this.setList = setList;
	}

	public CacheMap<CacheEntry> getSetList() {
		return setList;
	}
}
