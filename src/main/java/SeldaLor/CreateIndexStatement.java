/*
 * Parses CREATE INDEX in its constructor, keeping the index name, UNIQUE flag, table and columns
 * for the getters; copyFrom carries them over to a copy.
 */
package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * CREATE [UNIQUE] INDEX name ON table (column, ...).
 */
public class CreateIndexStatement extends BaseElement {
	private String indexName;
	private boolean unique;
	private List<String> indexColumns = new ArrayList<>();

	public CreateIndexStatement(Options options) {
		super(options);
	}

	public CreateIndexStatement(TokenReader reader, Options options) throws Exception {
		super(options);
		reader.expect("CREATE");
		unique = reader.accept("UNIQUE");
		reader.expect("INDEX");
		indexName = reader.consume().value;
		reader.expect("ON");
		String[] names = TableNameParser.parseTableName(reader, this);
		// The parser gives catalog, schema and table parts; the last is the bare table name.
		tableName = names[2];
		qualifiedName = new QualifiedName(names[0], names[1], names[2]);
		reader.expect("(");
		// One column is read before any comma is looked for, so the list always holds at least one
		// name.
		do {
			indexColumns.add(reader.consume().value);
		} while (reader.accept(","));
		reader.expect(")");
	}

	public String getIndexName() {
		return indexName;
	}

	public boolean isUnique() {
		return unique;
	}

	public List<String> getIndexColumns() {
		return indexColumns;
	}

	@Override
	protected void copyFrom(BaseElement src) {
		super.copyFrom(src);
		CreateIndexStatement c = (CreateIndexStatement) src;
		indexName = c.indexName;
		unique = c.unique;
		// A new list, so the copy's columns can change apart from the source's.
		indexColumns = new ArrayList<>(c.indexColumns);
	}
}
