package SeldaLor;

import java.util.Hashtable;

/**
 * Runs an INSERT, UPDATE or DELETE of the engine (the parsed query of the run) against a table of
 * the OData service (sys_data's POST, MERGE and DELETE of the REST schema): an INSERT goes to
 * BatchRequestBuilder (one POST for one row; several rows come from a #temp table as one $batch,
 * and the #temp table is dropped after), an UPDATE to BatchUpdateOperation, and a DELETE is sent
 * per entity the WHERE gives (OperationBase.executeRequest).
 */
public class ODataWriter extends OperationBase {
	@Override
	public String getDescription() {
		return "sys_data write";
	}

	@Override
	public void execute(Context context) throws ConnectorException {
		prepare(context);
		ParsedQuery query = (ParsedQuery) query(context);
		context.setAttribute("query", query);
		if (operationType == OperationType.INSERT) {
			EntitySet set = query.getEntitySet();
			try {
				new BatchRequestBuilder().execute(context);
			} finally {
				// The #temp source is dropped whether the insert succeeds or throws; an insert
				// with no source drops nothing.
				if (set.getSource() != null) {
					TempTables.dropTable(set.getSource().getTable().getName());
				}
			}
		} else if (operationType == OperationType.UPDATE) {
			new BatchUpdateOperation().execute(context);
		} else {
			// Any type other than INSERT or UPDATE is taken as a delete; the empty strings give no
			// namespace, key prefix or entity name.
			executeRequest(context, new Hashtable<>(), new ChangeTracker(), "", "", "", "delete", query.getFilter());
		}
	}
}
