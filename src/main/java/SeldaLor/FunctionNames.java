package SeldaLor;

/**
 * The session functions a MySQL-protocol server answers from its own state, and the test for a
 * SELECT that calls one of them and nothing else.
 */
final class FunctionNames {
  static final String CONNECTION_ID = "CONNECTION_ID";
  static final String USER = "USER";
  static final String CURRENT_USER = "CURRENT_USER";
  static final String DATABASE = "DATABASE";
  static final String VERSION = "VERSION";
  static final String IDENTITY = "IDENTITY";
  static final String LAST_INSERT_ID = "LAST_INSERT_ID";

  /**
   * Each pair maps a name the statement may use to the one reported, e.g. SESSION_USER and
   * SYSTEM_USER to USER, SCHEMA to DATABASE.
   */
  private static final String[][] NAMES = {
      {CONNECTION_ID, CONNECTION_ID}, {USER, USER}, {"SESSION_USER", USER}, {"SYSTEM_USER", USER},
      {CURRENT_USER, CURRENT_USER}, {DATABASE, DATABASE}, {"SCHEMA", DATABASE}, {VERSION, VERSION},
      {IDENTITY, IDENTITY}, {LAST_INSERT_ID, LAST_INSERT_ID}};

  private FunctionNames() {
  }

  /**
   * The session function a statement selects, when it is a SELECT of one such function call
   * from no table (SELECT DATABASE(), SELECT SESSION_USER()); else null. Synonyms give the name
   * they stand for.
   */
  static String getFunctionName(BaseElement statement) {
    // Any FROM table, or more than one select item, rules the statement out.
    if (!(statement instanceof QueryStatement) || !((QueryStatement) statement).getTables().isEmpty()
        || statement.getSelectList().size() != 1) {
      return null;
    }
    Expression item = statement.getSelectList().get(0);
    // Variable references are rejected here as well.
    if (!(item instanceof FunctionExpression) || item instanceof VariableExpression) {
      return null;
    }
    String name = item.getFunctionName();
    for (String[] n : NAMES) {
      // Case is ignored, so select database() matches too.
      if (n[0].equalsIgnoreCase(name)) {
        return n[1];
      }
    }
    return null;
  }
}
