package SeldaLor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The names a pass checks a statement against: the statement whose FROM items (and enclosing
 * statements) name the tables in scope, the columns known for each table, and the projection
 * fields bound so far. An inner scope falls back to its parent for tables and columns.
 */
public class NodeHandler {
	private final NodeHandler parent;
	private final BaseElement element;
	/**
	 * Keys are upper-cased table names, so lookups ignore case. LinkedHashMap keeps the order
	 * tables were added in.
	 */
	private final Map<String, List<String>> tableColumns = new LinkedHashMap<>();
	private final List<NamedField> fields = new ArrayList<>();

	public NodeHandler(BaseElement element) {
		this(null, element);
	}

	public NodeHandler(NodeHandler parent, BaseElement element) {
		this.parent = parent;
		this.element = element;
	}

	public NodeHandler getParent() {
		return parent;
	}

	public BaseElement getElement() {
		return element;
	}

	/** Makes the columns of a table known; later checks report columns it does not have. */
	public void addTable(String tableName, String... columns) {
		List<String> list = new ArrayList<>();
		Collections.addAll(list, columns);
		// Adding a table again replaces its columns.
		tableColumns.put(tableName.toUpperCase(), list);
	}

	/**
	 * The column names of a FROM item: the labels of a derived table's select list, else the
	 * columns made known for the table here or in a parent; null when they are not known.
	 */
	public List<String> getColumns(QualifiedName table) {
		if (table == null) {
			return null;
		}
		if (table.isSubquery()) {
			List<String> labels = new ArrayList<>();
			for (Expression e : table.getSubquery().getSelectList()) {
				// A star or an unlabelled item makes the derived table's columns unknown. The
				// whole result is then null, not a partial list.
				if (e instanceof AllColumns || e.getLabel() == null) {
					return null;
				}
				labels.add(e.getLabel());
			}
			return labels;
		}
		String name = table.getTableName();
		List<String> cols = name == null ? null : tableColumns.get(name.toUpperCase());
		// A local entry hides a parent's entry for the same table.
		if (cols != null) {
			return cols;
		}
		return parent != null ? parent.getColumns(table) : null;
	}

	/**
	 * The FROM item a qualifier (table name or alias) names, looked up from the given statement
	 * outwards, then in this scope's statement and its parents; null when none has it.
	 */
	public QualifiedName resolveTable(BaseElement from, String qualifier) {
		QualifiedName t = from != null ? from.resolveName(qualifier) : null;
		// The scope's own statement is skipped when it is the one already searched.
		if (t == null && element != null && element != from) {
			t = element.resolveName(qualifier);
		}
		if (t == null && parent != null) {
			// Parents are searched with no starting statement, so each one tries only its own
			// statement and then its parents.
			t = parent.resolveTable(null, qualifier);
		}
		return t;
	}

	/** Binds a projection field to this scope, in projection order. */
	public void bind(NamedField field) {
		// Fields are appended, duplicates included. getFields returns this list itself.
		fields.add(field);
	}

	public List<NamedField> getFields() {
		return fields;
	}
}
