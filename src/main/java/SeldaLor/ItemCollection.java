/*
 * Gives typed access to collection items by position.
 */
package SeldaLor;

class ItemCollection extends CollectionBase {
  public CollectionItem itemAt(int index) {
    return (CollectionItem) items.get(index);
  }
}
