/*
 * Handles a request by splitting its SQL into commands with the MySQL parser plugin and running
 * them in order, then gathering their responses into one composite result. Before dispatch, each
 * statement is logged and checked for a parse error. Its database is then resolved and its
 * privileges checked. Dispatch goes by the parsed statement's class to a query, update, variable,
 * use-database or listener-notification path. Whether a statement succeeds or fails, the finally
 * block reports its elapsed time and outcome to the session's listener. The hasMore flag tells
 * each response whether another statement follows it.
 */
package SeldaLor;

final class StatementExecutor extends CommandHandler {
    public StatementExecutor(Session session, ServerContext context) {
        super(session, context);
    }

    @Override
    public Result execute(Request request) throws Exception {
        // A command may carry its own parse error. executeStatement turns that error into an error
        // response instead of throwing, so the other commands still run.
        Command[] commands = Command.parse(request.getSql(), MySqlParserPlugin.getInstance());

        Result[] results = new Result[commands.length];
        for (int i = 0; i < commands.length; i++) {
            // hasMore is true for every command except the last, so three commands give true,
            // true, false.
            results[i] = executeStatement(commands[i], i + 1 < commands.length);
        }

        return new CompositeResult(results);
    }

    private Result executeStatement(Command command, boolean hasMore) throws Exception {
        // The clock starts before parsing and the checks, so the reported run time includes
        // rejected statements.
        long startTime = System.currentTimeMillis();
        int statementType = 0;  //提前声明变量statementType，若其值不为0,则整个操作报错
        // These are declared outside the try so the finally block can report them. They stay ""
        // and null when the statement fails before its database is resolved.
        String databaseName = "";
        Database database = null;
        try {
            ParsedStatement parsedStatement = ParsedStatement.of(command.getSql(), command.getStatement());

            if (command.getStatement() instanceof StartTransaction
                    || command.getStatement() instanceof CommitStatement
                    || command.getStatement() instanceof RollbackStatement) {
                // Transaction control statements are serialized again from their parsed form, so
                // the logged text and the text handed to the listener are the parser's rendering,
                // not the client's raw text.
                parsedStatement = ParsedStatement.of(MySqlParserPlugin.getInstance().serialize(command.getStatement()), command.getStatement());
            }

            // Line breaks are flattened so that each statement takes a single log line.
            responseParser.log(2, session.getConnectionId(), Request.label(3) + ": " + flattenLines(parsedStatement.getSql()));

            if (command.getError() != null) {
                responseParser.log(0, session.getConnectionId(), ErrorFormatter.format(command.getError()));

                statementType = 1;

                String message = PlatformUtil.format(command.getError());
                return new BinaryContentWriter(session, ErrorInfo.SYNTAX_ERROR.of(message));
            }

            // The resolved name is looked up in the server's database registry, and a null lookup
            // becomes an unknown-database error.
            databaseName = DatabaseNameResolver.resolve(parsedStatement).getName();
            database = session.getServer().databases.getDatabase(databaseName);

            if (null == database) {
                String message = Messages.format("Unknown database '{0}'.", new Object[]{databaseName});
                responseParser.log(0, session.getConnectionId(), message);

                statementType = 1;
                return new BinaryContentWriter(session, ErrorInfo.UNKNOWN_DATABASE.of(message));
            }

            // Privileges are checked per statement type after the database is known, and on each
            // database the statement names (joins, sub-selects, unions, derived tables); denied
            // statements never reach execution or the statement logger.
            boolean allowed = PrivilegeChecker.create(session.getServer().databases, database).isAllowed(session.getState().user.getName(), parsedStatement.getType());
            // After one check fails, allowed stays false and later lookups are not checked. A
            // named database that the registry does not know is skipped rather than rejected.
            for (String named : new StatementColumns(command).getDatabases()) {
                Database other = session.getServer().databases.getDatabase(named);
                if (allowed && other != null) {
                    allowed = PrivilegeChecker.create(session.getServer().databases, other).isAllowed(session.getState().user.getName(), parsedStatement.getType());
                }
            }
            if (!allowed) {
                // The client message nests a second formatted sentence that names the user and the
                // full statement text.
                String message = MessageFormatter.format("Access denied for user '{0}'@'{1}'. {2}",
                        new Object[]{session.getState().user.getName(), session.getState().user.getHost(),
                        MessageFormatter.format("The user {0} does not have the permission for {1}",
                        new Object[]{session.getState().user.getName(), parsedStatement.getSql()})});
                responseParser.log(0, session.getConnectionId(), message);

                statementType = 1;

                return new BinaryContentWriter(session, ErrorInfo.ACCESS_DENIED.of(message));
            }

            BaseElement basic = parsedStatement.getStatement();

            if (basic != null) {
                new StatementLogger(session.getConnectionId()).log(command);
            }

            // Branches that do not return fall through to the generic OK response at the end of
            // the try block.
            if (basic instanceof SelectStatement || basic instanceof ProcedureCall) {
                QueryResult result = buildSelectResult(command, database);

                return new SelectResponse(responseParser, session, result, hasMore);
            }
            else if (basic instanceof InsertStatement) {
                // Insert, update and delete all run through executeUpdate against the resolved
                // database and report the affected row count in the OK packet.
                int affectedRows = executeUpdate(command, databaseName);

                return new OkResponse(session, new OkInfo(affectedRows), hasMore);
            }
            else if (basic instanceof UpdateStatement) {
                int affectedRows = executeUpdate(command, databaseName);

                return new OkResponse(session, new OkInfo(affectedRows), hasMore);
            }
            else if (basic instanceof DeleteStatement) {
                int affectedRows = executeUpdate(command, databaseName);

                return new OkResponse(session, new OkInfo(affectedRows), hasMore);
            }
            else if (basic instanceof NoOpStatement) {
                // answered with the plain OK response below
            }
            else if (basic instanceof CreateTable) {
                // CREATE TABLE is answered with a result set built from its column definitions,
                // not with an OK packet.
                QueryResult result = buildColumns(command, databaseName);

                return new SelectResponse(responseParser, session, result, hasMore);
            }
            else if (basic instanceof ShowStatement) {
                // The statement's value becomes the SHOW target, built with the resolved
                // database's column factory.
                QueryResultBuilder builder = new QueryResultBuilder();
                builder.setDatabase(databaseName);
                builder.setTarget(basic.getValue());
                builder.setFactory(factoryForDatabase(databaseName));

                return new SelectResponse(responseParser, session, (QueryResult) builder.build(), hasMore);
            }
            else if (basic instanceof SchemaQuery) {
                // For schema queries of kind 10, the event listener, when one is set, is refreshed
                // before the result is built.
                if (session.getServer().eventListener != null && ((SchemaQuery) basic).getKind() == 10) {
                    session.getServer().eventListener.refresh(session.getConnectionId());
                }

                // The builder gets the INFORMATION_SCHEMA factory in its constructor and the
                // target database's factory through setFactory.
                InformationSchemaBuilder builder = new InformationSchemaBuilder(session.getServer(), factoryForDatabase("INFORMATION_SCHEMA"), session.getFetchSize());
                builder.setDatabase(databaseName);
                builder.setFactory(factoryForDatabase(databaseName));
                builder.setCommand(command);

                return new SelectResponse(responseParser, session, (QueryResult) builder.build(), hasMore);
            }
            else if (basic instanceof SetStatement) {
                // Variables are applied, and the statement then falls through to a plain OK
                // response.
                applySetStatements((SetStatement) basic);
            }
            else if (basic instanceof VariableQuery) {
                VariableQuery show = (VariableQuery) basic;
                // The column label is the first select item's alias, or its source text when no
                // alias is given. This expects a non-empty select list.
                QueryResult result = buildVariableResult(show.getScope(), show.getVariableName(),
                        PlatformUtil.coalesce(show.getSelectList().get(0).getAlias(), show.getSelectList().get(0).getSourceText()));

                return new SelectResponse(responseParser, session, result, hasMore);
            }
            else if (basic instanceof DropTable) {
                // DROP TABLE is answered with an empty column set.
                QueryResult result = buildEmptyResult((DropTable) basic);

                return new SelectResponse(responseParser, session, result, hasMore);
            }
            else if (basic instanceof UseStatement) {
                String dbName = ((UseStatement) basic).getDatabaseName();

                // The current database changes only when the session knows the name. USE NULL, in
                // any letter case, keeps the current database and still returns OK. Any other
                // unknown name gets error 1049 with state 42000.
                if (session.hasDatabase(dbName)) {
                    session.getState().currentDatabase = session.getServer().databases.getDatabase(dbName);
                }
                else if (!PlatformUtil.equalsNoCase(dbName, "NULL")) {
                    String message = Messages.format("Unknown database '{0}'.", new Object[]{dbName});

                    responseParser.log(0, session.getConnectionId(), message);

                    return new BinaryContentWriter(session, new ErrorInfo(1049, "42000", message));
                }
                return new OkResponse(session, new OkInfo(0, 0, 0, Messages.format("Database Changed.")), hasMore);
            }
            else if (basic instanceof CommitStatement) {
                // Commit, rollback, create, drop and alter notify the listener and then refresh
                // it, while start transaction only notifies it. The current database name is
                // passed, or null when none is selected.
                if (session.getServer().eventListener != null) {
                    session.getServer().eventListener.onStatement(session.getConnectionId(), session.getState().currentDatabase != null ? session.getState().currentDatabase.getName() : null, parsedStatement);
                    session.getServer().eventListener.refresh(session.getConnectionId());
                }
            }
            else if (basic instanceof StartTransaction) {
                if (session.getServer().eventListener != null) {
                    session.getServer().eventListener.onStatement(session.getConnectionId(), session.getState().currentDatabase != null ? session.getState().currentDatabase.getName() : null, parsedStatement);
                }
            }
            else if (basic instanceof CreateStatement) {
                if (session.getServer().eventListener != null) {
                    session.getServer().eventListener.onStatement(session.getConnectionId(), session.getState().currentDatabase != null ? session.getState().currentDatabase.getName() : null, parsedStatement);
                    session.getServer().eventListener.refresh(session.getConnectionId());
                }
            }
            else if (basic instanceof DropStatement) {
                if (session.getServer().eventListener != null) {
                    session.getServer().eventListener.onStatement(session.getConnectionId(), session.getState().currentDatabase != null ? session.getState().currentDatabase.getName() : null, parsedStatement);
                    session.getServer().eventListener.refresh(session.getConnectionId());
                }
            }
            else if (basic instanceof RollbackStatement) {
                if (session.getServer().eventListener != null) {
                    session.getServer().eventListener.onStatement(session.getConnectionId(), session.getState().currentDatabase != null ? session.getState().currentDatabase.getName() : null, parsedStatement);
                    session.getServer().eventListener.refresh(session.getConnectionId());
                }
            }
            else if (basic instanceof AlterStatement) {
                if (session.getServer().eventListener != null) {
                    session.getServer().eventListener.onStatement(session.getConnectionId(), session.getState().currentDatabase != null ? session.getState().currentDatabase.getName() : null, parsedStatement);
                    session.getServer().eventListener.refresh(session.getConnectionId());
                }
            }
            else if (basic instanceof MergeStatement) {
                // The affected row count is discarded here, and the generic OK response follows.
                executeUpdate(command, databaseName);
            }
            // NoOpStatement, SET, the listener-only statements and any unmatched class all end
            // here with the handler's okInfo.
            return new OkResponse(session, okInfo, hasMore);
        }
        catch (Exception e) {
            // The failure is marked for the listener and rethrown, so execute aborts and the
            // commands after this one do not run.
            statementType = 1;
            throw e;
        }
        finally {
            // The finally block runs on every return as well as on exceptions. It reports the
            // engine label, database name, version ("" without a database), user, elapsed
            // milliseconds and success (statementType still 0).
            long run = System.currentTimeMillis() - startTime;

            ColumnEventListener listener = session.getListener();
            if (listener != null) {
                listener.record("MySQL", databaseName, database != null ? database.getVersion() : "", session.getState().user.getName(), run, statementType == 0);
            }
        }
    }

