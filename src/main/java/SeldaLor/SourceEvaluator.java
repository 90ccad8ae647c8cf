package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * The evaluator for a data source that reads tables with simple conditions: it takes a SELECT in
 * part, leaving to the client LIKE, EXISTS and sub-queries, every function, arithmetic, and all
 * but the WHERE clause.
 */
public class SourceEvaluator implements Evaluator {
	@Override
	public EvalResult evaluate(Command command) throws Exception {
		BaseElement e = command.getStatement();
		// Only a SELECT is taken in part. Any other statement gets the status None.
		if (!(e instanceof QueryStatement)) {
			return new EvalResult(EvalStatus.None);
		}
		List<Object> unsupported = new ArrayList<>();
		unsupported.add(Operator.LIKE);
		unsupported.add(Operator.NOT_LIKE);
		unsupported.add(Operator.EXISTS);
		unsupported.add(PartialClause.GROUP_BY);
		// The arithmetic and concatenation operators, given by their symbol text.
		for (String op : new String[] { "+", "-", "*", "/", "%", "||" }) {
			unsupported.add(op);
		}
		// Only functions in the WHERE are collected, including nested ones, once for each place
		// they occur.
		collectFunctions(((QueryStatement) e).getCriteria(), unsupported);
		return new EvalResult(EvalStatus.Partial, unsupported);
	}

	private static void collectFunctions(TranslatedExpression e, List<Object> out) {
		if (e == null) {
			return;
		}
		// A function is added and then still descended into, so functions in its arguments are
		// listed as well.
		if (e instanceof FunctionExpression) {
			out.add(e);
		}
		for (TranslatedExpression c : ExprEvaluator.children(e)) {
			collectFunctions(c, out);
		}
	}
}
