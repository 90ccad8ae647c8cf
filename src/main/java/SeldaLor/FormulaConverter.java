/*
 * Converts a translated expression tree into a tree of formula nodes by recursive dispatch on each
 * expression's runtime type. convert is the entry point and calls itself on every child. CASE
 * expressions, and function calls named CASE, go through convertCase by argument position. Other
 * function calls go through convertFunction, which maps a set of names to dedicated node types and
 * falls back to a generic FunctionNode. The class holds no fields, so the shared static instance
 * can be reused across conversions.
 */
package SeldaLor;

import java.util.ArrayList;
import java.util.List;

public class FormulaConverter implements ExpressionConverter {
  public static FormulaConverter instance = new FormulaConverter();

  public FormulaConverter() { }
  
  /**
   * For binary forms the left operand is converted before the right, so an error in the left side
   * surfaces first. Any type not matched below raises a Formula error.
   */
  @Override
  public FormulaNode convert(TranslatedExpression expr) throws Exception {
    if (expr instanceof TypedLiteral) return new ConstantNode(expr.getValue());
    if (expr instanceof LogicalExpression) {
      LogicalExpression tmp = (LogicalExpression)expr;
      FormulaNode lhs = convert(tmp.getLeft());
      LogicalOperator op = tmp.getOperator();
      FormulaNode rhs = convert(tmp.getRight());
      return new LogicalNode(lhs, op, rhs);
    }
    if (expr instanceof PredicateExpression) {
      PredicateExpression pb_tmp = (PredicateExpression)expr;
      // A FALSE predicate becomes a boolean FALSE constant without converting either operand.
      if (pb_tmp.getOperator() == PredicateOperator.FALSE)
        return new ConstantNode(new TypedValue(DataType.BOOLEAN, "FALSE"));

      FormulaNode lhs = convert(pb_tmp.getLeft());
      PredicateOperator op = pb_tmp.getOperator();
      // When the right side is a list, every item is converted in order and passed as a list
      // instead of a single right node.
      if (pb_tmp.getRight() instanceof ListExpression) {
        TranslatedExpression[] vals_ = ((ListExpression)pb_tmp.getRight()).getItems().getItems().toArray(new TranslatedExpression[0]);
        List vals = new ArrayList(vals_.length);
        for (int i = 0; i < vals_.length; i++) {
          vals.add(convert(vals_[i]));
        }
        return new PredicateNode(lhs, op, vals);
      }
      else {
        FormulaNode rhs = convert(pb_tmp.getRight());
        return new PredicateNode(lhs, op, rhs);
      }
    }
    // A CASE expression is first turned into its function form so convertCase can read its
    // arguments by position.
    if (expr instanceof CaseExpression) return convertCase(((CaseExpression)expr).asFunction());
    if (expr instanceof FunctionExpression) return convertFunction((FunctionExpression)expr);
    if (expr instanceof ReferenceExpression) {
      ReferenceExpression tmp = (ReferenceExpression)expr;
      return new ReferenceNode(tmp);
    }
    if (expr instanceof ConstantExpression) return convertConstant((ConstantExpression)expr);
    // Parentheses produce no node of their own; the inner expression's node is returned directly.
    if (expr instanceof ParenthesizedExpression) return convert(((ParenthesizedExpression)expr).getInner());
    if (expr instanceof UnaryExpression) {
      UnaryExpression tmp = (UnaryExpression)expr;
      return new UnaryNode(convert(tmp.getOperand()));
    }

    if (expr instanceof OperatorExpression) {
      OperatorExpression tmp = (OperatorExpression)expr;
      FormulaNode lhs = convert(tmp.getLeft());
      String op = tmp.getOperator();
      FormulaNode rhs = convert(tmp.getRight());
      return new ArithmeticNode(lhs, op, rhs);
    }
    if (expr instanceof SubqueryExpression) return new SubqueryNode((SubqueryExpression)expr);
    // A bare select query is wrapped in a SubqueryExpression, so it yields the same node type as
    // an explicit subquery.
    if (expr instanceof SelectQuery) return new SubqueryNode(new SubqueryExpression((QueryStatement)(Object)expr));
    // With interval support enabled, an interval expression converts to null. With it disabled,
    // this test fails and the expression falls through to the later checks.
    if ((expr instanceof IntervalExpression) && FeatureFlags.current.isEnabled(Feature.SupportIntervalExpressions, false)) 
      return null;
    
    if (expr instanceof VariableExpression) return new VariableNode(((VariableExpression)expr).getName());
    
    if (expr instanceof NestedQueryExpression) {
      NestedQueryExpression tmp = (NestedQueryExpression)expr;
      // A nested query is wrapped as a subquery expression but held in a ReferenceNode, not a
      // SubqueryNode.
      ReferenceNode mx = new ReferenceNode(new SubqueryExpression(tmp.getQuery()));
      return mx;
    }

    // A null expression fails every instanceof test above, so it lands here and converts to null,
    // leaving a null child in its parent node.
    if (expr == null) return null;
    throw ErrorFactory.create("Formula", "Unsupported expression.");
  }
  
