package SeldaLor;

/**
 * Writes CREATE USER back as MySQL text, with names in backquotes and
 * strings in single quotes.
 */
public class CreateUserWriter {
	private final StringBuilder text = new StringBuilder();

	public void write(BaseElement element) {
		AccountStatement s = (AccountStatement) element;
		text.setLength(0);
		text.append("CREATE ").append(s.getObjectType());
		if (s.hasIfClause()) {
			text.append(" IF NOT EXISTS");
		}
		if ("USER".equals(s.getObjectType())) {
			text.append(" '").append(s.getObjectName().replace("'", "''")).append("'@'")
					.append(s.getHost().replace("'", "''")).append('\'');
		} else {
			text.append(" `").append(s.getObjectName().replace("`", "``")).append('`');
		}
		if (s.getRest().length() > 0) {
			text.append(' ').append(s.getRest());
		}
	}

	public String getText() {
		return text.toString();
	}
}
