package SeldaLor;

/**
 * Writes an account statement (ALTER or CREATE of a USER or DATABASE) back as MySQL text, with
 * names in backquotes and strings in single quotes. This class writes ALTER.
 */
public class AlterWriter {
	private final String verb;
	private final String ifClause;

	public AlterWriter() {
		// ALTER takes IF EXISTS; subclasses pass their own verb and clause.
		this("ALTER ", " IF EXISTS");
	}

	protected AlterWriter(String verb, String ifClause) {
		this.verb = verb;
		this.ifClause = ifClause;
	}

	private final StringBuilder text = new StringBuilder();

	public void write(BaseElement element) {
		AccountStatement s = (AccountStatement) element;
		// Each write replaces the text of the one before.
		text.setLength(0);
		text.append(verb).append(s.getObjectType());
		if (s.hasIfClause()) {
			text.append(ifClause);
		}
		if ("USER".equals(s.getObjectType())) {
			// Single quotes in user and host are doubled, as are backquotes in a database name.
			text.append(" '").append(s.getObjectName().replace("'", "''")).append("'@'")
					.append(s.getHost().replace("'", "''")).append('\'');
		} else {
			text.append(" `").append(s.getObjectName().replace("`", "``")).append('`');
		}
		// rest goes out exactly as read.
		if (s.getRest().length() > 0) {
			text.append(' ').append(s.getRest());
		}
	}

	public String getText() {
		return text.toString();
	}
}
