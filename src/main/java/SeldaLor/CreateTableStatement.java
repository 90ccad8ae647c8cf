/*
 * Parses CREATE TABLE in its constructor into the IF NOT EXISTS flag, the table name, the column
 * definitions and one primary-key list. getParameters hands the columns out as typed literals,
 * mapping each declared type name to a SQL type code and then to a DataType.
 */
package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * CREATE TABLE [IF NOT EXISTS] name (column type [NOT NULL] [PRIMARY KEY], ... [, PRIMARY KEY (c, ...)]).
 */
public class CreateTableStatement extends CreateTable {
	private boolean ifNotExists;
	private List<TableColumn> tableColumns = new ArrayList<>();
	private List<String> primaryKey = new ArrayList<>();

	public CreateTableStatement(Options options) {
		super(options);
	}

	public CreateTableStatement(TokenReader reader, Options options) throws Exception {
		super(options);
		reader.expect("CREATE");
		reader.expect("TABLE");
		if (reader.current().isKeyword("IF")) {
			reader.consume();
			reader.expect("NOT");
			reader.expect("EXISTS");
			ifNotExists = true;
		}
		String[] names = TableNameParser.parseTableName(reader, this);
		tableName = names[2];
		qualifiedName = new QualifiedName(names[0], names[1], names[2]);
		reader.expect("(");
		// Each comma-separated entry is either a table-level PRIMARY KEY (...) or a column
		// definition; e.g. (id INT PRIMARY KEY, name TEXT) gives the columns id and name and the
		// key [id].
		do {
			if (reader.current().isKeyword("PRIMARY")) {
				reader.consume();
				reader.expect("KEY");
				reader.expect("(");
				do {
					primaryKey.add(reader.consume().value);
				} while (reader.accept(","));
				reader.expect(")");
			} else {
				TableColumn c = TableColumn.parse(reader);
				tableColumns.add(c);
				if (c.isPrimaryKey()) {
					// Inline and table-level keys land in the same list, in the order they are
					// read.
					primaryKey.add(c.getName());
				}
			}
		} while (reader.accept(","));
		reader.expect(")");
	}

	public boolean isIfNotExists() {
		return ifNotExists;
	}

	public List<TableColumn> getTableColumns() {
		return tableColumns;
	}

	public List<String> getPrimaryKey() {
		return primaryKey;
	}

	/** The columns as literals: the name as text, the type as the literal's value type. */
	@Override
	public ExpressionList<TypedLiteral> getParameters() {
		ExpressionList<TypedLiteral> columns = new ExpressionList<>();
		for (TableColumn c : tableColumns) {
			columns.add(new TypedLiteral(valueType(TypeNames.toSqlType(c.getType().getName())), c.getName()));
		}
		return columns;
	}

	private static DataType valueType(int sqlType) {
		// DATE and TIME are matched before the default, so they keep their own kinds; other codes
		// go to NUMBER if numeric, DATETIME if date-time, else STRING.
		switch (sqlType) {
		case java.sql.Types.BIT:
		case java.sql.Types.BOOLEAN:
			return DataType.BOOLEAN;
		case java.sql.Types.DATE:
			return DataType.DATE;
		case java.sql.Types.TIME:
			return DataType.TIME;
		case java.sql.Types.BINARY:
		case java.sql.Types.VARBINARY:
		case java.sql.Types.LONGVARBINARY:
		case java.sql.Types.BLOB:
			return DataType.BINARY;
		default:
			return TypeNames.isNumeric(sqlType) ? DataType.NUMBER : TypeNames.isDateTime(sqlType) ? DataType.DATETIME : DataType.STRING;
		}
	}

	@Override
	protected void copyFrom(BaseElement src) {
		super.copyFrom(src);
		CreateTableStatement c = (CreateTableStatement) src;
		ifNotExists = c.ifNotExists;
		// The list is new but holds the same TableColumn objects as the source's.
		tableColumns = new ArrayList<>(c.tableColumns);
		primaryKey = new ArrayList<>(c.primaryKey);
	}
}
