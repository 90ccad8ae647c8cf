/*
 * Parses ALTER TABLE from a token stream into the table name, the action keyword and that action's
 * operand: a column definition, a column name or a new table name. copyFrom carries these parts
 * between instances.
 */
package SeldaLor;

/**
 * ALTER TABLE name ADD [COLUMN] column type | DROP [COLUMN] column | RENAME TO new_name.
 */
public class AlterTableStatement extends BaseElement {
	private String action;
	private TableColumn column;
	private String columnName;
	private String newName;

	public AlterTableStatement(Options options) {
		super(options);
	}

	public AlterTableStatement(TokenReader reader, Options options) throws Exception {
		super(options);
		reader.expect("ALTER");
		reader.expect("TABLE");
		// The parsed name has three parts; the third is kept as the table name, and all three make
		// up the qualified name.
		String[] names = TableNameParser.parseTableName(reader, this);
		tableName = names[2];
		qualifiedName = new QualifiedName(names[0], names[1], names[2]);
		Token t = reader.consume();
		// The keyword is kept upper-cased as written; only ADD, DROP and RENAME continue, and any
		// other throws below.
		action = t.text.toUpperCase();
		if (t.isKeyword("ADD")) {
			reader.accept("COLUMN");
			// ADD parses a whole column definition; columnName mirrors its name, so getColumnName
			// answers for both ADD and DROP.
			column = TableColumn.parse(reader);
			columnName = column.getName();
		} else if (t.isKeyword("DROP")) {
			reader.accept("COLUMN");
			columnName = reader.consume().value;
		} else if (t.isKeyword("RENAME")) {
			reader.expect("TO");
			newName = reader.consume().value;
		} else {
			throw reader.error(MessageFormatter.format("Expected ADD, DROP or RENAME but found '{0}'.", t.text));
		}
	}

	/** ADD, DROP or RENAME. */
	public String getAction() {
		return action;
	}

	public TableColumn getColumn() {
		return column;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getNewName() {
		return newName;
	}

	/**
	 * Copies the base fields first, then the ALTER TABLE parts; the TableColumn reference is
	 * shared between the two statements.
	 */
	@Override
	protected void copyFrom(BaseElement src) {
		super.copyFrom(src);
		AlterTableStatement a = (AlterTableStatement) src;
		action = a.action;
		column = a.column;
		columnName = a.columnName;
		newName = a.newName;
	}
}