    public static String flattenLines(String s) {
        // CRLF is replaced first so it becomes one space, not two. For example, "a\r\nb" becomes
        // "a b". Lone LF and CR characters are replaced after that.
        return PlatformUtil.replaceAll(PlatformUtil.replaceAll(PlatformUtil.replaceAll(s, "\r\n", " "), "\n", " "), "\r", " ");
    }

    /**
     * Builds an in-memory table from CREATE TABLE column parameters through the factory for the
     * given database.
     */
    private QueryResult buildColumns(Command command, String key) throws Exception {
        ColumnFactory factory = factoryForDatabase(key);

        int fetchSize = session.getFetchSize();

        CreateTable createTable = command.getCreateTable();
        ExpressionList expressions = createTable.getParameters();

        ColumnList columns = new ColumnList();
        for (int i = 0; i < expressions.size(); i++) {
            TypedLiteral expr = (TypedLiteral) expressions.get(i);

            // Each parameter must be a TypedLiteral. The type code is always 12, and the third
            // argument is 0 for an unnamed column, 2 for a named column with a type, and 1 for a
            // named column without one.
            columns.add(new Column(expr.getName(), 12, expr.getName() == null ? 0 : (expr.getType() != null ? 2 : 1), expr.getType()));
        }

        Table table = factory.createTable(createTable.getTableName(), columns);

        ColumnInfo[] metaData = ResultColumns.fromTable(table, fetchSize);

        return new QueryResult(key, metaData, table);
    }

