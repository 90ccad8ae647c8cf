package SeldaLor;

import java.util.Vector;

/** Builds XmlNode elements and attributes. */
public class XmlNodes {
   /**
    * Sets the attribute flag on the node, unlike element.
    */
   public static XmlNode attribute(String name, String value) {
      return new XmlNode(name, value, true);
   }

   public static XmlNode attribute(String name, int value) {
      return new XmlNode(name, String.valueOf(value), true);
   }

   /** An element with the given attribute nodes and text. */
   public static XmlNode element(String name, Vector attributes, String text) {
      XmlNode node = new XmlNode(name, text, false);
      for (Object a : attributes) {
         // Each entry must be an XmlNode; any other type fails here with ClassCastException.
         node.addAttribute((XmlNode) a);
      }
      return node;
   }
}