  /**
   * Arguments are read by position: index 0 is the optional case operand (null skips it), then
   * WHEN/THEN pairs, then an optional trailing ELSE. For example, six arguments [x, w1, t1, w2,
   * t2, e] give outer x, two when clauses and ELSE e, while five arguments give the same pairs and
   * no ELSE.
   */
  protected FormulaNode convertCase(FunctionExpression expr) throws Exception {
    CacheMap exprs = expr.getArguments();
    FormulaNode outer = null;
    // An empty list is rejected because index 0 is always read.
    if (exprs.size() == 0) throw ErrorFactory.create("Formula", "Invalid CASE clause.");
    
    // (size - 1) / 2 is only the initial capacity, matching the number of WHEN/THEN pairs.
    List whens = new ArrayList((exprs.size() - 1) / 2);
    int i = 0;

    TranslatedExpression e = (TranslatedExpression)exprs.get(i);
    if (e != null)
      outer = convert(e);
    
    for (i = 1; i + 1 < exprs.size();) {
      TranslatedExpression when = (TranslatedExpression)exprs.get(i++);
      FormulaNode whenx = convert(when);

      if (i >= exprs.size()) throw ErrorFactory.create("Formula", "It expects the THEN clause.");
      
      TranslatedExpression then = (TranslatedExpression)exprs.get(i++);
      FormulaNode thenx = convert(then);
      whens.add(new WhenClause(whenx, thenx));
    }
    
    WhenClause alternative = null;
    if (i < exprs.size()) {
      TranslatedExpression tmp = (TranslatedExpression)exprs.get(i);
      FormulaNode elsex = convert(tmp);
      // The ELSE branch is stored as a when clause keyed by ConstantNode.DEFAULT, kept apart from
      // the whens list.
      alternative = new WhenClause(ConstantNode.DEFAULT, elsex);
    }
    
    return new CaseNode(expr, outer, whens, alternative);
  }
  
  protected FormulaNode convertConstant(ConstantExpression expr) throws Exception {
    return new ConstantNode(expr.getValue());
  }

  /**
   * Name matches ignore case. CASE goes to convertCase before any argument is converted. Every
   * other name has all its arguments converted in order first, then is tested against the fixed
   * names below, and the first match wins.
   */
  protected FormulaNode convertFunction(FunctionExpression expression) throws Exception {
    String fun = expression.getName();
    if (PlatformUtil.equalsIgnoreCase("CASE", fun)) return convertCase(expression);
    
    CacheMap v = expression.getArguments();
    List exprs = new ArrayList(v.size());
    for (int i = 0; i < v.size(); i++) {
      TranslatedExpression elem = (TranslatedExpression)v.get(i);
      FormulaNode rs = convert(elem);
      exprs.add(rs);
    }
    
    if (PlatformUtil.equalsIgnoreCase("CAST", fun)) {
      return new CastNode(expression, exprs);
    }
    if (PlatformUtil.equalsIgnoreCase("GREATEST", fun)) {
      return new GreatestNode(expression, exprs);
    }
    if (PlatformUtil.equalsIgnoreCase("LEAST", fun)) {
      return new LeastNode(expression, exprs);
    }
    if (PlatformUtil.equalsIgnoreCase("EXPR", fun)) {
      return new ExprCallNode(expression, exprs);
    }
    if (PlatformUtil.equalsIgnoreCase("ISNULL", fun)) {
      return new IsNullNode(expression, exprs);
    }
    if (PlatformUtil.equalsIgnoreCase("SUM", fun)) {
      return new SumNode(expression, exprs);
    }
    if (PlatformUtil.equalsIgnoreCase("AVG", fun)) {
      return new AvgNode(expression, exprs);
    }
    if (PlatformUtil.equalsIgnoreCase("NEGATE", fun)) {
      return new NegateNode(expression, exprs);
    }
    if (PlatformUtil.equalsIgnoreCase("_ROW_NUMBER_", fun)) {
      return new RowNumberNode(expression, exprs);
    }
    if (PlatformUtil.equalsIgnoreCase("MOD", fun)) {
      return new ModNode(expression, exprs);
    }

    // JSON functions
    if (PlatformUtil.equalsIgnoreCase("JSON_EXTRACT", fun) || PlatformUtil.equalsIgnoreCase("JSON_COUNT", fun) || PlatformUtil.equalsIgnoreCase("JSON_SUM", fun) || PlatformUtil.equalsIgnoreCase("JSON_MIN", fun) || PlatformUtil.equalsIgnoreCase("JSON_MAX", fun)) {
      // All five JSON names share one node type, which also receives the name as written in the
      // call.
      return new JsonFunctionNode(expression, fun, exprs);
    }
    
    // any other function
    return new FunctionNode(expression, expression.getName(), exprs);
  }
}
