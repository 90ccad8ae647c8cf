/*
 * Abstract base that holds one TreeNode given at construction.
 */
package SeldaLor;

public abstract class NodeHolder {

   TreeNode node;


   public NodeHolder(TreeNode node) {
      this.node = node;
   }

   public TreeNode getNode() {
      return this.node;
   }
}