    private QueryResult buildSelectResult(Command command, Database database) throws Exception {
        // A recognized function name yields a direct function result. The exception is a lone
        // IDENTITY or LAST_INSERT_ID call, which falls through so the backend executes it.
        String key = FunctionNames.getFunctionName(command.getStatement());

        if ((key != null) && (!isLastInsertIdCall(command.getStatement().getSelectList()))) {
            return buildFunctionResult(key);
        }

        // A lone variable reference is read from the GLOBAL scope and labeled with its alias or
        // source text.
        if (isSingleFunctionCall(command.getStatement().getSelectList())) {
            Expression expr = command.getStatement().getSelectList().get(0);

            TypedLiteral id = (TypedLiteral) expr.getArgument();
            return buildVariableResult("GLOBAL", id.getName(), PlatformUtil.coalesce(expr.getAlias(), expr.getSourceText()));
        }

        ColumnList params = null;
        // Parameters apply only to unnamed statements. Each parameter name is looked up in the
        // global store, and the value found becomes a column of params.
        if ((command.getStatement().getName() == null) && (command.getStatement().getParameters().size() > 0)) {
            ExpressionList projectionList = command.getStatement().getParameters();
            VariableStore store = session.getServer().scope("GLOBAL");
            if (projectionList.size() > 0) {
                params = new ColumnList();
            }

            for (TypedLiteral value : (ExpressionList<TypedLiteral>) projectionList) {
                String name = value.getName();
                params.add(new Column(name, store.getValue(name)));
            }
        }

        ColumnFactory factory = null;
        // LAST_INSERT_ID is rewritten to SELECT SCOPE_IDENTITY(). A factory is chosen here only
        // when the session holds prepared SQL; otherwise the general path below picks one.
        if (isLastInsertIdCall(command.getStatement().getSelectList())) {
            if (command.getStatement().getSelectList().get(0).getFunctionName().equalsIgnoreCase(FunctionNames.LAST_INSERT_ID)) {
                command = Command.parse("SELECT SCOPE_IDENTITY()");
            }

            if (session.getPreparedSql() != null) {
                factory = factoryForDatabase(session.getPreparedSql());
            }
        }
        else if (command.getStatement().getName() == null && DatabaseNameResolver.tablesOf(command.getStatement()).isEmpty()) {
            factory = session.getCatalogs().getSchema("INFORMATION_SCHEMA").getFactory();
        }

        int fetchSize = session.getFetchSize();

        StatementColumns columns = new StatementColumns(command);

        if (factory == null) {
            // The factory is chosen from all the databases the command names, and those databases
            // are prepared before execution.
            factory = factoryFor(columns.getDatabases());
            prepareDatabases(command, columns.getDatabases());
        }

        // The command is prepared with params, and the prepared statement is executed with the
        // same params.
        Table table = factory.execute(factory.prepare(command, params), params, 0);
        try
        {
            ColumnInfo[] metaData = ResultColumns.fromTable(table, fetchSize);

            // A result that spans several databases is flagged rather than named after one.
            // Otherwise it carries the resolved database's name.
            if (columns.getDatabases().length > 1) {
                return new QueryResult(true, metaData, table);
            }

            return new QueryResult(database.getName(), metaData, table);
        }
        catch (Exception e) {
            // If building the metadata fails, the table is closed and any close error is
            // swallowed, so the original exception is the one that propagates.
            if (table != null) {
                try {
                    table.close();
                }
                catch (Exception closeException) {
                }
            }
            throw e;
        }
    }

