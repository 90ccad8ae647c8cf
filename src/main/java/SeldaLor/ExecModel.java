/*
 * Wraps a data source behind the DataAccess interface and decides, for each query, whether to send
 * it straight to that source or to split it up through a Decomposer. executeQuery is the main
 * path: it resolves passthrough mode, hands non-SELECT statements to the source (or rewrites
 * UPDATE ... WHERE through executeUpdate), then evaluates the SELECT and either runs it on the
 * source in full or runs it through the Decomposer. The constructors set the connection, register
 * handlers and then call configurePageSize, which needs both the connection and the policy already
 * assigned. Metadata and transaction calls go through protected methods that a subclass built with
 * the data-source-less constructor has to override. A set of static trace switches and a shared
 * context stack print nested enter/exit markers and, for one chosen context, the intermediate
 * schema and rows.
 */
package SeldaLor;

import java.util.ArrayList;
import java.util.List;

public class ExecModel implements DataAccess {
	private DataSource dataSource;
	private DateContext connection;

	/**
	 * True when the wrapped source is itself a DataAccess; needsAlDelegation uses it to send
	 * non-SELECT elements on to that source.
	 */
	private boolean hasAlSource;
	/**
	 * Shared by every cursor created by createCursor; executeQuery resets it before each
	 * decomposed query, and cancel() sets it.
	 */
	private CancellationFlag state = new CancellationFlag();
	private Policy policy;

	private static int instanceCounter = 0;
	/**
	 * Taken from the static counter at construction, so each instance gets the next number;
	 * describeContext prints it in trace output.
	 */
	private int instanceId = instanceCounter++;

	public static boolean debugOverride = false;

	/**
	 * Master trace switch: when false, traceEnter, traceLog, traceExit and describeContext all
	 * return at once, and evaluate skips its timing output.
	 */
	public static boolean traceEnabled = false;
	/**
	 * Id of the trace context whose intermediate schema and rows traceExit dumps when that context
	 * exits without an exception.
	 */
	public static int breakpointContext = 0;
	/**
	 * Read once at class load, so it takes the value traceEnabled has then; executeQuery prints
	 * unsupported parts through logUnsupported only when this is set.
	 */
	public static boolean traceResults = traceEnabled;
	/**
	 * Stack of open trace contexts, each entry being {message, context id}; every access is
	 * synchronized on the list itself.
	 */
	public static List<Object[]> contextStack = new ArrayList<Object[]>();
	public static boolean traceIntermediate = false;
	public static boolean traceData = false;
	
	/**
	 * Incremented by traceEnter, so context ids start at 1 and grow for the life of the process.
	 */
	private static int contextCounter = 0;
	/**
	 * Id of the context most recently popped by traceExit, used to ignore a second exit of the
	 * same context.
	 */
	private static int lastExitedContext = 0;
	
	/**
	 * Used when there is no service connection: the context is the source itself when it is one
	 * (or that of a DataAccess source), else a context over the source, set before
	 * configurePageSize reads it.
	 */
	public ExecModel(DataSource dataSource) {
		this.dataSource = dataSource;
		this.connection = dataSource instanceof DateContext ? (DateContext) dataSource : dataSource instanceof DataAccess ? ((DataAccess) dataSource).getConnection() : new SourceContext(dataSource);
		Preconditions.check(this.dataSource != null, "You should pass data source instance to ExecModel c-tor");
		//the case of wrong calling
		Preconditions.check(this.dataSource != this, "When class is inherited, you cannot use 'this' instance as argument value in c-tor. You should override ExecModel methods instead.");
		// Set after the checks so that a source that is this very instance has already been
		// rejected.
		this.hasAlSource = dataSource instanceof DataAccess;
		registerHandlers();
		// The policy must be assigned before configurePageSize, which copies it when it is the
		// shared default and then sets its page size.
		this.policy = Policy.DEFAULT;
		configurePageSize();
	}
	
	/**
	 * Uses the default policy; configurePageSize will replace it with a private copy.
	 */
	public ExecModel(SharePointService connection, DataSource dataSource) {
		this(connection, dataSource, Policy.DEFAULT);
	}
	
	public ExecModel(SharePointService connection, DataSource dataSource, Policy policy) {
		// The service object is cast to DateContext, so it must also implement that interface or
		// this throws ClassCastException.
		this.connection = (DateContext) connection;
		
		this.dataSource = dataSource;
		Preconditions.check(this.dataSource != null, "You should pass data source instance to ExecModel c-tor");
		//the case of wrong calling
		Preconditions.check(this.dataSource != this, "When class is inherited, you cannot use 'this' instance as argument value in c-tor. You should override ExecModel methods instead.");
		this.hasAlSource = dataSource instanceof DataAccess;
		registerHandlers();
		
		this.policy = policy;
		configurePageSize();
	}
	
