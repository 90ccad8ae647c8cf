/*
 * Holds a small XML tree in memory and writes it back as text. An element keeps ordered attribute
 * nodes and child nodes, while an attribute keeps only its name and text. toString recurses
 * through the children, escaping text and attribute values but not names.
 */
package SeldaLor;

import java.util.Vector;

/** An XML element (name, attributes, text, children) or an attribute (name and text). */
public class XmlNode {
   private final String name;
   private final String text;
   private final boolean attribute;
   private final Vector<XmlNode> attributes = new Vector<XmlNode>();
   private final Vector<XmlNode> children = new Vector<XmlNode>();

   XmlNode(String name, String text, boolean attribute) {
      this.name = name;
      // Null text is stored as empty, so toString and its emptiness check never meet null.
      this.text = text == null ? "" : text;
      this.attribute = attribute;
   }

   public String getName() {
      return this.name;
   }

   public String getText() {
      return this.text;
   }

   public boolean isAttribute() {
      return this.attribute;
   }

   public void addAttribute(XmlNode node) {
      this.attributes.add(node);
   }

   public String getAttribute(String attributeName) {
      for (XmlNode a : this.attributes) {
         // The first attribute of that name wins, and names compare case-sensitively.
         if (a.name.equals(attributeName)) {
            return a.text;
         }
      }
      return null;
   }

   public void addChild(XmlNode child) {
      this.children.add(child);
   }

   public Vector<XmlNode> getChildren() {
      return this.children;
   }

   /** The node as XML text. */
   @Override
   public String toString() {
      if (this.attribute) {
         return this.name + "=\"" + escape(this.text) + "\"";
      }
      StringBuilder sb = new StringBuilder("<").append(this.name);
      for (XmlNode a : this.attributes) {
         sb.append(' ').append(a);
      }
      // With no text and no children the element closes itself, as in <item id="1"/>.
      if (this.text.isEmpty() && this.children.isEmpty()) {
         return sb.append("/>").toString();
      }
      // Text is written before the children, so mixed content comes out with all text first.
      sb.append('>').append(escape(this.text));
      for (XmlNode c : this.children) {
         sb.append(c);
      }
      return sb.append("</").append(this.name).append('>').toString();
   }

   static String escape(String s) {
      return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
   }
}
