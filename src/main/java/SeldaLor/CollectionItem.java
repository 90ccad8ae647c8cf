/*
 * Holds one name, fixed at construction, with a text value that can be replaced later.
 */
package SeldaLor;

/** A named value held in an ItemCollection. */
class CollectionItem {
  private final String name;
  private String value;

  public CollectionItem(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
