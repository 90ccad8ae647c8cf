package SeldaLor;

import java.util.Vector;

/**
 * A named value attached to a schema group (a note, code list or default). Applying it sets the
 * value on a target and reports it as one item to a listener.
 */
public class SchemaExtension {
   private final String name;
   private final String value;

   public SchemaExtension(String name, String value) {
      this.name = name;
      this.value = value == null ? "" : value;
   }

   public String getName() {
      return this.name;
   }

   public String getValue() {
      return this.value;
   }

   public void apply(ItemTarget target, int stringId, String category, int extension, int level, int width, ItemListener listener) {
      target.setAttribute(this.name, this.value);
      if (listener != null) {
         listener.onItem(stringId, category, extension, target.getPath(), this.name, this.value, this.name + "=" + this.value, level, 0, width);
      }
   }

   public XmlNode toNode() {
      Vector attributes = new Vector();
      attributes.add(XmlNodes.attribute("name", this.name));
      return XmlNodes.element("ext", attributes, this.value);
   }
}
