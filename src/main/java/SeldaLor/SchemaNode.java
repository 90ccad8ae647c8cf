package SeldaLor;

/**
 * A node of an EDI schema: a name and an occurrence range. Subclasses tell their kind
 * (1 element, 2 group), how many leaf elements they hold and how they are written as schema XML.
 */
public abstract class SchemaNode {
   private String name = "";
   private int minOccurs = 1;
   private int maxOccurs = 1;

   public abstract int getKind();

   public abstract int countLeaves();

   public abstract XmlNode toSchema();

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public int getMinOccurs() {
      return this.minOccurs;
   }

   public void setMinOccurs(int minOccurs) {
      this.minOccurs = minOccurs;
   }

   public int getMaxOccurs() {
      return this.maxOccurs;
   }

   public void setMaxOccurs(int maxOccurs) {
      this.maxOccurs = maxOccurs;
   }

   /** Same name and occurrence range. */
   public boolean matches(SchemaNode other) {
      return other != null && this.name.equals(other.name) && this.minOccurs == other.minOccurs
            && this.maxOccurs == other.maxOccurs;
   }
}
