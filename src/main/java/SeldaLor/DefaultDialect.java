package SeldaLor;

/**
 * A dialect named by its context (Sqlite unless the context names another).
 */
public class DefaultDialect extends DatabaseDialect {
	private final String name;

	public DefaultDialect(Options context) {
		// Without a context the name is Sqlite; otherwise the context's name is kept as given,
		// null included.
		this(context, context == null ? DIALECT_SQLITE : context.getDialectName());
	}

	public DefaultDialect(Options context, String name) {
		super(context);
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public DatabaseDialect clone() {
		return new DefaultDialect(getContext(), name);
	}
}
