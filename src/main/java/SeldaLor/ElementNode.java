/*
 * Describes one simple data element of a schema tree and how it compares with and serializes to
 * other nodes. The kind code 1 and the leaf count of 1 tell callers working on plain SchemaNode
 * values that this node is a single leaf. matches() relies on that kind code before it casts.
 * toSchema() writes the element as a "de" XML element whose attributes carry the fields and whose
 * text is the description.
 */
package SeldaLor;

import java.util.Vector;

/** A simple data element of a schema: data type code, size, decimal scale and description. */
public class ElementNode extends SchemaNode {
   private int dataType;
   private int size;
   private int scale;
   private String description = "";

   @Override
   public int getKind() {
      // matches() checks for this code before it casts another node to ElementNode, so a different
      // node type must not return 1.
      return 1;
   }

   @Override
   public int countLeaves() {
      // A simple element holds no children, so it always counts as exactly one leaf.
      return 1;
   }

   public int getDataType() {
      return this.dataType;
   }

   public void setDataType(int dataType) {
      this.dataType = dataType;
   }

   public int getSize() {
      return this.size;
   }

   public void setSize(int size) {
      this.size = size;
   }

   public int getScale() {
      return this.scale;
   }

   public void setScale(int scale) {
      this.scale = scale;
   }

   public String getDescription() {
      return this.description;
   }

   public void setDescription(String description) {
      // A null is stored as an empty string, so getDescription and toSchema never get null.
      this.description = description == null ? "" : description;
   }

   @Override
   public boolean matches(SchemaNode other) {
      // The kind test comes first so the cast below cannot fail, and the base class's own
      // comparison must also succeed.
      if (other.getKind() != 1 || !super.matches(other)) {
         return false;
      }
      ElementNode element = (ElementNode) other;
      // The description is left out of the comparison, so two elements whose descriptions differ
      // still match.
      return this.dataType == element.dataType && this.size == element.size && this.scale == element.scale;
   }

   @Override
   public XmlNode toSchema() {
      // The attribute order here is the order written, and minOccurs and maxOccurs come from the
      // base node.
      Vector attributes = new Vector();
      attributes.add(XmlNodes.attribute("name", this.getName()));
      attributes.add(XmlNodes.attribute("type", this.dataType));
      attributes.add(XmlNodes.attribute("size", this.size));
      attributes.add(XmlNodes.attribute("scale", this.scale));
      attributes.add(XmlNodes.attribute("minOccurs", this.getMinOccurs()));
      attributes.add(XmlNodes.attribute("maxOccurs", this.getMaxOccurs()));
      return XmlNodes.element("de", attributes, this.description);
   }
}
