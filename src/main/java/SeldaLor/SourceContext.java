package SeldaLor;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A connection context over a data source and a set of properties, for an engine that has no
 * service connection of its own. Its evaluator is the source itself when the source is one.
 */
public class SourceContext implements DateContext {
	private final DataSource dataSource;
	private final Properties properties;
	private final List<TypeHandler> handlers = new ArrayList<>();
	private Logger logger;
	private Evaluator evaluator;

	public SourceContext(DataSource dataSource) {
		// The context starts with an empty set of properties.
		this(dataSource, new Properties());
	}

	public SourceContext(DataSource dataSource, Properties properties) {
		this.dataSource = dataSource;
		this.properties = properties;
	}

	@Override
	public String getProperty(String name) {
		// Keys are compared ignoring case by scanning every key. When two keys differ only in
		// case, either one may be the match.
		for (String k : properties.stringPropertyNames()) {
			if (k.equalsIgnoreCase(name)) {
				return properties.getProperty(k);
			}
		}
		return null;
	}

	public void setProperty(String name, String value) {
		properties.setProperty(name, value);
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	@Override
	public Evaluator getEvaluator() {
		if (evaluator == null) {
			// The evaluator is chosen once, on first use, and then kept. setEvaluator replaces it,
			// and setting null brings back this choice.
			evaluator = dataSource instanceof Evaluator ? (Evaluator) dataSource : new SourceEvaluator();
		}
		return evaluator;
	}

	public void setEvaluator(Evaluator evaluator) {
		this.evaluator = evaluator;
	}

	@Override
	public DataSource getDataSource() {
		return dataSource;
	}

	@Override
	public void addHandler(TypeHandler handler) {
		handlers.add(handler);
	}

	@Override
	public List<TypeHandler> getHandlers() {
		// This is the live list, so handlers added later show up in it.
		return handlers;
	}
}
