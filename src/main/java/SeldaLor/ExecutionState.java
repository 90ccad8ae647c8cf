package SeldaLor;

/**
 * Holds one query with its attempt count and last error; attempts starts at 0 and error at null.
 */
class ExecutionState
{
    private Query query;
    private int attempts;
    private Exception error;

    public ExecutionState(Query query)
    {
        this.query = query;
        this.attempts = 0;
    }

    public Query getQuery()
    {
        return query;
    }

    public void setAttempts(int count)
    {
        attempts = count;
    }

    public void setError(Exception newValue)
    {
        error = newValue;
    }

    public int getAttempts()
    {
        return attempts;
    }

    public Exception getError()
    {
        return error;
    }
}