    /**
     * Answers session functions locally without touching a backend and returns at most one value
     * keyed by the function name.
     */
    private QueryResult buildFunctionResult(String functionName) throws InfoException {
        if (functionName == null) {
            throw new InfoException("Connection", Messages.format("The function name cannot be null."));
        }

        ColumnInfo[] columns;
        if (PlatformUtil.containsIgnoreCase(FunctionNames.CONNECTION_ID, functionName)) {
            columns = ResultColumns.FUNCTION_COLUMNS;
        }
        else {
            columns = ResultColumns.columnsFor(functionName);
        }

        String value = null;
        if (functionName.equalsIgnoreCase(FunctionNames.CONNECTION_ID)) {
            value = session.getConnectionId();
        }
        else if (functionName.equalsIgnoreCase(FunctionNames.USER)) {
            value = session.getState().user == null ? "" : session.getState().user.getName();
        }
        else if (functionName.equalsIgnoreCase(FunctionNames.DATABASE)) {
            // With no current database, the value is the string "NULL", not a Java null.
            value = session.getState().currentDatabase == null ? "NULL" : session.getState().currentDatabase.getName();
        }
        else if (functionName.equalsIgnoreCase(FunctionNames.VERSION)) {
            value = session.getServer().globalVariables.getValue(VariableStore.VERSION);
        }
        else if ((functionName.equalsIgnoreCase(FunctionNames.IDENTITY)) || (functionName.equalsIgnoreCase(FunctionNames.LAST_INSERT_ID))) {
            // IDENTITY and LAST_INSERT_ID both read the session variable last_insert_id.
            value = session.getServer().sessionVariables.getValue("last_insert_id");
        }
        else if (functionName.equalsIgnoreCase(FunctionNames.CURRENT_USER)) {
            value = session.getState().user.getName() + "@" + session.getState().user.getHost();
        }

        // An unrecognized function leaves value null, and the result then has columns but no data
        // source.
        if (value != null) {
            ParameterSource params = new ParameterSource();
            params.put(functionName, value);

            return new QueryResult("", columns, params);
        }

        return new QueryResult("", columns);
    }