	/**
	 * Leaves the data source null and registers no handlers; it also does not call
	 * configurePageSize, so the policy stays the shared default with its own page size.
	 */
	protected ExecModel(SharePointService connection) {
		this.connection = (DateContext) connection;
		this.dataSource = null;
		this.policy = Policy.DEFAULT;
	}

	@Override
	public DateContext getConnection() {
		return connection;
	}
	
	@Override
	public EvalResult evaluate(Command command) throws Exception {

		// A data source that can evaluate commands itself is preferred; otherwise the connection's
		// evaluator decides what the source supports.
		Evaluator evaluator = this.dataSource instanceof Evaluator ? (Evaluator)this.dataSource : this.getConnection().getEvaluator();
		
		long start = System.currentTimeMillis();
		EvalResult result = evaluator.evaluate(command);

		// Timing covers only the evaluator call; for example a start of 1000 ms and an end of 1042
		// ms prints "(evaluated in 42 msec)".
		if (traceEnabled) {
			EvalStatus status = result.getStatus();
			String evaluationTime = String.format(" (evaluated in %d msec)", System.currentTimeMillis() - start);
			System.out.println("Evaluation result -> " + status + evaluationTime);
		}
	
		return result;
	}
	
	@Override
	public Policy getPolicy() {
		return policy;
	}
	
	@Override
	public DataSource getProvider() {
		// Comes from the connection, not from the dataSource field; executeUpdate and executeTask
		// send their generated or pass-on queries here.
		return this.getConnection().getDataSource();
	}

	@Override
	public ExecRequest createTask(Connection conn, SqlSource source, @SuppressWarnings("rawtypes") TaskOptions options) {
		return new ExecTask(conn, new Command(source, 1), options);
	}
	
	@Override
	public ExecResult execute(BaseElement injected, QualifiedName tableName, ExecOptions options) throws Exception {
		// A non-SELECT element goes to a wrapped DataAccess source; everything else gets a cursor
		// built here.
		if (needsAlDelegation(injected)) {
			return ((DataAccess) this.dataSource).execute(injected, tableName, options);
		}
		
		return createCursor(injected, tableName, options);
	}

	@Override
	public void logExecution(Connection cn) {
		
		DateContext context = this.getConnection();
		Logger logger = context.getLogger();

		// Without a logger nothing is logged; with one, the statement's text is used, or the base
		// element's string form when the text is null.
		if(logger!=null) {
			String sql = cn.getCommand().getStatement().getText();
			if(sql==null) {
				sql = cn.getCommand().getStatement().getBaseElement().toString();
			}
			String userKey = context.getProperty("_userconnection");
			String statement = Messages.format("Executing query: [{0}]", new Object[] { sql });
			// The message template places the "_userconnection" property in {0} and the formatted
			// query in {1}, tagged as EXEC/Normlz at level 3.
			logger.log( 3, "", "[{0}|Q-Id]\t[{2}|{3}] {1}", new String[] { userKey, statement, "EXEC", "Normlz"  }, "EXEC", "Normlz" );
		} 
	}

	/**
	 * Reads the page size source property, which defaults to "Other". "Fixed" and
	 * "ConnectionString" require a positive result or the constructor fails with a
	 * RuntimeException; "Other" accepts anything, including -1.
	 */
	private void configurePageSize() throws RuntimeException{
		
		boolean fixedSize = true;

		int size  =-1;

		String pageSizeSource = connection.getStringProperty( ConfigKey.PageSizeValueSource, "Other" );
		
		
		//1. fixed page size
		if( Strings.equalsIgnoreCase(pageSizeSource, "Fixed") ) {
    	
	    	//- get 'fixed' value 
			size = connection.getIntProperty(ConfigKey.FixedPageSize, -1);
			// The configured value is scaled by five: FixedPageSize 200 gives 200 * 5 = 1000. A
			// missing value stays -1, which gives -5 and makes the check below throw.
			size *= 5;
	    	
	    }
		//2. page size from the connection string
		else if (Strings.equalsIgnoreCase(pageSizeSource, "ConnectionString")) {
			
			String pageSizeStr = null;
			int conStrPageSize = -1;
			
			//- get page size value from connection settings
			pageSizeStr = this.connection.getProperty("PageSize");

			// A missing or unparsable PageSize is only logged here; conStrPageSize stays -1, so
			// the scaled size is -5 and the check below throws.
			if(pageSizeStr != null){
				
				try {
					conStrPageSize = Integer.valueOf(pageSizeStr);
				}
				catch(Exception e){
					Logger logger = this.connection.getLogger();
					if(logger!=null) {
						LogUtil.log(2, "Wrong connection property 'PageSize' value: " + pageSizeStr + "[" + e.getMessage() + "]", logger);
					}
				}
			}
			else {
				Logger logger = this.connection.getLogger();
				if(logger!=null) {
					LogUtil.log(2, "Connection property 'PageSize' is not initialized", logger );
				}
			}	
			
			// Same scaling as the fixed case: PageSize "50" gives 250.
			size = conStrPageSize * 5;
	    	
	    }	//3. Other - size is optional
		else {

			// With fixedSize false the positivity check below is skipped, so an absent or bad
			// SQLEngineCacheSize leaves the page size at -1.
			fixedSize = false;
			int sqlEnginePageSize = -1;
			
			//- get page size value from connection settings
			String sqlEngineSizeStr = this.connection.getProperty("SQLEngineCacheSize");

			if(sqlEngineSizeStr != null){
				
				try {
					sqlEnginePageSize = Integer.valueOf(sqlEngineSizeStr);
				}
				catch(Exception e){
					Logger logger = this.connection.getLogger();
					if(logger!=null) {
						LogUtil.log(2, "Wrong connection property 'SQLEngineCacheSize' (default value will be used): " + sqlEngineSizeStr + "[" + e.getMessage() + "]", logger);
					}
				}
			}
			
			size = sqlEnginePageSize;
	    }
		
		
		// Only the two fixed modes reject a size of zero or less.
		if(size<=0 && fixedSize){
			throw new RuntimeException("Page size is either wrong or not assigned.");
		}
		
		// The shared default is copied first, so one model's page size does not change the others'.
		if (policy == Policy.DEFAULT) {
			policy = policy.copy();
		}
		policy.setPageSize(size);
	}
	
