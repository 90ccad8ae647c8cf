package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/** An ordered collection of items; subclasses give typed access to them. */
class CollectionBase {
  protected final List<Object> items = new ArrayList<>();

  public void add(Object item) {
    items.add(item);
  }

  /**
   * Shifts later items down one place; an index outside 0..size-1 throws.
   */
  public Object remove(int index) {
    return items.remove(index);
  }

  public int size() {
    return items.size();
  }

  public void clear() {
    items.clear();
  }
}
