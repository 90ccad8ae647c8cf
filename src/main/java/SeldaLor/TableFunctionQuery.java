package SeldaLor;

/**
 * A table function as it stands in a query: the query's options, offset and limit, the columns
 * asked of it (its select list) and the call with its arguments. The statement, the function and
 * its invocation are all this one object; getArgumentList().toList() gives the arguments.
 */
public class TableFunctionQuery {
	private final QueryStatement select;
	private final FunctionExpression call;

	public TableFunctionQuery(QueryStatement select, FunctionExpression call) {
		this.select = select;
		this.call = call;
	}

	public Options getOptions() {
		// select must not be null, since the options, offset and limit all come from it.
		return select.getOptions();
	}

	public TranslatedExpression getOffset() {
		return select.getOffset();
	}

	public TranslatedExpression getLimit() {
		return select.getLimit();
	}

	/**
	 * getStatement, getFunction, getInvocation and getArgumentList all return this same object,
	 * because the statement, function, invocation and argument list are one object here.
	 */
	public TableFunctionQuery getStatement() {
		return this;
	}

	public TableFunctionQuery getFunction() {
		return this;
	}

	public TableFunctionQuery getInvocation() {
		return this;
	}

	public TableFunctionQuery getArgumentList() {
		return this;
	}

	/** The columns asked of the function. */
	public CacheMap<CacheEntry> getColumns() {
		// A new map on each call, holding the select list in order.
		CacheMap<CacheEntry> c = new CacheMap<>();
		for (Expression e : select.getSelectList()) {
			c.add(e);
		}
		return c;
	}

	/** The call's arguments. */
	public CacheMap<TranslatedExpression> toList() {
		// A new map on each call, so adding to it or removing from it leaves the call's own
		// argument list alone.
		CacheMap<TranslatedExpression> c = new CacheMap<>();
		c.addAll(call.getArguments());
		return c;
	}
}
