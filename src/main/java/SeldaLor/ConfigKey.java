package SeldaLor;

/**
 * Connection settings the engine reads, by their property names.
 */
public enum ConfigKey {
	PageSizeValueSource, FixedPageSize, PageSize, SQLEngineCacheSize, QueryPassthrough, FullClientFilter;
}
