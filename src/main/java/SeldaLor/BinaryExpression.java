/*
 * Holds the two optional operands of a binary node and provides the tree operations over them:
 * replacing a child, testing constancy, visiting left then right, and listing children from a
 * lazily built cache. Both evaluation paths check that both operands are set, evaluate left then
 * right, and pass the pair to a subclass hook (doEvaluate through evaluateWith and combineResults,
 * evaluate through evaluate and combineValues).
 */
package SeldaLor;

import java.util.ArrayList;
import java.util.List;

public abstract class BinaryExpression extends AbstractExpression {
  private ExprNode left = null;
  private ExprNode right = null;
  /**
   * Built on demand by getChildren; each setter clears it so the next call rebuilds it from the
   * current operands.
   */
  private List<ExprNode> childrenCache = null;

  protected BinaryExpression(String name, ExprType nodeType) {
    super(name, nodeType);
  }

  void setLeft(ExprNode left) {
    this.left = left;
    childrenCache = null;
  }

  void setRight(ExprNode right) {
    this.right = right;
    childrenCache = null;
  }

  ExprNode getLeft() {
    return left;
  }

  ExprNode getRight() {
    return right;
  }

  @Override
  public void replaceChild(ExprNode child, ExprNode replacement) {
    // Both checks run, so a node that is both operands is replaced on both sides.
    if (left == child) {
      setLeft(replacement);
    }
    if (right == child) {
      setRight(replacement);
    }
  }

  @Override
  public boolean isConstant() {
    // A missing operand counts as constant, so a node with no operands is constant.
    return (left == null || left.isConstant()) && (right == null || right.isConstant());
  }

  @Override
  public void visit(ExprVisitor visitor)
          throws Exception {
    if (left != null)
      left.visit(visitor);
    if (right != null)
      right.visit(visitor);
  }

  @Override
  public List<ExprNode> getChildren() {
    if (childrenCache != null) {
      return childrenCache;
    }

    // With no operands the cache stays null, so null is returned rather than an empty list.
    if (left != null || right != null) {
      childrenCache = new ArrayList<ExprNode>();

      if (left != null)
        childrenCache.add(left);

      if (right != null)
        childrenCache.add(right);
    }

    return childrenCache;
  }

  @Override
  protected EvalResult doEvaluate(EvalContext context) throws Exception {
    Check.require(left != null && right != null);

    EvalResult leftResult = left.evaluateWith(context);
    EvalResult rightResult = right.evaluateWith(context);

    return combineResults(leftResult, rightResult);
  }

  @Override
  public EvalResult evaluate(EvalContext context) throws Exception {
    Check.require(left != null && right != null);

    EvalResult leftValue = left.evaluate(context);
    EvalResult rightValue = right.evaluate(context);

    return combineValues(leftValue, rightValue);
  }

  abstract protected EvalResult combineResults(EvalResult leftResult, EvalResult rightResult);
  abstract protected EvalResult combineValues(EvalResult leftValue, EvalResult rightValue);
}
