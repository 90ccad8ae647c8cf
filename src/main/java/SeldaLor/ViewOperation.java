/*
 * Dispatches a named view operation with this object as row processor: processRow stores each
 * returned ParamSet in items, and after dispatch emitViews writes each one to the output row with
 * an id of list and view id joined by "|". An input id is split the same way into list and viewid
 * parameters, and a paging total from the last call is kept in resultCount.
 */
package SeldaLor;

/**
 * Runs a view operation, collects the views it returns and writes each of
 * them to the output, keyed by list and view id.
 */
public class ViewOperation extends CollectingOperation implements RowProcessor, Cursor {

	/**
	 * Stays -1 unless the last call reports a paging total.
	 */
	private int resultCount = -1;

	public static Cursor createOperation(String operation)
			throws InfoException {

		Cursor task = null;

		// Names match exactly, case included; an unmapped name throws.
		if (operation.equals("spsListViews"))
			task = new ListViewCollector();
		else if (operation.equals("spsAddView"))
			task = new AddViewOperation();
		else if (operation.equals("spsUpdateView"))
			task = new UpdateViewOperation();
		else if (operation.equals("spsDeleteView"))
			task = new DeleteViewOperation();
		else
			throw new InfoException("operation", "The operation ["
					+ operation + "] has not been mapped.");

		return task;
	}

	@Override
	public void execute(Context context) throws InfoException {

		initialize(context);
		if (PlatformUtil.isEmpty(context.getInput("operationname")))
			throw ErrorBuilder.create(
					"SharePointException",
					"The input, '{0}' must be specified.",
					new Object[] { "operationname" });

		String operationName = context.getInput("operationname");

		// Set the nextpage variable.
		params.put("nextpage", params.get("rows@next"));

		// Split the composite key.
		if (!PlatformUtil.isEmpty(context.getInput("id"))) {
			// An id such as "Docs|V1" sets list "Docs" and viewid "V1"; any other segment count
			// throws.
			String[] keySegs = PlatformUtil.split(context.getInput("id"), "|");
			if (keySegs.length != 2)
				throw ErrorBuilder.create("SharePoint Exception",
						"Invalid Id.", new Object[0]);
			params.put("list", keySegs[0]);
			params.put("viewid", keySegs[1]);
		}

		// Clears views from an earlier execute so only this dispatch's rows are emitted.
		items.clear();

		// Make call to collect view.
		((OperationRunner) context).dispatch(
				createOperation(operationName), params, this);

		if (lastCall != null && lastCall.getResult() != null
				&& lastCall.getResult().getPaging() != null
				&& lastCall.getResult().getPaging().hasTotal()) {
			this.resultCount = lastCall.getResult().getTotalCount();
		}

		// Write the collected views.
		emitViews();
	}

	/**
	 * Write collected items to output Row.
	 */
	public void emitViews() throws InfoException {

		for (int idx = 0; idx < items.size(); idx++) {
			// putAll adds to the same output row's params, so keys from a previous view stay
			// unless overwritten.
			ParamSet listView = (ParamSet) items
					.get(idx);
			((ParamRow) output.getRow()).getParams().putAll(listView.entries());

			output.setOutputValue("id", listView.getValue("list") + "|"
					+ listView.getValue("viewid"));
			output.emitRow();
		}

	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public void processRow(RequestParams entity) throws InfoException {
		ParamSet listView = ((ParamRow) entity).getParams();

		items.add(listView);
	}
}
