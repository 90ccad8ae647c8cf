package SeldaLor;

import java.util.List;

/**
 * The outcome of a connection's last batch operation (read by sys_identity): the table written,
 * the batch id (empty outside a $batch), the operation, and a record per entity holding its key
 * value under the key column's name, Success, ErrorStatusCode and ErrorMessage.
 */
public class BatchResult {
	private final QualifiedName tableName;
	private final String batchId;
	private final Operation operation;
	private final List<AuthSettings> rows;

	public BatchResult(QualifiedName tableName, String batchId, Operation operation, List<AuthSettings> rows) {
		this.tableName = tableName;
		this.batchId = batchId;
		this.operation = operation;
		// The list is kept as given, not copied, so later changes to it show here.
		this.rows = rows;
	}

	public QualifiedName getTableName() {
		return tableName;
	}

	public String getBatchId() {
		return batchId;
	}

	public Operation getOperation() {
		return operation;
	}

	public List<AuthSettings> getRows() {
		return rows;
	}
}
