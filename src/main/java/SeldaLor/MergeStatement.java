/*
 * Parses a MERGE INTO target USING source ON condition statement, followed by its WHEN clauses,
 * into a tree node. The constructor reads tokens in a fixed order and fills the inherited target
 * and alias and the local source and condition. It then stores each WHEN clause in whenClauses as
 * a MergeUpdate, MergeInsert or MergeDelete. accept walks the source, the condition and the
 * entries of each clause. clone and copyFrom rebuild the clauses, and resolveName maps an alias or
 * table name to the source or the target.
 */
package SeldaLor;

public class MergeStatement extends BaseElement {
    private QualifiedName source;
    private BooleanExpression condition;
    /**
     * Clauses stay in source order; delete clauses carry no entries, while update and insert
     * clauses carry assignment maps.
     */
    private CacheMap<NodeHolder> whenClauses = new CacheMap();

    /**
     * Builds an empty node for clone, which fills it through copyFrom.
     */
    public MergeStatement(Options o) {
        super(o);
    }

    public MergeStatement(TokenReader reader, Options o) throws Exception {
        super(o);

        // An exhausted reader fails at once, before any token is consumed.
        if (reader.isAtEnd()) {
            throw reader.error(MessageFormatter.format("Empty statement.", reader.isAtEnd()));
        }

        // Consumes the leading keyword without checking it, so the next token must be INTO.
        reader.next();
        reader.expect("INTO");

        String[] names = TableNameParser.parseTableName(reader, parent);
        // The third name part is passed as the default alias, so the alias falls back to it when
        // no AS follows.
        target = new QualifiedName(names[0], names[1], names[2], parseAlias(reader, names[2]));
        alias = target.getAlias();

        // A missing table name stops parsing before USING is checked, so the reported error points
        // at the table name.
        if (PlatformUtil.isNullOrEmpty(target.getTableName())) {
            throw reader.error(MessageFormatter.format("Expected table name but statement ended prematurely."));
        }

        reader.expect("USING");
        names = TableNameParser.parseTableName(reader, parent);
        source = new QualifiedName(names[0], names[1], names[2], parseAlias(reader, names[2]));

        if (PlatformUtil.isNullOrEmpty(source.getTableName())) {
            throw reader.error(MessageFormatter.format("Expected table name but statement ended prematurely."));
        }

        reader.expect("ON");
        // After the condition, every remaining token must belong to a WHEN clause.
        condition = parseCondition(reader, this);
        parseWhenClauses(reader);
    }

    public void setSource(QualifiedName source) {
        this.source = source;
    }

    public void setCondition(BooleanExpression condition) {
        this.condition = condition;
    }

    public void setWhenClauses(CacheMap<NodeHolder> whenClauses) {
        this.whenClauses = whenClauses;
    }

    public QualifiedName getSource() {
        return source;
    }

    public BooleanExpression getCondition() {
        return condition;
    }

    public CacheMap<NodeHolder> getWhenClauses() {
        return whenClauses;
    }

    @Override
    public void accept(Visitor v) throws Exception {
        // Delete clauses are matched by neither instanceof branch, so they add no visits.
        source.accept(v);
        condition.accept(v);

        for (NodeHolder nh : whenClauses) {
            CacheMap<CacheEntry> cm = null;

            if (nh instanceof MergeUpdate) {
                MergeUpdate mu = (MergeUpdate) nh;
                cm = mu.getSetList();
            } else if (nh instanceof MergeInsert) {
                MergeInsert mi = (MergeInsert) nh;
                cm = mi.getValues();
            }

            if (cm != null) {
                for (CacheEntry ce : cm) {
                    ce.accept(v);
                }
            }
        }
    }

    @Override
    public Object clone() {
        MergeStatement op = new MergeStatement(null);
        op.copyFrom(this);
        return op;
    }