    /**
     * Reads one variable from the named scope and returns it as a single-column result keyed by
     * the variable name.
     */
    private QueryResult buildVariableResult(String scopeName, String variableName, String label) throws InfoException {
        String value = session.getServer().scope(scopeName).getValue(variableName);

        ColumnInfo[] metaData = ResultColumns.forVariable(variableName, label, session.getFetchSize());

        ParameterSource source = new ParameterSource();
        source.put(variableName, value);

        return new QueryResult("", metaData, source);
    }

    private QueryResult buildEmptyResult(DropTable dropTable) throws InfoException {
        // The DROP TABLE argument is not consulted; the result always has the empty column set.
        return new QueryResult("", ResultColumns.EMPTY_COLUMNS);
    }

    /**
     * Runs a data-changing command against the single named database and returns the factory's
     * affected row count. A command with no parsed statement is rejected.
     */
    private int executeUpdate(Command command, String key) throws Exception {
        if (command.getStatement() == null) {
            throw new InfoException("Connection", Messages.format("The SQL text cannot be null."));
        }

        ColumnFactory factory = factoryFor(new String[]{key});

        prepareDatabases(command, new String[]{key});

        return factory.executeUpdate(command, null);
    }

    /**
     * Applies each assignment of a SET statement in order. An exception partway through leaves the
     * earlier assignments in effect.
     */
    private void applySetStatements(SetStatement statement) throws InfoException {
        for (int i = 0; i < statement.size(); i++) {
            String scopeName = statement.getScope(i);
            String name = statement.getName(i);
            // Values that are not Strings are skipped without an error.
            if (!(statement.getValue(i) instanceof String)) {
                continue;
            }

            String value = (String) statement.getValue(i);

            VariableStore scope = session.getServer().scope(scopeName);

            // User variables in the "@" scope are set directly, with no check against the known
            // variables.
            if ((scopeName != null) && (scopeName.equals("@"))) {
                scope.setValue(name, value);
            }
            else if (name.equalsIgnoreCase("NAMES")) {
                // A value such as "utf8mb4.general" splits into a character set and a collation. A
                // single part is the character set alone, and three or more parts leave the
                // character set empty.
                String[] names = PlatformUtil.split(value, '.');

                String characterSet = "";
                String collation = "";
                if (names.length == 1) {
                    characterSet = names[0];
                }
                else if (names.length == 2) {
                    characterSet = names[0];
                    collation = names[1];
                }
                scope.setValue(VariableStore.CHARACTER_SET_CLIENT, characterSet);
                scope.setValue(VariableStore.CHARACTER_SET_RESULTS, characterSet);
                scope.setValue(VariableStore.CHARACTER_SET_CONNECTION, characterSet);
            }
            else if (name.equalsIgnoreCase("CHARACTER SET")) {
                String characterSet = value;

                scope.setValue(VariableStore.CHARACTER_SET_CLIENT, characterSet);
                scope.setValue(VariableStore.CHARACTER_SET_RESULTS, characterSet);
                // SET CHARACTER SET sets the client and results character sets to the value, but
                // always sets the connection character set to "utf8".
                scope.setValue(VariableStore.CHARACTER_SET_CONNECTION, "utf8");
            }
            else if (!name.equalsIgnoreCase("TRANSACTION")) {
                // Other names must already be known to the scope, or the whole statement fails.
                if (!scope.isKnown(name)) {
                    throw new InfoException("Connection", Messages.format("The variable '{0}' cannot be set.", new Object[]{name}));
                }

                // character_set_results = NULL leaves the stored value unchanged. Every other
                // known assignment is stored.
                if ((!name.equalsIgnoreCase(VariableStore.CHARACTER_SET_RESULTS)) || (!value.equalsIgnoreCase("NULL")))
                {
                    scope.setValue(name, value);
                }
            }
        }
    }

    /**
     * True only for a select list with exactly one item whose function name is IDENTITY or
     * LAST_INSERT_ID, ignoring letter case.
     */
    private static boolean isLastInsertIdCall(ExpressionList<Expression> expressions) {
        if (expressions.size() == 1) {
            String name = expressions.get(0).getFunctionName();
            if (name != null) {
                if ((name.equalsIgnoreCase(FunctionNames.IDENTITY)) || (name.equalsIgnoreCase(FunctionNames.LAST_INSERT_ID))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True only for a select list with exactly one VariableExpression whose argument
     * TableNameParser recognizes as a variable reference.
     */
    private static boolean isSingleFunctionCall(ExpressionList<Expression> expressions) {
        if (expressions.size() == 1) {
            return (expressions.get(0) instanceof VariableExpression) && (TableNameParser.isVariableReference(expressions.get(0).getArgument()));
        }

        return false;
    }
}
