/*
 * Holds one column definition as an immutable value and reads it from tokens: a name token, a type
 * from TypeSpec.parse, then any mix of NOT NULL, NULL and PRIMARY KEY in any order.
 */
package SeldaLor;

/**
 * A column of CREATE TABLE or ALTER TABLE ADD: name, type, NOT NULL and PRIMARY KEY.
 */
public class TableColumn {
	private final String name;
	private final TypeSpec type;
	private final boolean notNull;
	private final boolean primaryKey;

	public TableColumn(String name, TypeSpec type, boolean notNull, boolean primaryKey) {
		this.name = name;
		this.type = type;
		this.notNull = notNull;
		this.primaryKey = primaryKey;
	}

	public String getName() {
		return name;
	}

	public TypeSpec getType() {
		return type;
	}

	public boolean isNotNull() {
		return notNull;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	/**
	 * Expects the reader on the column name and stops at the first token that is not a constraint,
	 * leaving that token (such as a comma) for the caller.
	 */
	static TableColumn parse(TokenReader reader) throws Exception {
		Token n = reader.consume();
		if (!n.isName()) {
			throw reader.error(MessageFormatter.format("Expected a column name but found '{0}'.", n.text));
		}
		TypeSpec type = TypeSpec.parse(reader);
		boolean notNull = false;
		boolean pk = false;
		while (true) {
			if (reader.current().isKeyword("NOT")) {
				reader.consume();
				reader.expect("NULL");
				notNull = true;
			} else if (reader.accept("NULL")) {
				notNull = false;
			} else if (reader.current().isKeyword("PRIMARY")) {
				reader.consume();
				reader.expect("KEY");
				pk = true;
			} else {
				return new TableColumn(n.value, type, notNull, pk);
			}
		}
	}
}