    @Override
    protected void copyFrom(BaseElement src) {
        // Inherited state is copied first; source and condition are then replaced with clones, so
        // the copy does not share them with the original.
        super.copyFrom(src);

        MergeStatement other = (MergeStatement) src;
        source = (QualifiedName) other.source.clone();
        condition = (BooleanExpression) other.condition.clone();

        for (NodeHolder nh : other.whenClauses) {
            NodeHolder newNh = null;
            CacheMap<CacheEntry> cm = null;

            // The clause kind is chosen by getNode, not by instanceof, and each update or insert
            // clause gets a clone of its own map.
            if (nh.getNode() == NodeType.MERGE_UPDATE) {
                MergeUpdate mu = (MergeUpdate) nh;
                cm = mu.getSetList();
                newNh = new MergeUpdate((CacheMap) cm.clone());
            } else if (nh.getNode() == NodeType.MERGE_INSERT) {
                MergeInsert mu = (MergeInsert) nh;
                cm = mu.getValues();
                newNh = new MergeInsert((CacheMap) cm.clone());
            } else if (nh.getNode() == NodeType.MERGE_DELETE) {
                newNh = new MergeDelete();
            }

            whenClauses.add(newNh);
        }
    }

    @Override
    public QualifiedName resolveName(String name) {
        QualifiedName sourceName = getSource();
        QualifiedName targetName = getTarget();

        if (PlatformUtil.equalsIgnoreCase(sourceName.getAlias(), name)) {
            return sourceName;
        }

        if (PlatformUtil.equalsIgnoreCase(targetName.getAlias(), name)) {
            return targetName;
        }

        if (PlatformUtil.equalsIgnoreCase(sourceName.getTableName(), name)) {
            return sourceName;
        }

        if (PlatformUtil.equalsIgnoreCase(targetName.getTableName(), name)) {
            return targetName;
        }

        return super.resolveName(name);
    }

    private void parseWhenClauses(TokenReader reader) throws Exception {
        // Each pass must start a WHEN clause; any other token ends parsing with a syntax error.
        while (!(reader.peek().isEof())) {
            // The shorter MATCHED form is tested first; a NOT MATCHED clause fails it on the
            // second token and is caught by the next test.
            if (peekWhenMatched(reader)) {
                // Skip "WHEN MATCHED THEN"
                reader.next();
                reader.next();
                reader.next();

                // The token after THEN decides the clause: DELETE takes nothing more, and UPDATE
                // must be followed by SET and an assignment list.
                Token t = reader.next();

                if (t.matches("DELETE")) {
                    whenClauses.add(new MergeDelete());
                } else if (t.matches("UPDATE")) {
                    reader.expect("SET");
                    CacheMap<CacheEntry> setList = parseSetList(reader, this);
                    whenClauses.add(new MergeUpdate(setList));
                } else {
                    throw reader.error(MessageFormatter.format("Syntax error near [{0}]", reader.peek().text));
                }
            } else if (peekWhenNotMatched(reader)) {
                // Skip "WHEN NOT MATCHED THEN"
                reader.next();
                // These calls consume WHEN, NOT, MATCHED and THEN; both peeks only look ahead, so
                // the tokens are skipped here.
                reader.next();
                reader.next();
                reader.next();
                reader.expect("INSERT");
                reader.expect("(");
                // The column list is parsed first; parseInsertValues then fills the values into
                // these same entries.
                CacheMap<CacheEntry> cols = TableNameParser.parseExpressionList(reader, this);
                reader.expect(")");
                reader.expect("VALUES");
                reader.expect("(");
                parseInsertValues(reader, cols, this);
                reader.expect(")");
                whenClauses.add(new MergeInsert(cols));
            } else {
                throw reader.error(MessageFormatter.format("Syntax error near [{0}]", reader.peek().text));
            }
        }
    }

    private static String parseAlias(TokenReader reader, String def) throws Exception {
        // Without AS the default is kept, so "s ON" leaves the alias as the given name, while "s
        // AS x" gives "x".
        String alias = def;

        if (reader.peek().matches("AS")) {
            reader.next();
            alias = reader.next().value;
        }

        return alias;
    }

    private static BooleanExpression parseCondition(TokenReader reader, BaseElement parent) throws Exception {
        TranslatedExpression ce = TableNameParser.parseExpression(reader, parent);

        // A boolean literal that reads false becomes a FALSE comparison; a literal that reads true
        // is kept as it is.
        if (ce instanceof TypedLiteral && ce.getDataValue().getType() == DataType.BOOLEAN) {
            if (!ce.getDataValue().getBoolean(true)) {
                ce = new ComparisonExpression(null, Operator.FALSE, null);
            }
        } else if (!(ce instanceof BooleanExpression)) {
            // Wrap a plain expression so it can be used as a condition
            ce = new ComparisonExpression(ce, Operator.IS, "PREDICT TRUE",
                    new TypedLiteral(ValueFactory.nullValue()));
        }

        return (BooleanExpression) ce;
    }

