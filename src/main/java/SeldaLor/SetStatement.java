/*
 * Parses the SET forms into three parallel lists, one entry per assignment, which size, getScope,
 * getName and getValue read by index. NAMES, CHARACTER SET and TRANSACTION are stored under fixed
 * names. Other assignments take their scope from an @@ or @ prefix or from the current default,
 * and their value becomes text for literals and bare names or stays a parsed expression otherwise.
 */
package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * SET [GLOBAL|SESSION] name = value, ...; SET @v = value; SET @@[scope.]name = value;
 * SET NAMES charset [COLLATE c]; SET CHARACTER SET charset; SET TRANSACTION ....
 * Each assignment has a scope (GLOBAL, SESSION or "@"), a name and a value: the text of a literal
 * or name value (NULL gives "NULL"), else the parsed expression.
 */
public class SetStatement extends MySqlStatement {
	private List<String> scopes = new ArrayList<>();
	private List<String> names = new ArrayList<>();
	private List<Object> values = new ArrayList<>();

	public SetStatement(Options options) {
		super(options);
	}

	public SetStatement(TokenReader reader, Options options) throws Exception {
		super(options);
		int start = reader.mark();
		reader.expect("SET");
		parseAssignments(reader);
		finish(reader, start, null);
	}

	protected void parseAssignments(TokenReader reader) throws Exception {
		// The default scope carries over to later assignments, so in SET GLOBAL a = 1, b = 2 both
		// are GLOBAL. LOCAL is treated as SESSION.
		String defaultScope = "SESSION";
		do {
			Token t = reader.current();
			if (t.isKeyword("GLOBAL") || t.isKeyword("SESSION") || t.isKeyword("LOCAL")) {
				reader.consume();
				defaultScope = t.isKeyword("GLOBAL") ? "GLOBAL" : "SESSION";
				t = reader.current();
			}
			if (t.isKeyword("NAMES")) {
				reader.consume();
				String charset = reader.consume().value;
				if (reader.accept("COLLATE")) {
					// With a collation the value is charset.collation; for example, SET NAMES utf8
					// COLLATE utf8_bin stores "utf8.utf8_bin".
					charset = charset + "." + reader.consume().value;
				}
				add(defaultScope, "NAMES", charset);
				continue;
			}
			if ((t.isKeyword("CHARACTER") || t.isKeyword("CHARSET"))) {
				reader.consume();
				// CHARSET stands alone, while CHARACTER must be followed by SET.
				if (t.isKeyword("CHARACTER")) {
					reader.expect("SET");
				}
				add(defaultScope, "CHARACTER SET", reader.consume().value);
				continue;
			}
			if (t.isKeyword("TRANSACTION")) {
				reader.consume();
				int s = reader.mark();
				// The rest of a TRANSACTION clause is kept as raw text, namely the text that
				// skipRest passes over.
				skipRest(reader);
				add(defaultScope, "TRANSACTION", reader.textFrom(s));
				continue;
			}
			String scope = defaultScope;
			String name;
			reader.consume();
			if (t.text.startsWith("@@")) {
				name = t.text.substring(2);
				// A scope prefix overrides the default, so @@global.x gives GLOBAL and x. A plain
				// @@x keeps the default scope.
				if ((name.equalsIgnoreCase("SESSION") || name.equalsIgnoreCase("GLOBAL") || name.equalsIgnoreCase("LOCAL"))
						&& reader.accept(".")) {
					scope = name.equalsIgnoreCase("GLOBAL") ? "GLOBAL" : "SESSION";
					name = reader.consume().value;
				}
			} else if (t.text.startsWith("@") && !t.quoted) {
				// Unquoted @ names are user variables and go under the "@" scope.
				scope = "@";
				name = t.text.substring(1);
			} else if (t.isName()) {
				name = t.value;
			} else {
				throw reader.error(MessageFormatter.format("Expected a variable name but found '{0}'.", t.text));
			}
			if (!reader.accept("=") && !reader.accept(":=")) {
				throw reader.error(MessageFormatter.format("Expected '=' after {0}.", name));
			}
			// The first value token is kept, so ON and OFF can be recognized from the token itself
			// even though they parse as a column name.
			Token v = reader.current();
			TranslatedExpression value = TableNameParser.parseExpression(reader, this);
			if (value instanceof TypedLiteral) {
				add(scope, name, ((TypedLiteral) value).getDataValue().asString("NULL"));
			} else if (value instanceof ColumnAssignment && ((ColumnAssignment) value).getQualifier() == null) {
				// A bare unqualified name is stored as its text, except that ON and OFF are
				// upper-cased; for example, on becomes "ON".
				add(scope, name, v.isKeyword("ON") || v.isKeyword("OFF") ? v.text.toUpperCase() : ((ColumnAssignment) value).getColumnName());
			} else {
				add(scope, name, value);
			}
		} while (reader.accept(","));
	}

	private void add(String scope, String name, Object value) {
		scopes.add(scope);
		names.add(name);
		values.add(value);
	}

	public int size() {
		return names.size();
	}

	public String getScope(int i) {
		return scopes.get(i);
	}

	public String getName(int i) {
		return names.get(i);
	}

	public Object getValue(int i) {
		return values.get(i);
	}

	@Override
	protected void copyFrom(BaseElement src) {
		super.copyFrom(src);
		SetStatement s = (SetStatement) src;
		// Copies the lists so the copy and the source do not share them.
		scopes = new ArrayList<>(s.scopes);
		names = new ArrayList<>(s.names);
		values = new ArrayList<>(s.values);
	}
}
