/*
 * Runs a stored procedure named by the first argument of a table-valued function call and returns
 * the procedure's result as a table. execute first loads the argument list and parses the
 * procedure name into catalog, schema and name, and later steps read these through the procedure,
 * procedureName and parameters fields. When retrieveCount is 2, it only builds columns from the
 * procedure's parameter metadata and passes them to a ProcedureRunner. Otherwise it builds a CALL
 * statement with one placeholder for each remaining argument, binds the argument values and
 * executes the statement through a ProcedureExecutor.
 */
package SeldaLor;

/**
 * @brief cursor for Execute SP operation.
 */
class ExecSpTableValueFunction extends TableFunction {
    private QualifiedName procedure;
    private String procedureName;
    private CacheMap<TranslatedExpression> parameters;

    public ExecSpTableValueFunction(ConnectionProperties connProps) {
        super(connProps);
    }

    @Override
    public ResultTable execute(int retrieveCount) throws Exception {
        // This must run first, because buildCallStatement, buildParameterList and runProcedure all
        // read the fields it sets.
        loadParameters();

        // A retrieveCount of 2 skips the CALL statement entirely and takes the column-building
        // path.
        if (retrieveCount == 2) {
            return runProcedure();
        }

        // Build the statement
        SqlStatement stmt = buildCallStatement();
        CallCommand command = new CallCommand(stmt, query.getOptions(), query.getOffset(), query.getLimit());

        // Build the parameter list
        parameterValues = buildParameterList();
        ProcedureExecutor reader = new ProcedureExecutor();
        reader.setConnection(connection);
        reader.setRequest(command.toRequest());
        reader.setMode(1);
        // The connection, request and mode are all set before prepare is called.
        reader.prepare();

        // Execute the call
        return reader.execute(parameterValues);
    }

    /**
     * Reads the argument as a string and splits it with TableNameParser into three parts, used in
     * order as catalog, schema and name. A null or empty string is rejected before any parsing.
     */
    public static QualifiedName parseProcedure(TranslatedExpression procedureParam)
            throws Exception {
        String procedure = procedureParam.getValue().asString((String) null);

        if (PlatformUtil.isNullOrEmpty(procedure)) {
            throw ErrorFactory.create("ExecSP",
                    "The first parameter of TableValueFunction ExecSP should be the procedure name.",
                    new Object[0]);
        }

        String[] names = TableNameParser.parse(new TokenReader(procedure));
        return new QualifiedName(names[0], names[1], names[2]);
    }

    private ResultTable runProcedure() throws Exception {
        // The column layout comes only from the function's requested column list and the
        // procedure's parameter metadata.
        Table columns = buildColumns(query.getStatement().getFunction().getColumns());
        return (new ProcedureRunner(
                connection, null)).run(columns, null, procedure);
    }

    /**
     * Builds the result columns from the output parameters of the procedure.
     *
     * @param columns
     *            the requested columns
     *
     * @return table structure
     *
     * @throws InfoException
     *             if a requested column does not exist.
     */
    private Table buildColumns(CacheMap<CacheEntry> columns)
            throws InfoException {
        // The metadata is read once and shared by both branches below.
        ProcedureMetadata metadata = connection.getProcedureColumns(procedure.getCatalog(),
                procedure.getSchema(), procedure.getName());
        Table table = new Table();

        // Generate the columns.
        for (CacheEntry item : columns) {
            // A select-all entry expands to every parameter whose direction is 6, numbered from 0
            // in metadata order, so skipped parameters leave no gaps in the ids.
            if (item instanceof AllColumns) {
                int columnId = 0;

                for (ProcedureParameter sp : metadata.getParameters()) {
                    if (sp.getDirection() == 6) {
                        table.addColumn(new ColumnDefinition(
                                columnId++, sp.getCatalog(), sp.getSchema(),
                                sp.getProcedureName(), sp.getProcedureName(), sp.getName(), sp.getName(),
                                sp.getDataType(), 0, sp.getLength(), sp.getPrecision(),
                                sp.getScale(), false, false, false, true,
                                true, false, false, null,
                                null, null));
                    }
                }
            } else {
                // User defined output parameters.
                String name = item.getName();
                // The alias is the requested name itself, so the column keeps the caller's
                // spelling rather than the parameter's.
                String alias = item.getName();

                boolean match = false;

                // For named columns the id is the parameter's own metadata index i, unlike the
                // select-all branch. For example, if direction-6 parameters sit at indexes 1 and
                // 3, requesting the second one by name gives it id 3.
                for (int i = 0; i < metadata.getParameterCount(); i++) {
                    ProcedureParameter outputParam = metadata.getParameter(i);

                    // Names are compared case-insensitively, and the loop stops at the first
                    // match.
                    if (outputParam.getDirection() == 6
                            && PlatformUtil.equalsIgnoreCase(outputParam.getName(), name)) {
                        table.addColumn(new ColumnDefinition(
                                i, outputParam.getCatalog(), outputParam.getSchema(),
                                outputParam.getProcedureName(), outputParam.getProcedureName(), name, alias,
                                outputParam.getDataType(), 0, outputParam.getLength(), outputParam.getPrecision(),
                                outputParam.getScale(), false, false, false, true,
                                true, false, false, null,
                                null, null));

                        match = true;

                        break;
                    }
                }

                // A requested name with no matching direction-6 parameter stops the whole build
                // with an error.
                if (match == false) {
                    throw ErrorFactory.create("",
                            "The column [{0}] does not exist.", new Object[]{name});
                }
            }
        }

        return table;
    }

