package SeldaLor;

import java.util.List;

/**
 * Binds projection fields to a scope, and checks that the columns a field uses are qualified
 * with a table in that scope; an unknown qualifier is added to the error list.
 */
public class ScopeBinder extends ValidationVisitor {

	public ScopeBinder(ValidationVisitor parent, List<Exception> errors, Scope scope) {
		super(parent, errors);
		this.scope = scope;
	}

	@Override
	public void visit(BaseElement element, Scope scope) {
		if (element instanceof NamedField) {
			scope.bind((NamedField) element);
		}
	}

	@Override
	public void visit(CacheEntry ce) {
		if (!(ce instanceof ColumnAssignment)) {
			return;
		}
		ColumnAssignment column = (ColumnAssignment) ce;
		String qualifier = column.getTableName();
		if (qualifier != null && scope.resolveTable(null, qualifier) == null) {
			errors.add(new InfoException("QueryException", MessageFormatter
					.format("The table '{0}' of column '{1}' is not in the statement.", qualifier, column.getColumnName())));
		}
	}
}
