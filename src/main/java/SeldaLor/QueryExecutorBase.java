package SeldaLor;

import java.util.Vector;

/**
 * The base of a job that runs an operation for the script, and for the SQL statement the script
 * runs for: its inputs (params, a copy it may change), the connection (connect gives the tables'
 * metadata), the statement with its clauses (null when no statement started the run), the output
 * row it writes, the rows it has collected, and the helper that reads the statement's values.
 */
public abstract class QueryExecutorBase implements Cursor {
    protected RequestParams params;
    protected ConnectionContext connection;
    protected OperationStatement statement;
    protected OutputRow output;
    protected Vector rows = new Vector();
    protected final OperationStatement.SqlHelper sqlHelper = new OperationStatement.SqlHelper();

    /** Reads the run's inputs, its connection ("connection") and its parsed statement ("query"). */
    protected void prepare(Context context) throws ConnectorException {
        // The inputs are loaded into a new "_input" set, and params is built over that set, not
        // over the context's inputs.
        ParamSet copy = new ParamSet("_input");
        copy.load(context.getInputs());
        params = new UserAuth(copy);
        Object c = context.getObject("connection");
        // Only a ConnectionContext is accepted. On failure the method throws before statement and
        // output are set.
        if (!(c instanceof ConnectionContext)) {
            throw ErrorBuilder.create("SharePoint Exception", "The operation runs only over a SharePoint connection.", new Object[0]);
        }
        connection = (ConnectionContext) c;
        // "query" may hold no statement; per the class comment, statement is then null.
        statement = OperationStatement.of(context.getObject("query"));
        output = new OutputRow(context);
    }
}
