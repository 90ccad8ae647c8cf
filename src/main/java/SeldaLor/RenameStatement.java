package SeldaLor;

/**
 * ALTER TABLE source RENAME TO target, built by the program (the CACHE statement renames cache
 * tables with it): the source is the table's name, the target the new one.
 */
public class RenameStatement extends AlterTableStatement {
	/**
	 * The source and the target are both unset until they are assigned; getNewName gives null
	 * while no target is set.
	 */
	public RenameStatement(Options options) {
		super(options);
	}

	/**
	 * A null source clears the table name as well, so the name and the qualified name always
	 * agree.
	 */
	public void setSource(QualifiedName source) {
		qualifiedName = source;
		tableName = source == null ? null : source.getTableName();
	}

	@Override
	public QualifiedName getTable() {
		return qualifiedName;
	}

	@Override
	public String getAction() {
		return "RENAME";
	}

	@Override
	public String getNewName() {
		return target == null ? null : target.getName();
	}
}
