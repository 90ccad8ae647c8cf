package SeldaLor;

/**
 * What a running job sees of the script engine: its inputs (by name, with several values for a
 * name), the output row it is filling and the rows it pushes, named objects such as the
 * connection and the parsed query, and the job that is to run after it. Names match without
 * regard to case. Several callers use other names for the same members.
 */
public interface Context {
    /** The first value of the input, or null. */
    String getInput(String name);

    /**
     * Index values run from 0 to this count minus one.
     */
    int getInputCount(String name);

    /** The index-th value (0-based) of the input, or null. */
    String getInputAt(String name, int index);

    /**
     * The value of the named parameter.
     */
    String getParameter(String name);

    String getParam(String name);

    String getProperty(String name);

    int getParamCount(String name);

    String getIndexedParam(String name, int index);

    /** Sets a column of the output row being filled. */
    void setValue(String name, String value);

    void setColumn(String name, String value);

    /** Commits the output row being filled and starts a new one. */
    void addRow() throws InfoException;

    /** Commits the output row with a title and a description, when they are given. */
    void pushItem(String title, String description) throws InfoException;

    void setOutputValue(String title, String description) throws InfoException;

    Object getAttribute(String name);

    void setAttribute(String name, Object value);

    /** Names the job to run with this context after the current one ends. */
    void setCursor(Cursor next);

    /** The buffer of records a job adds before flushing them as rows. */
    RecordCursor getCursor();

    /** Commits the buffered records as rows. */
    void flushCursor() throws InfoException;

    // ---- the names the OData and HTTP jobs use for the same things

    String getValue(String name);

    int getCount(String name);

    String getValueAt(String name, int index);

    /** A named object of the run (the parsed query, the page provider, the connection). */
    Object getObject(String name);

    /** The job's inputs as given. */
    ParamSet getInputs();

    /** The connection's settings with the job's inputs over them, as the HTTP layer reads them. */
    AuthSettings getSettings();

    AuthSettings getConnection();

    AuthSettings getConnectionSettings();

    AuthSettings getUri();

    /** A copy of the job's inputs as a record the job may change. */
    RequestParams getRequestParams();

    /** A new empty settings record. */
    AuthSettings createSettings();

    void setOutput(String name, String value);

    /** The named values of the output row being filled. */
    ParamSet getOutput();

    /** The output row being filled. */
    OutputRow getRow();

    OutputRow getCurrentRow();

    /** The index mapping of the output row (column names to positions of its value vector). */
    OutputRow getColumnMapping();

    void pushRow() throws InfoException;

    void emitRow() throws InfoException;

    /** Commits the output row when it holds values. */
    void complete() throws InfoException;

    /** Runs a job with its own inputs and returns its rows. */
    RequestParams[] execute(Cursor cursor, RequestParams params) throws InfoException;

    /** Runs a job with its own inputs, handing each of its rows to the processor. */
    void runOperation(Cursor cursor, RequestParams params, RowProcessor rows) throws InfoException;

    /** Runs the URL job with its own inputs and gives the URL it made. */
    default String formatUrl(UrlFormatter job, RequestParams params) throws InfoException {
        RequestParams[] rows = execute(job, params);
        // Only the "url" column of the first row counts; null when the job gave no row.
        return rows.length == 0 ? null : rows[0].get("url");
    }

    /** Runs a job with its own inputs and gives them with the rows it gave. */
    default QueryResultPair process(Cursor job, RequestParams params) throws InfoException {
        // The pair holds the same inputs object that was passed to the job.
        return new QueryResultPair(params, execute(job, params));
    }

    /** Commits the output row being filled: the same as addRow. */
    default void commitRow() throws InfoException {
        addRow();
    }

    /** Runs a page request with its own inputs and hands the page of rows it read to the handler. */
    default void request(Cursor job, RequestParams params, FeedHandler handler) throws InfoException {
        // All the job's rows are gathered into one page, and the handler is called once, after the
        // job ends.
        FeedPage page = new FeedPage();
        runOperation(job, params, page::addRow);
        handler.handleResult(page);
    }

    // the other names callers use for the members above

    default String getString(String name) { return getInput(name); }

    /**
     * Same as getInputAt.
     */
    default String getIndexedString(String name, int index) { return getInputAt(name, index); }

    /**
     * Same as addRow.
     */
    default void endRow() throws InfoException { addRow(); }

    // ---- the names the sign-in jobs use

    /** The value of the input or setting: the same as getValue. */
    default String getSetting(String name) {
        // Reads from the inputs and settings, unlike getInput, which reads inputs only.
        return getValue(name);
    }

    /** Sets a column of the output row being filled: the same as setValue. */
    default void setSetting(String name, String value) {
        setValue(name, value);
    }

    /**
     * Sets an output column, not a connection property.
     */
    default void setProperty(String name, String value) {
        setValue(name, value);
    }

    /** Commits the output row being filled (the values set with setSetting): the same as addRow. */
    default void save() throws InfoException {
        addRow();
    }
}
