package SeldaLor;

import java.util.List;

/**
 * The connection context the engine runs in: its settings, its log, the evaluator that decides
 * what the source can do, the data source, and the value handlers.
 */
public interface DateContext {
	String getProperty(String name);

	Logger getLogger();

	Evaluator getEvaluator();

	DataSource getDataSource();

	void addHandler(TypeHandler handler);

	List<TypeHandler> getHandlers();

	default String getStringProperty(ConfigKey key, String def) {
		// A setting is looked up by the enum constant's name.
		String v = getProperty(key.name());
		return v == null ? def : v;
	}

	default int getIntProperty(ConfigKey key, int def) {
		String v = getProperty(key.name());
		try {
			// Surrounding blanks are allowed. Text that is not an int gives the default instead of
			// an error.
			return v == null ? def : Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** The value passed through the first handler that accepts it. */
	default Object handleValue(Object value) throws Exception {
		// Handlers are tried in the order they were added, and only the first that accepts is
		// applied. With none accepting, the value comes back unchanged.
		for (TypeHandler h : getHandlers()) {
			if (h.accepts(value)) {
				return h.handle(value);
			}
		}
		return value;
	}

	/** Writes the dates of the date ranges as DATETIME literal text. */
	default CalendarFormatter getDateFormatter() {
		// Each call makes a new formatter.
		return new CalendarFormatter();
	}

	/** getDateFormatter under the name some ranges call it by. */
	default CalendarFormatter getConverter() {
		return getDateFormatter();
	}
}
