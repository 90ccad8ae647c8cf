package SeldaLor;

/**
 * A query the engine answers over what a client session has opened (its schema instances). Its
 * columns and the name it reports under are those of its first job; problems go to the reporter
 * when one is set.
 */
public abstract class SessionQuery extends QueryBase {
	protected final Session session;
	protected final QueryJob[] jobs;
	protected final String jobName;
	protected QueryReporter reporter;

	protected SessionQuery(Session session, QueryJob[] jobs) throws Exception {
		// Columns come from the first job, or are null with no jobs; this has to happen in the
		// super call, before the fields are set.
		super(null, jobs == null || jobs.length == 0 ? null : jobs[0].getColumns());
		this.session = session;
		// Null jobs become an empty array, so jobs is never null and jobName is "" then.
		this.jobs = jobs == null ? new QueryJob[0] : jobs;
		this.jobName = this.jobs.length == 0 ? "" : this.jobs[0].getName();
	}

	public SessionInfo getSessionInfo() {
		return SessionInfo.of(session);
	}

	public void setReporter(QueryReporter reporter) {
		this.reporter = reporter;
	}

	/** A session query keeps nothing between runs. */
	@Override
	public void reset() {
	}

	/** The session's instances stay open; they belong to the session. */
	@Override
	public void close() {
	}
}
