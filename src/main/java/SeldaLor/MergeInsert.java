package SeldaLor;

/**
 * WHEN NOT MATCHED THEN INSERT (columns) VALUES (values): each column carries its value.
 */
public class MergeInsert extends NodeHolder {
	private final CacheMap<CacheEntry> values;

	public MergeInsert(CacheMap<CacheEntry> values) {
		super(NodeType.MERGE_INSERT);
		// Kept as passed in, so later changes by the caller show here.
		this.values = values;
	}

	public CacheMap<CacheEntry> getValues() {
		return values;
	}
}
