package SeldaLor;

/**
 * What a function sees while the engine evaluates it: the connection context (its settings) and
 * the statement's parameters.
 */
public class EvalContext {
	private final DateContext context;
	private final ParamList parameters;

	public EvalContext(DateContext context, ParamList parameters) {
		this.context = context;
		// Parameters are never null, so callers need not check.
		this.parameters = parameters == null ? new ParamList() : parameters;
	}

	protected EvalContext(EvalContext other) {
		// Shares the same context and parameter list; nothing is copied.
		this(other.context, other.parameters);
	}

	/** The connection context, or null outside a connection. */
	public DateContext getSettings() {
		return context;
	}

	public ParamList getParameters() {
		return parameters;
	}

	/** A connection setting, or the default. */
	public String getSetting(String name, String def) {
		String v = context == null ? null : context.getProperty(name);
		return v == null ? def : v;
	}

	public ValueConverter getConverter() {
		// A new converter on each call.
		return new ValueConverter();
	}
}