    private void loadParameters() throws Exception {
        // These are the invocation's arguments in call order: index 0 holds the procedure name and
        // the rest are the values for the call.
        CacheMap parameters =
                query.getStatement().getFunction().getInvocation()
                        .getArgumentList().toList();

        // An empty argument list is rejected before index 0 is read.
        if (parameters.size() < 1) {
            throw ErrorFactory.create("ExecSP",
                    "There is no parameters specified in the ExecSP TableValueFunction.",
                    new Object[0]);
        }

        // The first parameter is the procedure name.
        if (PlatformUtil.isNullOrEmpty(((TranslatedExpression) parameters.get(0)).getValue()
                .asString((String) null))) {
            throw ErrorFactory.create("ExecSP",
                    "The first parameter of TableValueFunction ExecSP should be the procedure name.",
                    new Object[0]);
        }

        // The full name is cached here because buildCallStatement puts it straight into the CALL
        // text.
        procedure = parseProcedure((TranslatedExpression) parameters.get(0));
        procedureName = procedure.getFullName();
        // The argument list is stored only after both checks have passed.
        this.parameters = parameters;
    }

    private SqlStatement buildCallStatement()
            throws Exception {
        StringBuilder callStmt = new StringBuilder();

        callStmt.append("CALL ");
        callStmt.append(procedureName);
        callStmt.append(" (");

        // Adds one placeholder for each argument after the name. For example, 3 arguments give
        // "CALL name (?, ?)", and a single argument gives "CALL name ()".
        for (int i = 1; i < parameters.size(); i++) {
            // Add the comma except the first parameter.
            if (i != 1) {
                callStmt.append(", ");
            }

            callStmt.append("?");
        }

        callStmt.append(")");

        // Create the statement and set parameters
        TokenReader tokenReader = new TokenReader(callStmt.toString());
        // The same text is also parsed with the connection's SQL dialect, so the statement carries
        // both the raw and the parsed form.
        return new SqlStatement(callStmt.toString(),
                ParsedStatement.of(callStmt.toString(), StatementParser.parse(tokenReader, connection.getSqlDialect())), StatementType.CALL);
    }

    private ParameterList buildParameterList()
            throws Exception {
        ProcedureMetadata metadata = fetchMetadata(procedure.getCatalog(),
                procedure.getSchema(), procedure.getName());

        // Arguments after the name may not outnumber the procedure's parameters. For example, with
        // 2 parameters, 4 arguments (3 values) fail, and the message reports a limit of 3 because
        // it counts the name.
        if (parameters.size() - 1 > metadata.getParameterCount()) {
            throw ErrorFactory.create("TableValueFunction",
                    "Invalid parameters. The table value function {0} should have no more than {1} parameters.",
                    new Object[]{procedure.getName(),
                            Integer.valueOf(metadata.getParameterCount() + 1)});
        }

        ParameterList parameterList = new ParameterList();

        for (int i = 1; i < parameters.size(); i++) {
            LiteralValue value = parameters.get(i).getValue();

            // A NULL-typed literal binds as Java null instead of whatever object the literal
            // holds.
            Object param = value.getType() == DataType.NULL ? null : value.getObject();

            // Parameters are named by their position as text, in placeholder order, so the first
            // value after the name is named "1".
            Parameter parameter = new Parameter(i + "", param);
            // Each parameter receives the connection's source datetime string format, which may be
            // null.
            parameter.setDateFormat(connection.getProperty(PropertyKey.SourceDatetimeStringFormat,
                    (String) null));
            parameterList.add(parameter);
        }

        return parameterList;
    }

    private ProcedureMetadata fetchMetadata(String catalog, String schema,
                                        String procedureName) throws InfoException {
        try {
            return connection.getProcedureMetadata(catalog, schema,
                    procedureName);
        } catch (Exception ex) {
            // Any failure from the metadata lookup is rethrown as an InfoException that keeps the
            // original exception as its cause.
            throw new InfoException("ExecSP",
                    ExceptionUtil.getMessage(ex), ex);
        }
    }
}