	/**
	 * A SelectElement gets a SELECT cursor; any other element is read as a whole table by name.
	 * Both cursors get this model and its cancellation flag.
	 */
	private ExecResult createCursor(BaseElement injected, QualifiedName tableName, ExecOptions options) throws Exception {
		if (injected instanceof SelectElement) {
			SelectElement select = (SelectElement) injected;
			return new SelectCursor(this.dataSource, this, select, options, state);
		}
		
		return new TableCursor(this.dataSource, this, tableName, options, state);
	}

	/**
	 * Opens a nested trace context: bumps the global counter, prints the enter marker and pushes
	 * {msg, id} so traceLog and describeContext can show the current id.
	 */
	public static void traceEnter(String msg) throws Exception {
		
		if (!traceEnabled) {
			return;
		}
			
		synchronized (contextStack) {
			contextCounter++;
			System.out.println(String.format("\n<< Enter (IN) context #%d [%s] >>", contextCounter, msg));
			contextStack.add(new Object[] {msg, contextCounter} );
		}
	}

	/**
	 * Builds the trace prefix for this instance, naming the innermost open context or "[First
	 * entry]" when the stack is empty.
	 */
	private String describeContext() {
		
		if (!traceEnabled) {
			return "";
		}
		
		String result = "";
		synchronized (contextStack) {
			result = "Execmodel(" + instanceId + " instance) " + (contextStack.size() == 0 ? "[First entry]" : " loop in [Context #" + contextStack.get(contextStack.size() - 1)[1].toString() + "]");
			result = result + " -> \n\t";
		}
		
		return result;
	}
	
	
	/**
	 * Prefixes the message with the innermost open context id, or prints it unchanged when no
	 * context is open.
	 */
	public static void traceLog(String msg) {
		
		if (!traceEnabled) {
			return;
		}
		
		synchronized (contextStack) {
			msg = (contextStack.size() == 0? "" : "[Current context #" + contextStack.get(contextStack.size() - 1)[1].toString() + "] ") + msg;
			System.out.println(msg);
		}
	}
	
	/**
	 * Pops and reports the innermost context. Only when it exits without an exception and its id
	 * equals breakpointContext are the table's columns and rows printed, after the lock is
	 * released.
	 */
	public static void traceExit(Exception e, Table tab) throws Exception {
		
		if (!traceEnabled) {
			return;
		}
		
		synchronized (contextStack) {
			Object[] context;
			
			// An exit with no open context is ignored, so unmatched traceExit calls do nothing.
			if (contextStack.size() == 0) {
				return;
			}

			context = contextStack.get(contextStack.size() - 1);
			
			//this context has already been exited
			if (lastExitedContext == (Integer)context[1]) {
				return;
			}
			
			// Recorded before the pop, so a repeated exit of the same context returns above, while
			// a later exit finds the next context on the stack and pops that one.
			lastExitedContext = (Integer)context[1];
			
			contextStack.remove(contextStack.size() - 1);

			

			// On failure only the exception line is printed; the table is not dumped.
			if (e != null) {
				System.out.println(String.format("<< Exception while Exit (OUT) and getting result of context #%d [%s] (%s) >> \n\t", context[1], context[0], e));
				return;
			}
			System.out.println(String.format("<< Exit (OUT) and getting result of context #%d [%s] >> \n\t", context[1], context[0]));

			if (context == null || (Integer)context[1] != breakpointContext) {
				return;
			}
		}
		// This runs outside the synchronized block, so other threads can trace while the rows
		// print.
		traceSchema(tab.getColumns());
		traceData(tab);
	}

