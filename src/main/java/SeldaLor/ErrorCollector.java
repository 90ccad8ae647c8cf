package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the names of one statement against a scope and adds a problem to the error list for
 * each qualifier that names no table in scope, each column that the known columns of its tables
 * lack (or that several of them have), and each derived-table column without a name.
 */
public class ErrorCollector {
	private final ErrorContext context;
	private final List<Exception> errors;

	public ErrorCollector(ErrorContext context, List<Exception> errors) {
		this.context = context;
		this.errors = errors;
	}

	public void collect(BaseElement element, NodeHandler handler) {
		// ownLevel keeps columns of subqueries out, so they are not checked against this
		// statement's tables.
		for (ColumnAssignment column : ElementScan.of(element).ownLevel().columns) {
			checkColumn(element, column, handler);
		}
		if (element instanceof QueryStatement) {
			for (QualifiedName t : ((QueryStatement) element).getTables()) {
				if (t.isSubquery()) {
					checkDerivedColumns(t);
				}
			}
		}
	}

	private void checkColumn(BaseElement element, ColumnAssignment column, NodeHandler handler) {
		String qualifier = column.getTableName();
		String name = column.getColumnName();
		if (qualifier != null) {
			// An unknown qualifier is reported once, and the column is not checked further.
			QualifiedName table = handler.resolveTable(element, qualifier);
			if (table == null) {
				add("The table '{0}' of column '{1}' is not in the statement.", qualifier, name);
				return;
			}
			List<String> known = handler.getColumns(table);
			// A null list means the table's columns are unknown, so nothing is reported.
			if (known != null && !contains(known, name)) {
				add("Unknown column '{0}' in table '{1}'.", name, qualifier);
			}
			return;
		}
		if (!(element instanceof QueryStatement)) {
			List<String> known = handler.getColumns(element.getTable());
			if (known != null && !contains(known, name)) {
				add("Unknown column '{0}' in table '{1}'.", name, element.getTableName());
			}
			return;
		}
		for (Expression e : element.getSelectList()) {
			// e != column keeps "SELECT x AS x" from excusing x by its own alias.
			if (e != column && e.hasAlias() && e.getAlias().equalsIgnoreCase(name)) {
				// ORDER BY and HAVING may name a select-list alias.
				return;
			}
		}
		List<String> owners = new ArrayList<>();
		for (QualifiedName t : ((QueryStatement) element).getTables()) {
			List<String> known = handler.getColumns(t);
			// Return, not continue: one table with unknown columns means no error for the column
			// at all.
			if (known == null) {
				// A table whose columns are not known may have the column.
				return;
			}
			if (contains(known, name)) {
				// Owners are named by alias where one is given, e.g. "The column 'id' is
				// ambiguous: it is in a and b."
				owners.add(t.getAlias() != null ? t.getAlias() : t.getTableName());
			}
		}
		// A statement without tables reports nothing.
		if (((QueryStatement) element).getTables().isEmpty()) {
			return;
		}
		if (owners.isEmpty()) {
			add("Unknown column '{0}'.", name);
		} else if (owners.size() > 1) {
			add("The column '{0}' is ambiguous: it is in {1}.", name, String.join(" and ", owners));
		}
	}

	private void checkDerivedColumns(QualifiedName table) {
		int i = 0;
		for (Expression e : table.getSubquery().getSelectList()) {
			// Counted from 1, as positions in the select list.
			i++;
			// A plain column and * take their names from their source.
			if (!e.hasAlias() && !(e instanceof ColumnAssignment) && !(e instanceof AllColumns)) {
				add("Column {0} of the derived table '{1}' has no name.", i, table.getAlias());
			}
		}
	}

	private static boolean contains(List<String> names, String name) {
		for (String n : names) {
			if (n.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	private void add(String pattern, Object... args) {
		Exception e = context.create(pattern, args);
		// Null means the same message is already known, so it is not added twice.
		if (e != null) {
			errors.add(e);
		}
	}
}
