package SeldaLor;

/**
 * A column named in an expression (not a column a value is assigned to): the node the parser builds
 * for a column, the one the resolving passes build when they qualify a column with its table, and
 * the column a caller names when it builds a query. A SET or INSERT item is a ColumnAssignment.
 */
public class ColumnReference extends ColumnAssignment implements ReferenceExpression {

	public ColumnReference(String columnName) {
		// The column name also serves as the name, with no value and no qualifier.
		this(columnName, columnName, null);
	}

	public ColumnReference(String columnName, String name, TranslatedExpression value) {
		super(columnName, name, value);
	}

	/** The column of a FROM source, qualified with the source's alias (or table name). */
	public ColumnReference(TableSource table, String name) {
		this(name, name, null);
		// A null table leaves the column bare. When the table has an alias, the alias is the
		// qualifier, not the table name.
		if (table != null) {
			setQualifier(new QualifiedName(table.getAlias() != null ? table.getAlias() : table.getTableName()));
		}
	}

	public ColumnReference(TableSource table, String name, String alias) {
		this(table, name);
		setAlias(alias);
	}

	/** The column of a FROM item, qualified with its key (alias or name). */
	public ColumnReference(QualifiedName item, String name) {
		this(name, name, null);
		// A null item leaves the column bare.
		if (item != null) {
			setQualifier(new QualifiedName(item.getKey()));
		}
	}
}