	/**
	 * Prints one header line starting "#00000", followed by each column as
	 * table(type).column(type) separated by "| ".
	 */
	public static void traceSchema(Column[] columns) {
					
				System.out.println("@@@@@@ Intermediate schema");
				String str;

				str = String.format("#%05d ", 0);
				for (int i=0; i<columns.length; i++) {
					str = String.format("%s| %s.%s ", str, columns[i].getTableName() + "(" + columns[i].getTableType() + ")", columns[i].getColumnName() + "(" + columns[i].getColumnType() + ")");
				}
				
				System.out.println(str);
				
				System.out.println("\n\t");
	}

	/**
	 * Advances the table with next() until it returns false, numbering rows from 1 ("#00001") and
	 * printing null values as <NULL>. Any failure is rethrown as a new Exception that carries only
	 * the original message, and the closing marker is printed either way.
	 */
	public static void traceData(Table tab) throws Exception{
		
		Column[] columns = tab.getColumns();
		
		System.out.println("@@@@@@ Intermediate data");
		try{
			String str;
			int rowCount = 0;
			
			while (tab.next()) {
					
				str = String.format("#%05d ", ++rowCount);
				for (int i=0; i<columns.length; i++) {
					Object val = tab.getValue(i);
					str = String.format("%s|%s", str, val == null ? "<NULL>" : val);
				}
				
				System.out.println(str);
			}
		}catch(Exception e){
			throw new Exception( "[Tracing info] Getting result set while tracing has been interrupted by exception: " + e.getMessage() );
		}finally{
			
			System.out.println("@@@@@@ \n\t"); 
		}
	}

	/**
	 * Runs the decomposer into a TraceTable between traceEnter and traceExit; the finally block
	 * means the context is always exited, with the exception passed along if one was thrown.
	 */
	private Table executeWithTrace(Connection conn, ParamList parameters, int pageSize, Decomposer decomposer,
			String traceString) throws Exception {
		
		TraceTable tab = new TraceTable(this);
		
		Exception e = null;
		try {
			traceEnter(traceString);
			tab.execute(conn, parameters, pageSize, decomposer);

		} catch (Exception ex) {
			e = ex;
			throw e;
			
		} finally {
			traceExit(e, tab);
		}
		return tab;
	}

