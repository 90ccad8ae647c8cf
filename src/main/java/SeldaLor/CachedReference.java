package SeldaLor;

/**
 * A reference that carries cache entries and the cached and distinct flags.
 *
 */
public
class CachedReference
  extends BaseReference
{
  private CacheMap<CacheEntry> entries = new CacheMap<CacheEntry>();

  /**
     * If true, do not use the cache.
     */
  private boolean notCached;

  /**
   * If true, enforce distinct.
   */
  private boolean distinct;

  /**
   * Constructs a new CachedReference instance.
   */
  public
  CachedReference(BaseReference ref) {
    // Flags are copied from a CachedReference. For any other reference, caching is on and distinct
    // is off.
    this(
      ref,
      ref instanceof CachedReference ?
        ((CachedReference)ref).isCached() :
        true,
      ref instanceof CachedReference ?
        ((CachedReference)ref).isDistinct() :
        false);
  }

  /**
   * Constructs a new CachedReference instance.
   */
  public
  CachedReference(BaseReference ref, boolean isCached, boolean isDistinct) {
    super(ref.getOptions());
    this.notCached = !isCached;
    this.distinct = isDistinct;
    // Runs after the flags are set. copyFrom replaces entries with a clone of the source's, so the
    // two instances do not share one map.
    this.copyFrom(ref);
  }

  /**
   * Get the entries in this instance.
   */
  public
  CacheMap<CacheEntry> getEntries() {
    return this.entries;
  }

  /**
   * Make a clone of this object.
   */
  @Override
  public
  Object clone() {
    return new CachedReference(this);
  }

  /**
   * Initialize this instance from the supplied BaseElement instance.
   */
  @Override
  protected
  void copyFrom(BaseElement src) {
    super.copyFrom(src);
    if (src instanceof CachedReference) {
      this.entries = (CacheMap<CacheEntry>)((CachedReference)src).entries.clone();
    }
    else {
      this.entries = new CacheMap<CacheEntry>();
    }
  }

  /**
   * @return true if this CachedReference should use the cache, false otherwise
   */
  public
  boolean isCached() {
    return !notCached;
  }

  /**
   * @return true if distinct should be enforced
   */
  public boolean isDistinct() {
    return distinct;
  }

} // End of CachedReference class.
