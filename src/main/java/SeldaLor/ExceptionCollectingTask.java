/*
 * For each criteria node passing isValidStatement, runs a fresh CriteriaChecker on a new
 * SqlContext and appends any exception to the caller's list, so one failure does not stop
 * processing.
 */
package SeldaLor;

import java.util.List;

final class ExceptionCollectingTask extends NodeProcessor {

	private List<Exception> exceptions;

	public ExceptionCollectingTask(MetaModel metaModel,
			List<Exception> exceptions) {
		super(NodeKind.Criteria, metaModel);
		this.exceptions = exceptions;
	}

	@Override
	protected void apply(BaseElement node) {

		SqlContext flowContext = new SqlContext(node);
		try {
			new CriteriaChecker().check(flowContext);
		} catch (Exception ex) {
			exceptions.add(ex);
		}
	}

	@Override
	protected boolean accepts(BaseElement node) {

		return isValidStatement(node);
	}

}