	/**
	 * Rewrites UPDATE ... WHERE as a SELECT followed by one parameterised UPDATE per matching row.
	 * The select list is the SET expressions followed by all columns of the table; each result row
	 * then supplies the new values and a WHERE clause built from that row's current column values.
	 * The returned CountTable holds the sum of the row counts reported by those updates.
	 */
	private Table executeUpdate(Connection conn, UpdateStatement query, ParamList parameters, int pageSize) throws Exception {
		
		QualifiedName tableName = query.getTable();

		TranslatedExpression filter = query.getWhere();
		CacheMap<CacheEntry> initialSetList = query.getSetList();

		//processing of 'set list'
		ExpressionList newSetList = new ExpressionList<>();
		// Each SET item is translated once to check its kind; TypedLiteral values are wrapped, and
		// other non-Expression nodes abort the whole update before anything is queried.
		for (CacheEntry item : initialSetList) {
			SqlNode expr = item.translate();
			
			// Only plain expressions and TypedLiteral values may be assigned; any other translated
			// node rejects the statement.
			if( !(expr instanceof Expression) ) {
				if( expr instanceof TypedLiteral ) {
					newSetList.add(new DateWrapper( (TypedLiteral)expr ));
					continue;
				}
				else {
					throw new Exception("Expression cannot be assigned in UPDATE statement");
				}
			}
			newSetList.add((Expression) item.translate());
		}
		
		// Appending every column of the target table lets each result row identify its source row
		// by value in the WHERE clause built below.
		newSetList.add(new AllColumns(tableName)); 
		
		BaseReference baseRef = new BaseReference(query.getTableRef());
		baseRef.setSelect(newSetList);
		baseRef.setOptions(query.getOptions());
		baseRef.setWhere(filter);
		baseRef.setLimit(query.getLimit());
		// The SELECT is run with page size 0 through the provider taken from the connection.
		ExecRequest requestTable = this.createTask(conn, new SqlSource(baseRef), null);
		
		//get table for further updating
		Table table = this.getProvider().executeQuery(requestTable, parameters, 0);
		
		//create prepared update sql statement with parameters from result table
		StringBuilder sb = new StringBuilder("UPDATE ");
		
		// Table names go through the dialect's quoting, while column names below are written in
		// square brackets directly.
		DatabaseDialect dialect = DatabaseDialect.createDefault();
		sb.append(dialect.quoteName(tableName)).append(" SET ");
		

		ParamList insertParams = new ParamList();
		Column[] columns = table.getColumns();
		Param p;
		// Parameters are named "1".."N" after result column positions. Only the first
		// initialSetList.size() columns go into SET: with two SET items the text becomes UPDATE t
		// SET [a]=@1, [b]=@2.
		for (int i = 0; i < columns.length; i++) {
			//1..N
			String name = Integer.valueOf(i+1).toString();
			p = new Param(name, columns[i].getDataType(), null);
			insertParams.add(p);
			
			if( i < initialSetList.size() ) {
				if( i > 0 ) {
					sb.append(", ");
				}
				//assign
				sb.append("[").append(((Expression) initialSetList.get(i)).getName()).append("]");
				sb.append("=@").append(name);
			}
		} 
		

		int totalCount = 0;
		DataSource provider = getProvider();
		
		// The same Param objects are reused for every row; only their values change before each
		// statement runs.
		while( table.next() ){
			
			// Each row copies the shared "UPDATE ... SET ..." prefix and adds its own WHERE
			// clause.
			StringBuilder sbWhere = new StringBuilder(sb);
			sbWhere.append(" WHERE ");
			
			for (int i = 0; i < columns.length; i++) {
				p = insertParams.get(i);
				Object val = table.getValue(i);
				p.setValue(val);
				
				if( i < initialSetList.size() ) {
					continue;
				}
				
				// The first WHERE column sits at index initialSetList.size() and gets no " AND ";
				// with two SET items and columns c and d the clause is WHERE [c]=@3 AND [d]=@4.
				if( i > initialSetList.size() ) {
					sbWhere.append(" AND ");
				}
				sbWhere.append("[").append(columns[i].getColumnName()).append("]");
				// A null value is matched with IS NULL, because "=@n" would not match a null
				// column.
				if (val == null) {
					sbWhere.append(" IS NULL");
				} else {
					sbWhere.append("=@").append(p.getName());
				}
			}

			
			// Each per-row statement is logged and then run on the provider, and its row count is
			// added to the total.
			ExecRequest up = this.createTask(conn, SqlSource.fromSql(sbWhere.toString()), null);
			this.logExecution(up);
			Table resultTable = provider.executeQuery(up, insertParams, pageSize);
			totalCount += resultTable.getRowCount();
		}
			
		return new CountTable(totalCount);
	}
	
	/**
	 * With processAl set, the statement's base element is decomposed and run under tracing;
	 * otherwise only SELECT statements are accepted and they are passed straight to the provider.
	 */
	@Override
	public Table executeTask(ExecRequest conn, ParamList parameters, int pageSize, boolean processAl) throws Exception {

		if(processAl) {
			
			Command command = conn.getCommand();
			Decomposer decomposer = new Decomposer(command.getStatement().getBaseElement(), this.getConnection(), policy);

			// Without a CachedQuery tree the command is always evaluated; with one, isCached()
			// decides whether evaluation is needed.
			boolean noPlan = true;

			//a cached query tree tells whether it should be evaluated
			if( command.getStatement().getQueryTree() instanceof CachedQuery ) {
				noPlan = (((CachedQuery)(command.getStatement().getQueryTree())).isCached());
			}

			// The evaluation result is handed to the decomposer with the flag true, the same flag
			// executeQuery uses for any status other than Partial.
			if( noPlan ) {
				EvalResult evaluation = this.evaluate(command);
				decomposer.setEvaluation(evaluation, true);
			}
	    	
				return executeWithTrace(conn, parameters, pageSize, decomposer, traceEnabled? this.describeContext() + "Direct recursion" : null);
			
		}
		else if( !SelectQueryCheck.isSelectQuery(conn.getCommand()) ) {
			// Non-SELECT statements are refused in this branch, and the message shows the
			// statement rendered as SQL by the default dialect.
			throw new Exception("Provider doesn't support query: " + DatabaseDialect.createDefault().toSql(conn.getCommand().getStatement().getBaseElement()));
		}

		if( traceEnabled) {
			traceLog("*** Executing via IDataAccess chain top entry *** -> \n\t" + conn.getCommand().getStatement().getBaseElement().toString());
		}
		
		this.logExecution(conn);
		// Logged first, then run on the provider taken from the connection, not on
		// this.dataSource.
		return this.getProvider().executeQuery(conn, parameters, pageSize);

	}

	@Override
	public void connect() throws Exception {
		this.dataSource.connect();
	}

	@Override
	public void disconnect() throws Exception {
		this.dataSource.disconnect();
	}

	@Override
	public DataSource getWrappedSource() throws Exception {
		return this.dataSource;
	}
	
