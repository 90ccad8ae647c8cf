/*
 * Provides the shared base for query plan nodes. It keeps a name, a parent link, a child list, a
 * stored result and a cached column template. Subclasses supply the elements, binding, execution
 * and the result and column factories. resolveResult returns a result stored through setResult and
 * otherwise falls back to createResult. The flag queries, such as isUpdatable or isOrdered, defer
 * to the parent and are false at a node with no parent. Equivalence compares names
 * case-insensitively, then compares the element lists pairwise in order.
 */
package SeldaLor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractQueryNode extends QueryObject implements QueryNode {

   private QueryNode parentNode;
   private String nodeName;
   /**
    * hasChild matches children by reference, so two equal but distinct objects count as different.
    * Duplicates may be added, and removeChild uses ArrayList.remove, which drops only the first
    * entry that is equal by equals().
    */
   private ArrayList<Object> children = new ArrayList();
   private ResultData resultSet = null;
   /**
    * Built once, on the first getColumn call, from that call's index and kind. Later calls reuse
    * it whatever kind they pass, and only the index they pass changes.
    */
   private Column cachedResult;


   /**
    * Passes null up to QueryObject. The parent is set only here, so it stays fixed for the node's
    * lifetime.
    */
   protected AbstractQueryNode(String nodeName, QueryNode parentNode) {
      super(null);
      this.parentNode = parentNode;
      this.nodeName = nodeName;
   }

   protected Column createColumn(int index) {
      String alias = this.getAlias();
      // A null alias becomes the empty string, so the descriptor's two alias arguments are never
      // null.
      alias = alias == null?"":alias;
      return new ColumnDescriptor(index, "", "", alias, alias, this.getName(), this.getDisplayName(), -99, 0, 0, 0, 0, false, false, false, true, true, false, false, null, null, null);
   }

   public boolean isTemporary() {
      return false;
   }

   public boolean isSystem() {
      return false;
   }

   @Override
   public void setResult(ResultData result) {
      this.resultSet = result;
   }

   @Override
   public ResultData getResult() {
      return this.resultSet;
   }

   @Override
   public Column getColumn(int index, int kind) {
      if(this.cachedResult == null) {
         this.cachedResult = this.createColumn(index, kind);
      }

      return ColumnDescriptor.copyOf(index, this.cachedResult.getLabel(), this.cachedResult.getName(), this.cachedResult.getTableName(), this.cachedResult.getTypeName(), this.cachedResult);
   }

   @Override
   public String getName() {
      return this.nodeName;
   }

   @Override
   public QueryNode getParent() {
      return this.parentNode;
   }

   @Override
   public void addChild(Object child) {
      this.children.add(child);
   }

   public void removeChild(Object child) {
      this.children.remove(child);
   }

   @Override
   public boolean hasChild(Object child) {
      if(child == null) {
         return false;
      } else {
         // Linear scan by reference equality. It returns true at the first child identical to the
         // argument and false once the children run out.
         Iterator iterator = this.children.iterator();

         Object current;
         do {
            if(!iterator.hasNext()) {
               return false;
            }

            current = iterator.next();
         } while(child != current);

         return true;
      }
   }

   @Override
   public boolean hasAnyChild(List<Object> candidates) {
      if(candidates == null) {
         return false;
      } else {
         // Returns true as soon as one candidate is a child by reference, so the cost is up to
         // candidates times children comparisons. An empty list yields false.
         Iterator iterator = candidates.iterator();

         Object current;
         do {
            if(!iterator.hasNext()) {
               return false;
            }

            current = iterator.next();
         } while(!this.hasChild(current));

         return true;
      }
   }

   @Override
   public boolean isEquivalent(QueryNode other, QueryContext queryContext) throws Exception {
      // Names are compared first, case-insensitively, and elementsEqual runs only when they match.
      // A null other throws NullPointerException at other.getName().
      return !PlatformUtil.equalsIgnoreCase(this.getName(), other.getName())?false:elementsEqual(this, other, queryContext);
   }

   public static boolean elementsEqual(QueryNode first, QueryNode second, QueryContext queryContext) throws Exception {
      List firstElements = first.getElements();
      List secondElements = second.getElements();
      // If exactly one list is null the nodes are unequal. If both are null they are equal, so a
      // node with no element list matches another with none.
      if(firstElements == null ^ secondElements == null) {
         return false;
      } else if(firstElements == null && secondElements == null) {
         return true;
      } else if(firstElements.size() != secondElements.size()) {
         return false;
      } else {
         // Elements must match position by position, so the same elements in another order compare
         // unequal. The casts assume both lists hold NodeElement objects.
         for(int i = 0; i < firstElements.size(); ++i) {
            NodeElement element = (NodeElement)firstElements.get(i);
            if(!element.matches((NodeElement)secondElements.get(i), queryContext)) {
               return false;
            }
         }

         return true;
      }
   }

   @Override
   public ResultData resolveResult(ExecutionContext executionContext) throws Exception {
      // A result given to setResult takes precedence. Otherwise createResult runs on every call,
      // because its output is not stored here.
      return this.resultSet != null?this.resultSet:this.createResult(executionContext);
   }

   @Override
   public abstract void replaceElement(NodeElement oldElement, NodeElement newElement);

   @Override
   public abstract List<NodeElement> getElements();

   @Override
   public abstract boolean isResolved();

   @Override
   public abstract String getAlias();

   @Override
   public abstract void bind(QueryContext queryContext) throws Exception;

   @Override
   public abstract ResultData execute(ExecutionContext executionContext) throws Exception;

   @Override
   public abstract QueryNode[] getSources();

   @Override
   public abstract int getKind();

   @Override
   public void setDepth(int depth) {
   }

   @Override
   public abstract int getDepth();

   @Override
   public void setIndex(int index) {
   }

   @Override
   public String getDisplayName() {
      return this.getName();
   }

   @Override
   public boolean isUpdatable() {
      // Each of these flags returns the parent's answer, which may come from further up the chain.
      // A node without a parent reports false, and a subclass that overrides a flag answers for
      // the nodes below it.
      return this.getParent() != null && this.getParent().isUpdatable();
   }

   @Override
   public boolean isCached() {
      return this.getParent() != null && this.getParent().isCached();
   }

   @Override
   public boolean isOrdered() {
      return this.getParent() != null && this.getParent().isOrdered();
   }

   @Override
   public boolean isGrouped() {
      return this.getParent() != null && this.getParent().isGrouped();
   }

   @Override
   public boolean isNested() {
      return this.getParent() != null && this.getParent().isNested();
   }

   @Override
   public boolean isCorrelated() {
      return this.getParent() != null && this.getParent().isCorrelated();
   }

   @Override
   public boolean isRemote() {
      return this.getParent() != null && this.getParent().isRemote();
   }

   @Override
   public void accept(PlanVisitor visitor) {
   }

   protected abstract ResultData createResult(ExecutionContext executionContext) throws Exception;

   protected abstract Column createColumn(int index, int kind);

   @Override
   public void reset() {
   }
}
