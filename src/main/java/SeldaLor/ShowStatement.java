/*
 * Parses a MySQL SHOW statement. The constructor reads SHOW, then an optional FULL and then GLOBAL
 * or SESSION, then the word naming what is shown, which it maps to a kind constant. It then reads
 * any FROM or IN clauses, then either a LIKE pattern or a WHERE condition, and ends with finish.
 * The getters expose the parsed parts, and copyFrom duplicates them.
 */
package SeldaLor;

/**
 * SHOW [FULL] what [FROM|IN name] [LIKE 'pattern' | WHERE condition]. getKind numbers what is
 * shown; COLUMNS (FIELDS) is 4 and TABLES is 33.
 */
public class ShowStatement extends MySqlStatement {
	public static final int DATABASES = 1, VARIABLES = 2, STATUS = 3, COLUMNS = 4, WARNINGS = 5, ERRORS = 6,
			ENGINES = 7, COLLATION = 8, CHARACTER_SET = 9, CREATE_TABLE = 10, INDEX = 11, PROCESSLIST = 12,
			GRANTS = 13, TABLE_STATUS = 14, PLUGINS = 15, PRIVILEGES = 16, CREATE_DATABASE = 17, PROCEDURE_STATUS = 18,
			FUNCTION_STATUS = 19, TRIGGERS = 20, EVENTS = 21, OTHER = 32, TABLES = 33;

	private int kind;
	private boolean full;
	private String from;
	private String pattern;
	private TranslatedExpression where;

	public ShowStatement(Options options) {
		super(options);
	}

	public ShowStatement(TokenReader reader, Options options) throws Exception {
		super(options);
		// This start mark is handed to finish at the end.
		int start = reader.mark();
		reader.expect("SHOW");
		// GLOBAL or SESSION is read after FULL and overrides it, so SHOW FULL SESSION ... leaves
		// full false.
		full = reader.accept("FULL");
		// GLOBAL counts as FULL (SHOW GLOBAL VARIABLES reads the global values), SESSION not.
		if (reader.accept("GLOBAL")) {
			full = true;
		} else if (reader.accept("SESSION")) {
			full = false;
		}
		// The token is consumed whatever it is, and then matched in upper case.
		Token t = reader.consume();
		String w = t.text.toUpperCase();
		switch (w) {
		case "DATABASES":
		case "SCHEMAS":
			kind = DATABASES;
			break;
		case "TABLES":
			kind = TABLES;
			break;
		case "COLUMNS":
		case "FIELDS":
			kind = COLUMNS;
			break;
		case "VARIABLES":
			kind = VARIABLES;
			break;
		case "STATUS":
			kind = STATUS;
			break;
		case "WARNINGS":
			kind = WARNINGS;
			break;
		case "ERRORS":
			kind = ERRORS;
			break;
		case "ENGINES":
			kind = ENGINES;
			break;
		case "COLLATION":
			kind = COLLATION;
			break;
		case "CHARSET":
			kind = CHARACTER_SET;
			break;
		// Two-word forms (CHARACTER SET, TABLE STATUS, PROCEDURE STATUS, FUNCTION STATUS) require
		// the second word; expect fails otherwise.
		case "CHARACTER":
			reader.expect("SET");
			kind = CHARACTER_SET;
			break;
		case "CREATE":
			Token what = reader.consume();
			// Any word after CREATE other than DATABASE or SCHEMA is consumed and gives
			// CREATE_TABLE, so SHOW CREATE VIEW v reads as CREATE_TABLE of v.
			kind = what.isKeyword("DATABASE") || what.isKeyword("SCHEMA") ? CREATE_DATABASE : CREATE_TABLE;
			// Null name parts join as "null" and are stripped from the front: parts null, null, t
			// give "null.null.t" and then "t".
			from = String.join(".", TableNameParser.parse(reader, options)).replaceAll("^(null\\.)+", "");
			break;
		case "INDEX":
		case "INDEXES":
		case "KEYS":
			kind = INDEX;
			break;
		case "PROCESSLIST":
			kind = PROCESSLIST;
			break;
		case "GRANTS":
			kind = GRANTS;
			break;
		case "TABLE":
			reader.expect("STATUS");
			kind = TABLE_STATUS;
			break;
		case "PLUGINS":
			kind = PLUGINS;
			break;
		case "PRIVILEGES":
			kind = PRIVILEGES;
			break;
		case "PROCEDURE":
			reader.expect("STATUS");
			kind = PROCEDURE_STATUS;
			break;
		case "FUNCTION":
			reader.expect("STATUS");
			kind = FUNCTION_STATUS;
			break;
		case "TRIGGERS":
			kind = TRIGGERS;
			break;
		case "EVENTS":
			kind = EVENTS;
			break;
		default:
			// At the end of input the message names the early end rather than the token text.
			if (t.isEof()) {
				throw reader.error(MessageFormatter.format("Expected what to SHOW but the statement ended prematurely."));
			}
			throw reader.error(MessageFormatter.format("Expected what to SHOW but found '{0}'.", t.text));
		}
		// The first clause sets from, tableName and qualifiedName from its name. A later clause
		// keeps the table and takes its own last part as the schema: SHOW COLUMNS FROM t IN db
		// gives from "t" and the name (null, "db", "t").
		while (reader.current().isKeyword("FROM") || reader.current().isKeyword("IN")) {
			reader.consume();
			String[] names = TableNameParser.parse(reader, options);
			if (from == null) {
				from = names[2];
				qualifiedName = new QualifiedName(names[0], names[1], names[2]);
				tableName = names[2];
			} else {
				qualifiedName = new QualifiedName((String) null, names[2], qualifiedName.getName());
			}
		}
		// Only one of LIKE or WHERE is read; LIKE takes the next token's value as the pattern.
		if (reader.accept("LIKE")) {
			pattern = reader.consume().value;
		} else if (reader.accept("WHERE")) {
			where = TableNameParser.parseExpression(reader, this);
		}
		finish(reader, start, null);
	}

	public int getKind() {
		return kind;
	}

	/** SHOW FULL, or SHOW GLOBAL. */
	public boolean isFull() {
		return full;
	}

	/** The database or table named by FROM/IN (or by SHOW CREATE), or null. */
	public String getFrom() {
		return from;
	}

	/** The LIKE pattern, or null. */
	public String getPattern() {
		return pattern;
	}

	/** What the statement is about: what it shows, read from the statement by kind. */
	@Override
	public Object getValue() {
		// The statement itself serves as the value, so a caller reads the kind, from and pattern
		// through it.
		return this;
	}

	@Override
	public TranslatedExpression getCriteria() {
		// The WHERE condition, or null; the LIKE pattern is kept apart in pattern.
		return where;
	}

	@Override
	protected void copyFrom(BaseElement src) {
		super.copyFrom(src);
		// src must be a ShowStatement, or the cast fails; only where is copied as an expression
		// tree, while the other fields are plain values.
		ShowStatement s = (ShowStatement) src;
		kind = s.kind;
		full = s.full;
		from = s.from;
		pattern = s.pattern;
		where = TranslatedExpression.copy(s.where);
	}
}