	/**
	 * Chooses among three routes: full passthrough to the data source, non-SELECT handling, or
	 * evaluation and decomposition of a SELECT. For a SELECT the evaluation status decides whether
	 * the source runs it whole (Complete) or the decomposer takes over (Partial and any other
	 * status).
	 */
	@Override
	public Table executeQuery(Connection conn, ParamList parameters, int pageSize) throws Exception {
		
		Command command = conn.getCommand();
		
		boolean queryPassthrough = false;
		// The passthrough flag comes from ConnectionProperties when the connection provides it,
		// otherwise from the "QueryPassthrough" string, which counts as false when it is absent or
		// cannot be parsed.
		if(this.connection instanceof ConnectionProperties ) {
			ConnectionProperties cp = (ConnectionProperties)this.connection;
			queryPassthrough = cp.isQueryPassthrough();
		}
		else {
			String queryPassthroughStr = this.connection.getProperty("QueryPassthrough");
			queryPassthrough =
				PlatformUtil.parseBoolean(queryPassthroughStr, false);
		}
		
		// Passthrough skips evaluation, tracing and the cancellation reset.
		if( queryPassthrough ) {
			return dataSource.executeQuery(conn, parameters, pageSize);
		}
		else if( !SelectQueryCheck.isSelectQuery(command) || this.needsAlDelegation(command.getStatement().getBaseElement()) ) {
			// Non-SELECT statements and elements that need delegation require a data source;
			// without one they fail with the statement text.
			if( this.dataSource==null ) {
				throw new Exception("Provider doesn't support query: " + command.getStatement().getText());
			}
			else {
				//UpdateStatement check
				BaseElement rootSyntax = command.getStatement().getBaseElement();
				if(rootSyntax instanceof UpdateStatement){
					
					UpdateStatement query = (UpdateStatement)rootSyntax;
					TranslatedExpression filter = query.getWhere();
					// Only an UPDATE with a WHERE clause is rewritten row by row; an UPDATE
					// without one goes to the data source unchanged.
					if( filter!=null ) {
						return executeUpdate(conn, query, parameters, pageSize);
					}
				}

				return dataSource.executeQuery(conn, parameters, pageSize);
			}
		}

		Table result = null;

		String traceString = null;
		if(traceEnabled) {
			traceString = describeContext() + command.getStatement().getBaseElement().toString();
			System.out.println(traceString);
		}

		QueryTree queryTree = command.getStatement().getQueryTree();
		// A missing query tree means the statement could not be analysed; its recorded error is
		// thrown, or a generic one when none was kept.
		if(queryTree==null) {
			Exception error = command.getStatement().error;
			if(error==null) {
				error = new Exception("Wrong query object");
			}
			throw error;
		}
		
		//reset cancellationFlag
		getStateHolder().reset();

		Decomposer decomposer = new Decomposer(queryTree, this.getConnection(), policy);
		
		// Evaluation is skipped for a direct ExecRequest or when there is no data source; in those
		// cases the decomposer runs unevaluated through executeWithTrace below.
		if(!(conn instanceof ExecRequest
				&& ((ExecRequest)conn).isDirect()) 
				&& this.dataSource!=null ) {
			
			EvalResult evaluation = this.evaluate(command);
			EvalStatus evalStatus = evaluation.getStatus();
			
			Exception e = null;
			switch(evalStatus) {
			// The source supports the whole query, so it runs there inside its own trace context
			// and the decomposer is not used.
			case Complete:
				
				try{
					traceEnter("Execmodel bypassed ->\n\t" + queryTree);
					result = this.dataSource.executeQuery(conn, parameters, pageSize);
				}
				catch(Exception ex) {
					e = ex;
					throw e;
				}
				finally{
					traceExit(e, result);
				}
								
				return result;

			// A partial evaluation is passed with the flag false, every other status with true;
			// the decomposer then runs the query in pieces.
			case Partial:
				decomposer.setEvaluation(evaluation, false);
				break;

			default:
				decomposer.setEvaluation(evaluation, true);
				break;
			}
			
			// Prints the decomposer's plan clause and each unsupported part only when traceResults
			// is set.
			if(traceResults) {
				logUnsupported(evaluation.getUnsupported(), decomposer.getPlan());
			}
			
			result = decomposer.run(conn, parameters, pageSize, this, this.connection);
			// A null result from the decomposer falls through to the traced run below instead of
			// being returned.
			if( result!=null ) {
				return result;
			}
		}
		
		return executeWithTrace(conn, parameters, pageSize, decomposer,
				traceEnabled ? "Decompose and execute evaluated query ->\n\t" + queryTree : null);		
	}

	
	/**
	 * Prints one "not supported:" line per item, choosing the text by item kind: an operator's
	 * symbol, an expression's name, a qualified name's text, a partial WHERE or GROUP BY marker,
	 * or the object's string form.
	 */
	private void logUnsupported(List<Object> unsupported, ClauseType clause) {

		if( traceEnabled ) {
			System.out.println("Pushing level -> " + clause);
		}
		
		if( unsupported==null ){
			return;	
		}

		String prompt;
		String message;

		for( Object obj: unsupported ) {
			prompt = "not supported: ";
			if( obj instanceof Operator ) {
				message = prompt + " operator " + ((Operator)obj).getSymbol();
			}
			else if( obj instanceof Expression ) {
				message = prompt + ((Expression)obj).getName();
			}
			else if( obj instanceof QualifiedName ) {
				message = prompt + ((QualifiedName)obj).getText();
			}
			else if( obj==PartialClause.WHERE ) {
				message = prompt + " WHERE (partial only)";
			}
			else if( obj==PartialClause.GROUP_BY ) {
				message = prompt + " GROUP BY (partial)";
			}
			else {
				message = prompt + obj;
			}

			System.out.println(message);
		}
	}

