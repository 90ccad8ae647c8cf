/*
 * Models a schema group that holds an ordered list of child nodes and a list of extensions. Leaf
 * counting, matching and XML output all recurse through the children in order. Extensions appear
 * in XML output and in applyAll but are ignored by matches. Children added through addElement are
 * named after the group followed by their 1-based position.
 */
package SeldaLor;

import java.util.Vector;

public class ElementGroup extends SchemaNode {
   @Override
   public int getKind() {
      return 2;
   }

   @Override
   public int countLeaves() {
      // Sums the children's leaf counts, so an empty group gives 0 and nested groups contribute
      // their own leaves.
      int count = 0;

      for(int index = 0; index < this.items.size(); ++index) {
         count += ((SchemaNode)this.items.get(index)).countLeaves();
      }

      return count;
   }

   public int getItemCount() {
      return this.items.size();
   }

   public SchemaNode getItem(int index) {
      // Returns null for an index at or past the end.
      return index < this.items.size() ? (SchemaNode)this.items.get(index) : null;
   }

   public void addItem(SchemaNode item) {
      this.items.add(item);
   }

   public void addElement(int dataType, int size, int scale, boolean optional) {
      this.addElement(dataType, size, scale, optional, "");
   }

   public void addElement(int dataType, int size, int scale, boolean optional, String description) {
      // Example: in a group named "row" with two items, the new element is "row.3". optional sets
      // minOccurs to 0; otherwise the element keeps its default.
      ElementNode element = new ElementNode();
      // child names are the group name followed by the 1-based position
      element.setName(this.getName() + '.' + (this.getItemCount() + 1));
      element.setDataType(dataType);
      element.setSize(size);
      element.setScale(scale);
      element.setDescription(description);
      if(optional) {
         ((SchemaNode)element).setMinOccurs(0);
      }

      this.addItem(element);
   }

   public void addExtension(SchemaExtension extension) {
      this.extensions.add(extension);
   }

   public void setExtensions(Vector extensions) {
      // Keeps the given vector itself, so later changes the caller makes to it show up here.
      this.extensions = extensions;
   }

   public void applyAll(ItemTarget target, int first, String text, int second, int third, int fourth, ItemListener listener) {
      // Every extension receives the same arguments, in list order.
      for(int index = 0; index < this.extensions.size(); ++index) {
         ((SchemaExtension)this.extensions.get(index)).apply(target, first, text, second, third, fourth, listener);
      }

   }

   @Override
   public boolean matches(SchemaNode other) {
      // Groups match only if the base checks pass and the children match pairwise, in order, by
      // kind and content. A null list counts as empty, and extensions are not compared.
      if(other.getKind() != 2) {
         return false;
      } else if(!super.matches(other)) {
         return false;
      } else {
         ElementGroup otherGroup = (ElementGroup)other;
         Vector ownItems = this.items;
         Vector otherItems = otherGroup.items;
         if(ownItems == null) {
            ownItems = new Vector();
         }

         if(otherItems == null) {
            otherItems = new Vector();
         }

         if(ownItems.size() != otherItems.size()) {
            return false;
         } else {
            for(int index = 0; index < ownItems.size(); ++index) {
               SchemaNode ownItem = (SchemaNode)ownItems.get(index);
               SchemaNode otherItem = (SchemaNode)otherItems.get(index);
               if(ownItem.getKind() != otherItem.getKind() || !ownItem.matches(otherItem)) {
                  return false;
               }
            }

            return true;
         }
      }
   }

   @Override
   public XmlNode toSchema() {
      // Emits a "cde" element with name, minOccurs and maxOccurs attributes, with the children
      // first and the extensions after them.
      Vector attributes = new Vector();
      attributes.add(XmlNodes.attribute("name", this.getName()));
      attributes.add(XmlNodes.attribute("minOccurs", this.getMinOccurs()));
      attributes.add(XmlNodes.attribute("maxOccurs", this.getMaxOccurs()));
      XmlNode node = XmlNodes.element("cde", attributes, "");

      for(int index = 0; index < this.getItemCount(); ++index) {
         node.addChild(this.getItem(index).toSchema());
      }

      for(int index = 0; index < this.extensions.size(); ++index) {
         node.addChild(((SchemaExtension)this.extensions.get(index)).toNode());
      }

      return node;
   }

   private Vector items = new Vector();
   private Vector extensions = new Vector();
}
