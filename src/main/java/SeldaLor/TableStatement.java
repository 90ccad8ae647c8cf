package SeldaLor;

/**
 * Defines the structure of a statement on a TABLE, VIEW or LOCAL VIEW.
 *
 */
public
class TableStatement extends BaseElement {

  private boolean ifExists = false;
  private String type = "TABLE"; // TABLE, VIEW or LOCAL VIEW

  /**
   * Construct a new TableStatement instance.
   */
  public
  TableStatement(Options options) {
    super(options);
  }

  /**
   * Get the value of the ifExists flag in a TableStatement.
   */
  public
  boolean getIfExists() {
    return ifExists;
  }

  @Override
  public
  void accept(StatementVisitor visitor) throws Exception {}

  /**
   * Construct a new TableStatement instance from the supplied TokenReader.
   */
  public
  TableStatement(TokenReader reader, Options options)
  throws Exception
  {
    super(options);
    Token t;

    // This skips the leading verb token. The next token then picks the object kind.
    reader.next();
    t = reader.peek();
    if (t.matches("TABLE")) {
      reader.next();
      this.type = "TABLE";
    }
    else if (t.matches("LOCAL")) {
      reader.next();
      reader.expect("VIEW");
      this.type = "LOCAL VIEW";
    }
    else {
      reader.expect("VIEW");
      this.type = "VIEW";
    }
    parseTableName(reader);
  }

  /**
   * Make a clone of this object.
   */
  @Override
  public
  Object clone() {
    // Options start as null and are then copied from this instance by copyFrom.
    TableStatement v = new TableStatement(null);
    v.copyFrom(this);
    return v;
  }

  // Property getters and setters.

  public
  String getType() {
    return this.type;
  }

  public
  void setType(String type) {
    this.type = type;
  }

  public
  void setIfExists(boolean ifExists) {
    this.ifExists = ifExists;
  }

  /**
   * Initialize this instance from the supplied BaseElement instance.
   */
  @Override
  protected
  void copyFrom(BaseElement src) {
    super.copyFrom(src);
    TableStatement sq = (TableStatement)src;
    this.ifExists = sq.ifExists;
    this.type = sq.type;
  }

  /**
   * Parse a table name.
   */
  private
  void parseTableName(TokenReader reader) throws Exception {
    String[] parts;
    Token t;

    t = reader.peek();
    if (t.matches("IF")) {
      reader.next();
      reader.expect("EXISTS");
      this.ifExists = true;
      t = reader.peek();
    }

    // Checked before parsing so a statement cut short gets a clear message.
    if (t.isEnd()) {
      throw reader.error(
        Util.localize(
          "Expected table name but statement ended prematurely."));
    }

    parts = TableNameParser.parse(reader, getOptions());

    // Parts are indexed with [2] as the table name. Parts [0] and [1] are passed first to
    // QualifiedName.
    tableName = parts[2];

    qualifiedName = new QualifiedName(
      parts[0],
      parts[1],
      tableName,
      tableName);
  }

} // End of TableStatement class.