	/**
	 * True only for non-SELECT elements when the wrapped source is a DataAccess; execute and
	 * executeQuery use it to hand those elements on.
	 */
	private boolean needsAlDelegation(BaseElement command) {
		return (hasAlSource && !(command instanceof SelectElement));
	}

	
	/**
	 * Classifies a command by its statement's SqlKind; only an exact SELECT kind counts.
	 */
	private static class SelectQueryCheck {
		public static boolean isSelectQuery( Command command) throws Exception {
			return (SqlKind.of(command.getStatement()).compareTo(SqlKind.SELECT)==0);
		}
	}

	/**
	 * Adds the handlers to the connection in a fixed order; with no connection nothing is
	 * registered.
	 */
	private void registerHandlers() {
		if(this.connection==null) {
			return;
		}
		this.connection.addHandler(new BinaryHandler());
		this.connection.addHandler(new CatalogHandler());
		this.connection.addHandler(new SequenceHandler());
		this.connection.addHandler(new EnumHandler());
		this.connection.addHandler(new ProcedureHandler());
		this.connection.addHandler(new ZoneHandler());
		this.connection.addHandler(new ExprHandler());
		this.connection.addHandler(new ErrorHandler());
		this.connection.addHandler(new ArrayHandler());
		this.connection.addHandler(new BitHandler());
		this.connection.addHandler(new ValueHandler());
	}

	@Override
	public Connection createCommand(Command command) throws Exception {
		// The data source may supply its own connection object; when there is no source, or it
		// returns null, a PassthroughConnection over this model's connection is used.
		Connection result =  this.dataSource==null ? 
				null : this.dataSource.createCommand(command);
		
		if(result!=null) {
			return result;
		}
		
		return new PassthroughConnection(this.getConnection(), command);

	}

	/**
	 * Always returns null; no plan is built here.
	 */
	@Override
	public Plan buildPlan(Connection conn) throws Exception {
		return null;
	}

	@Override
	public ColumnInfo[] getCatalogs() throws Exception {
		return this.fetchCatalogs();
	}

	@Override
	public TableMeta[] loadTableInfo(String pullOption) throws Exception {
		return this.getTableInfo( pullOption );
	}

	@Override
	public void refreshTableInfo() throws Exception {
		this.fetchTableInfo();
	}

	@Override
	public boolean isAutoCommit() throws Exception {
		return this.readAutoCommit();
	}

	@Override
	public void setAutoCommit(boolean autocommit) throws Exception {
		this.writeAutoCommit(autocommit);
	}

	@Override
	public void beginTransaction() throws Exception {
		this.startTransaction();
	}

	@Override
	public void commitTransaction() throws Exception {
		this.commitTransactionImpl();
	}

	@Override
	public void rollbackTransaction() throws Exception  {
		this.rollbackTransactionImpl();
	}

	@Override
	public int getIsolationLevel() throws Exception {
		return this.readIsolationLevel();
	}

	@Override
	public void setIsolationLevel(int isolationLevel) throws Exception {
		this.writeIsolationLevel(isolationLevel  );
	}

	@Override
	public void close() throws Exception {
	}

	@Override
	public TableInfo[] getTables(String path, String catalog, String schema, String[] tableTypes) throws Exception {
		return fetchTables(path, catalog, schema, tableTypes);
	}

	@Override
	public Column[] getColumns(String catalog, String schema, String table) throws Exception {
		// A system-schema table name is answered from SystemSchema without asking the data source.
		if( SystemSchema.isSystemSchema(table) ) {
			return SystemSchema.getInstance().getColumns();
		}
		else {
			return fetchColumns(catalog, schema, table);
		}
	}

	@Override
	public PrimaryKey[] getPrimaryKeys(String path, String schema, String table) throws Exception {
		return fetchPrimaryKeys(path, schema, table);
	}

	@Override
	public ForeignKey[] getForeignKeys(String path, String catalog, String schema, int order) throws Exception {
		return fetchForeignKeys(path, catalog, schema, order);
	}

