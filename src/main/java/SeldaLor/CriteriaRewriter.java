/*
 * Prunes criteria that depend on unusable columns. In the criteria clause, rewriteSelectable
 * returns null for a column reference when the table found for the context's full name lacks that
 * column or marks it unselectable. rewriteCondition then treats null children as removed: a
 * comparison losing a side disappears, and a logical node is rebuilt, reduced to one side or
 * dropped. Other conditions go to the base QueryRewriter.
 */
package SeldaLor;

import java.util.Hashtable;

/**
 * Rewrites criteria expressions, dropping column references whose columns
 * are missing or not selectable.
 */
class CriteriaRewriter extends QueryRewriter {
  private final Hashtable<String, TableDef> tableByName;
  /**
   * Picks the table for every column reference, whatever qualifier the reference itself carries.
   */
  private final QualifiedName context;

  public CriteriaRewriter(Hashtable<String, TableDef> tableByName, QualifiedName context) {
    this.tableByName = tableByName;
    this.context = context;
  }

  @Override
  protected Expression rewriteSelectable(Expression selectable) throws Exception {
    if (ClauseType.CRITERIA == currentClause) {
      if (selectable instanceof ColumnRef) {

        // Use the qualname to determine which table the column references
        String key = PlatformUtils.toUpperKey(context.getFullName());
        // When no table is known under the upper-cased key, the reference is kept and handed to
        // the base rewrite.
        if (tableByName.containsKey(key)) {
          TableDef table = tableByName.get(key);
          Column column = table.getColumn(selectable.getName());
          if (column == null || !column.isSelectable())
            return null;
        }
      }
    }
    return super.rewriteSelectable(selectable);
  }

  @Override
  protected Condition rewriteCondition(Condition input) throws Exception {
    if (input instanceof LogicalExpression) {
      LogicalExpression parent = (LogicalExpression) input;
      // A rewritten child comes back as the same object when untouched, a new one when changed, or
      // null when removed. Example: (a = 1 AND b = 2) with b removed becomes a = 1, while the same
      // OR is dropped whole.
      TranslatedExpression left = rewriteValue(parent.getLeft());
      TranslatedExpression right = rewriteValue(parent.getRight());

      // Children are unchanged, so a same-column pair under AND can be collapsed (an OR keeps both).
      if (left == parent.getLeft() && right == parent.getRight()) {
        if (parent.getOperator() == LogicalOperator.And && left instanceof ComparisonExpression && right instanceof ComparisonExpression) {
          ComparisonExpression leftChild = (ComparisonExpression) left;
          ComparisonExpression rightChild = (ComparisonExpression) right;
          
          // where (field = 'a' and field = 'b')
          if (leftChild.getLeft() instanceof ColumnRef && rightChild.getLeft() instanceof ColumnRef) {
            ColumnRef leftColumn = (ColumnRef) leftChild.getLeft();
            ColumnRef rightColumn = (ColumnRef) rightChild.getLeft();

            // Names match ignoring case. Example: (a = 1 AND a > 0) returns the a = 1 side; when
            // neither side uses EQUAL, the whole AND is kept.
            if (PlatformUtils.equalsIgnoreCase(leftColumn.getName(), rightColumn.getName())) {
              if (leftChild.getOperator() == Operator.EQUAL) {
                return (Condition)left;
              } else if (rightChild.getOperator() == Operator.EQUAL) {
                return (Condition)right;
              }
            }
          }
        }
        return parent;
      } else if (left != null && right != null)
        return new LogicalExpression(left, parent.getOperator(), right);
      else if (parent.getOperator() == LogicalOperator.Or)
        return null; // one side of an OR alone would lose the other side's rows
      else if (left != null)
        return (Condition) left;
      else if (right != null)
        return (Condition) right;
      else
        return null;
    } else if (input instanceof ComparisonExpression) {
      ComparisonExpression parent = (ComparisonExpression) input;
      TranslatedExpression left = rewriteValue(parent.getLeft());
      TranslatedExpression right = rewriteValue(parent.getRight());
      // A comparison cannot stand with one side removed, so a null on either side drops it.
      if (left == parent.getLeft() && right == parent.getRight())
        return parent;
      else if (left != null && right != null)
        return new ComparisonExpression(left, parent.getOperator(), right);
      else
        return null;
    } else {
      return super.rewriteCondition(input);
    }
  }
}
