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

    int getInputCount(String name);

    /** The index-th value (0-based) of the input, or null. */
    String getInputAt(String name, int index);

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

    /** All the inputs of the job. */
    ParamSet getInputs();

    // the other names callers use for the members above

    default String getString(String name) { return getInput(name); }

    default int getCount(String name) { return getInputCount(name); }

    default String getIndexedString(String name, int index) { return getInputAt(name, index); }

    default void setOutput(String name, String value) { setValue(name, value); }

    default Object getObject(String name) { return getAttribute(name); }

    default void pushRow() throws InfoException { addRow(); }

    default void endRow() throws InfoException { addRow(); }

    default void complete() throws InfoException { addRow(); }
}