	@Override
	public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
		return fetchIndexes(catalog, schema, table);
	}

	@Override
	public ProcedureInfo[] getProcedures(String path, String schema, String catalog) throws Exception {
		return fetchProcedures(path, schema, catalog);
	}

	@Override
	public ProcedureParam[] getProcedureParameters(String catalog, String schema, String procOrFun) throws Exception {
		return fetchProcedureParameters(catalog, schema, procOrFun);
	}
	
	/**
	 * Only sets the shared cancellation flag; the connection argument is not used, so every cursor
	 * of this model sees the same flag.
	 */
	@Override
	public void cancel(Connection conn) throws Exception {
		this.getStateHolder().cancel();
	}
	
	//// Protected virtualization methods
	
	protected CancellationFlag getStateHolder() {
		return this.state;
	}
	
	/**
	 * Each protected operation below checks that a data source exists and then delegates to it, so
	 * a subclass built with the data-source-less constructor must override the ones it uses.
	 */
	protected boolean readAutoCommit() throws Exception {
		Preconditions.check(dataSource!=null, "You should override the method: onGetAutoCommit");
		return this.dataSource.isAutoCommit();
	}
	
	protected void writeAutoCommit(boolean autocommit) throws Exception {
		Preconditions.check(dataSource!=null, "You should override the method: onSetAutoCommit");
		this.dataSource.setAutoCommit(autocommit);
	}
	
	protected void startTransaction() throws Exception {
		Preconditions.check(dataSource!=null, "You should override the method: onBeginTransaction");
		this.dataSource.beginTransaction();
	}
	
	protected void commitTransactionImpl() throws Exception {
		Preconditions.check(dataSource!=null, "You should override the method: onCommitTransaction");
		this.dataSource.commitTransaction();
	}
	
	protected void rollbackTransactionImpl() throws Exception {
		Preconditions.check(dataSource!=null, "You should override the method: onRollbackTransaction");
		this.dataSource.rollbackTransaction();
	}
	
	protected int readIsolationLevel() throws Exception {
		Preconditions.check(dataSource!=null, "You should override the method: onGetIsolationLevel");
		return this.dataSource.getIsolationLevel();
	}
	
	protected void writeIsolationLevel(int isolationLevel) throws Exception {
		Preconditions.check(dataSource!=null, "You should override the method: onSetIsolationLevel");
		this.dataSource.setIsolationLevel(isolationLevel);
	}

	protected TableInfo[] fetchTables(String path, String catalog, String schema, String[] tableTypes) throws Exception {
		Preconditions.check(dataSource!=null, "You should override the method: onGetTables");
		return this.dataSource.getTables(path, catalog, schema, tableTypes);
	}
	
	protected Column[] fetchColumns(String catalog, String schema, String table) throws Exception {
		Preconditions.check(dataSource!=null, "You should override the method: onGetColumns");
		return this.dataSource.getColumns(catalog, schema, table);
	}
	
	protected PrimaryKey[] fetchPrimaryKeys(String path, String schema, String table) throws Exception {
		Preconditions.check(dataSource!=null, "You should override the method: getPrimaryKeys");
		return this.dataSource.getPrimaryKeys(path, schema, table);
	}
	
	protected ForeignKey[] fetchForeignKeys(String path, String catalog, String schema, int order) throws Exception {
		Preconditions.check(dataSource!=null, "You should override the method: getForeignKeys");
		return this.dataSource.getForeignKeys(path, catalog, schema, order);
	}
	
	protected IndexInfo[] fetchIndexes(String catalog, String schema, String table) throws Exception {
		Preconditions.check(dataSource!=null, "You should override the method: onGetIndexes");
		return this.dataSource.getIndexes(catalog, schema, table);
	}
	
	protected ProcedureInfo[] fetchProcedures(String path, String catalog, String schema) throws Exception {
		Preconditions.check(dataSource!=null, "You should override the method: onGetProcedures");
		return this.dataSource.getProcedures(path, catalog, schema);
	}
	
	protected ProcedureParam[] fetchProcedureParameters(String catalog, String schema, String procedure) throws Exception {
		Preconditions.check(dataSource!=null, "You should override the method: onGetProcedureParameters");
		return this.dataSource.getProcedureParameters(catalog, schema, procedure);
	}
	
	/**
	 * Unlike the protected methods above, these three have no null check and call the data source
	 * directly.
	 */
	public ColumnInfo[] fetchCatalogs() throws Exception {
		return this.dataSource.getCatalogs();
	}
	
	public TableMeta[] getTableInfo(String pullOption) throws Exception {
		return this.dataSource.loadTableInfo( pullOption );
	}
	
	public void fetchTableInfo() throws Exception {
		this.dataSource.refreshTableInfo();
	}

}
