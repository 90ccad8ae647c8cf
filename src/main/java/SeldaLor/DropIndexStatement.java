/*
 * Parses DROP INDEX. The token after INDEX is the index name, and an optional ON clause sets the
 * table name and the qualified name.
 */
package SeldaLor;

/**
 * DROP INDEX name [ON table].
 */
public class DropIndexStatement extends BaseElement {
	private String indexName;

	public DropIndexStatement(Options options) {
		super(options);
	}

	public DropIndexStatement(TokenReader reader, Options options) throws Exception {
		super(options);
		reader.expect("DROP");
		reader.expect("INDEX");
		indexName = reader.consume().value;
		// Without ON, this constructor sets no table name.
		if (reader.accept("ON")) {
			String[] names = TableNameParser.parseTableName(reader, this);
			tableName = names[2];
			qualifiedName = new QualifiedName(names[0], names[1], names[2]);
		}
	}

	public String getIndexName() {
		return indexName;
	}

	@Override
	protected void copyFrom(BaseElement src) {
		super.copyFrom(src);
		indexName = ((DropIndexStatement) src).indexName;
	}
}
