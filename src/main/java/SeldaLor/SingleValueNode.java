/*
 * A ValueNode whose size is set to 1 on construction and set back to 1 after every reset.
 */
package SeldaLor;

public class SingleValueNode extends ValueNode {

   public SingleValueNode(Object first, Object second) {
      super(first, second);
      this.setSize(1);
   }

   @Override
   public void reset() {
      super.reset();
      this.setSize(1);
   }
}