    private static CacheMap<CacheEntry> parseSetList(TokenReader reader, BaseElement parent) throws Exception {
        CacheMap<CacheEntry> list = new CacheMap();

        while (true) {
            // The first token is remembered before parsing, so an error message can quote where
            // the bad item began.
            Token t = reader.peek();
            TranslatedExpression ce = TableNameParser.parseExpression(reader, parent);

            // Each item must parse as a comparison whose left side is a ColumnAssignment and whose
            // operator is EQUAL, as in col = expr.
            if (!(ce instanceof ComparisonExpression) || !(((ComparisonExpression) ce).getLeft() instanceof ColumnAssignment)) {
                throw reader.error(MessageFormatter.format("Expected a column name or ','. Found '{0}' instead.", t.text));
            }

            if (((ComparisonExpression) ce).getOperator() != Operator.EQUAL) {
                throw reader.error(MessageFormatter.format("Expected '=' but found '{0}'.", ((ComparisonExpression) ce).getOperatorName()));
            }

            ColumnAssignment left = (ColumnAssignment) ((ComparisonExpression) ce).getLeft();
            TranslatedExpression right = ((ComparisonExpression) ce).getRight();
            // The assignment is rebuilt with the right side as its value, so "a = 1" stores the
            // value 1 for column a.
            left = new ColumnAssignment(left.getColumnName(), left.getName(), right);
            list.add(left);

            // A comma continues the list; any other token ends it and is left for the caller.
            if (reader.peek().matches(",")) {
                reader.next();
            } else {
                break;
            }
        }

        return list;
    }

    private static void parseInsertValues(TokenReader reader, CacheMap<CacheEntry> cols, BaseElement parent) throws Exception {
        // i is both the count of values read and the index of the column that receives the next
        // value.
        int i = 0;

        while (true) {
            // Extra values fail here: with columns (a, b) and VALUES (1, 2, 3), the third pass has
            // i = 2, which is not below the size of 2, so an error is raised.
            if (i >= cols.size()) {
                throw reader.error(MessageFormatter.format("VALUES clause does not match with columns list."));
            }

            TranslatedExpression te = TableNameParser.parseExpression(reader, parent);

            if (!(te instanceof TranslatedExpression)) {
                throw reader.error(MessageFormatter.format("Expected value but statement ended prematurely."));
            }

            if (cols.size() > 0) {
                ColumnAssignment old = (ColumnAssignment) cols.get(i);
                ColumnAssignment newCa = new ColumnAssignment(old.getColumnName(), old.getName(), te);
                // The entry is replaced at the same index, so a column keeps its position and
                // gains its value.
                cols.set(i, newCa);
            }

            i++;

            // The method returns once no comma follows, so a shorter list leaves the later columns
            // as they were.
            if (!reader.peek().matches(",")) {
                return;
            }

            reader.next();
        }
    }

    // Looks ahead for "WHEN MATCHED THEN" without consuming tokens
    private static boolean peekWhenMatched(TokenReader reader) throws Exception {
        boolean ret = false;

        if (reader != null && !reader.isAtEnd()) {
            // The saved position is restored whether or not the match succeeds, so a partial match
            // such as WHEN NOT consumes nothing.
            int pos = reader.getPosition();

            // Short-circuiting stops at the first token that does not match.
            if (reader.next().matches("WHEN") && reader.next().matches("MATCHED") && reader.next().matches("THEN")) {
                ret = true;
            }

            reader.rewind(pos);
        }

        return ret;
    }

    // Looks ahead for "WHEN NOT MATCHED THEN" without consuming tokens
    private static boolean peekWhenNotMatched(TokenReader reader) throws Exception {
        boolean ret = false;

        if (reader != null && !reader.isAtEnd()) {
            int pos = reader.getPosition();

            if (reader.next().matches("WHEN") && reader.next().matches("NOT") && reader.next().matches("MATCHED") && reader.next().matches("THEN")) {
                ret = true;
            }

            reader.rewind(pos);
        }

        return ret;
    }
}
