/*
 * Qualifies unbound column references in a parsed query with the alias of the table that holds
 * them, and reports columns that match no table or more than one. rewrite handles each union side
 * as a query of its own. For a single query it collects the tracked tables, expands each unbound *
 * into one star per table, and runs one ColumnAmbiguityChecker over the select list, join
 * conditions, WHERE, GROUP BY, HAVING and ORDER BY, changing its scope per clause. The checker
 * keeps the first error it meets, and rewrite throws it only for a top-level query.
 */
package SeldaLor;

import java.util.List;

final class ColumnQualifier
        extends QueryRewriter {


    /**
     * Shared by rewrite and by the checker's nested-source lookup, so both collect tables with the
     * same filter.
     */
    private final static TableFilter columnMatcher = new TableFilter(true);


    public ColumnQualifier(QueryRewriter parser, List<Exception> acilist) {
        super(parser, acilist);
    }


    //nested join sources are run through a temporary query so that
    //their columns are resolved as well
    private TableSource rewriteSubquery(TableSource data, Catalog context) throws Exception {
        // Plain sources come back unchanged, the same instance.
        if (!data.isNested()) {
            return data;
        }

        // The temporary query has an empty select list, so the select-list pass does nothing and
        // the rewrite works on the nested source chain.
        BaseReference subquery = new BaseReference((QualifiedName) null);
        subquery.setSelectList(new BaseList<Expression>());
        subquery.setFrom(data.getNested());

        //return rewritten element
        rewrite(subquery, context);
        // rewrite may replace the FROM source of the temporary query, so it is read back and
        // compared with the original by identity.
        TableSource rewrite = subquery.getFrom();
        if (rewrite != data.getNested()) {
            // A new source is built only when the nested chain changed; it keeps the table name,
            // alias and join of data and carries the rewritten chain.
            return new TableSource(
                    null,
                    null,
                    data.getTableName(),
                    data.getAlias(),
                    data.getJoin(),
                    rewrite,
                    null,
                    null,
                    null,
                    null
            );
        }

        // Returning the same instance when nothing changed lets callers detect a change with !=.
        return data;
    }


    ///////////////////////////////////////////////////
    // public methods
    ///////////////////////////////////////////////////
    @Override
    public void rewrite(BaseElement query, Catalog context) throws Exception {
        //only managed objects
        if (!(query instanceof ManagedQuery)) {
            return;
        }

        //union queries: process both sides
        if (query instanceof UnionQuery) {
            UnionQuery union = (UnionQuery) query;
            // Each side is qualified against its own tables; the union's own clauses are not
            // touched here.
            rewrite(union.getLeft(), context);
            rewrite(union.getRight(), context);
            return;
        }

        // Runs before the tables are collected, with the same error list and catalog.
        query.accept(new OrderingVisitor(this, errors, context));

        //all tracked tables
        BaseList trackers = TableCollector.collectTables(query, columnMatcher);
        // With no tracked tables there is nothing to qualify against, so the query is left as it
        // is and no error is raised, even for unknown columns.
        if (trackers.size() == 0) {
            return;
        }

        //use up-casted query for ease
        BaseReference parsed = (BaseReference) query;

        //update the column list for * and plain column names
        BaseList<Expression> targetList = parsed.getSelectList();
        // A ManagedQuery that is not a UnionQuery must be a BaseReference, or the cast above
        // fails. fixedList gathers only aliased select targets; it is handed to the checker after
        // the loop, so GROUP BY, HAVING and ORDER BY names equal to a select alias stay
        // unqualified.
        BaseList<Expression> fixedList = new BaseList<Expression>();

        // One checker serves every clause; its scope is changed before each clause, and its first
        // error survives across all of them.
        ColumnAmbiguityChecker errorCheckVisitor = new ColumnAmbiguityChecker();
        errorCheckVisitor.setScope(ClauseScope.COLUMNS);
        errorCheckVisitor.setContext(context);
        errorCheckVisitor.setTables(trackers);

        //scan columns for all
        int loop = parsed.getSelectList().size();
        // loop is kept apart from the list size because star expansion grows the list during the
        // loop. Example with two tracked tables and [*, x]: stars go in at 0 and 1 giving [*a, *b,
        // *, x], the original is removed at index 2, loop goes from 2 to 3 and i to 1, so the next
        // pass reads x at index 2.
        for (int i = 0; i < loop; i++) {
            Expression target = targetList.get(i);

            //save aliased targets
            if (target.hasAlias()) {
                // The original expression is recorded, even if it is qualified below; later checks
                // compare only its alias.
                fixedList.add(target);
            }

            //skip targets already bound to a table
            if (target.getTable() != null) {
                continue;
            }

            //expand * over all tracked tables
            if (target instanceof StarExpression) {
                int count = 0;
                for (int j = 0; j < trackers.size(); j++) {
                    TableSource tracker = (TableSource) trackers.get(j);
                    // Each new star is bound to a fresh TableSource built from the tracker's alias
                    // alone, so the expanded star names its table by alias.
                    TableSource copy = new TableSource(tracker.getAlias());
                    StarExpression star = new StarExpression(copy);
                    // Inserting at i + j keeps the stars in tracker order, ahead of the original
                    // *.
                    targetList.add(i + j, star);
                    count++;
                }

                //remove the original *
                targetList.remove(i + count);

                //adjust for new number of columns
                count = trackers.size();
                // The bound drops by one for the removed * and grows by the number of inserted
                // stars; i moves to the last inserted star, so the loop increment lands on the
                // element after them.
                loop--;
                //skip the inserted columns (the loop adds one)
                i += count - 1;
                loop += count;
                continue;
            }

            //qualify plain column names
            Expression newTarget = (Expression) ExpressionTransformer.transform(target, null, errorCheckVisitor);
            // The slot is written only when transform hands back a different object.
            if (target != newTarget) {
                targetList.set(i, newTarget);
            }
        }

        //prime with select list
        errorCheckVisitor.setSelectList(fixedList);

        //replace with updated list
        parsed.setSelectList(targetList);

        //join elements must also be fixed
        TableSource join = parsed.getFrom();
        // A nested FROM source is rewritten first, and the join chain is then walked from the
        // possibly new source.
        if (join.isNested()) {
            join = rewriteSubquery(join, context);
        }

        //each qualified join
        JoinElement joinElement = join.getJoin();
        // Each replacement goes through replaceJoin, whose result becomes the source used from
        // then on; the next element is taken from newSource, so the rewritten chain is the one
        // followed.
        while (joinElement != null) {
            //subquery joined tables must be rewritten for table elements.
            TableSource newSource = joinElement.getSource();
            if (newSource.isNested()) {
                newSource = rewriteSubquery(newSource, context);
            }

            //fix columns in the join criterias
            Condition oldCriteria = joinElement.getCondition();
            // Join conditions are checked while the scope is still COLUMNS, so every unbound
            // column in them is qualified without the select-alias check.
            Condition newCriteria = (Condition) ExpressionTransformer.transform(oldCriteria, null, errorCheckVisitor);

            //replace links on new join element
            if ((newCriteria != oldCriteria) || (newSource != joinElement.getSource())) {
                // The new JoinElement keeps type, hints and options; it is built only when the
                // source or the condition changed.
                join = ExpressionTransformer.replaceJoin(join, joinElement, new JoinElement(joinElement.getJoinType(), newSource, newCriteria, joinElement.getHints(), joinElement.getOptions()));
            }

            //check next joined element
            joinElement = newSource.getJoin();
        }

        //replace with updated link
        if (join != parsed.getFrom()) {
            parsed.setFrom(join);
        }

        //update where clause
        if (parsed.getWhere() != null) {
            // CRITERIA scope, like COLUMNS, qualifies every unbound column.
            errorCheckVisitor.setScope(ClauseScope.CRITERIA);
            parsed.setWhere((Condition) ExpressionTransformer.transform(parsed.getWhere(), null, errorCheckVisitor));
        }

        //update group by
        BaseList<TranslatedExpression> oldGroups = parsed.getGroupBy();
        if ((oldGroups != null) && (oldGroups.size() > 0)) {
            // From here on, a bare name equal to a select alias is left unqualified.
            errorCheckVisitor.setScope(ClauseScope.GROUPBY);

            //replace if modified
            for (int i = 0; i < oldGroups.size(); i++) {
                TranslatedExpression oldGroup = oldGroups.get(i);
                TranslatedExpression newGroup = ExpressionTransformer.transform(oldGroup, null, errorCheckVisitor);
                if (oldGroup != newGroup) {
                    // The list is edited in place and then set back with the existing group-by
                    // mode.
                    oldGroups.set(i, newGroup);
                }
            }
            parsed.setGroupBy(oldGroups, parsed.getGroupByMode());
        }

        //update having clause
        if (parsed.getHaving() != null) {
            errorCheckVisitor.setScope(ClauseScope.HAVING);
            parsed.setHaving((Condition) ExpressionTransformer.transform(parsed.getHaving(), null, errorCheckVisitor));
        }

        //update order by
        BaseList<SortSpec> oldSorts = parsed.getOrderSpecs();
        if ((oldSorts != null) && (oldSorts.size() > 0)) {
            errorCheckVisitor.setScope(ClauseScope.ORDERBY);

            //replace if modified
            for (int i = 0; i < oldSorts.size(); i++) {
                SortSpec oldSort = oldSorts.get(i);
                TranslatedExpression oldSortExp = oldSort.getExpression();
                TranslatedExpression newSortExp = ExpressionTransformer.transform(oldSortExp, null, errorCheckVisitor);
                if (oldSortExp != newSortExp) {
                    // The SortSpec is rebuilt with the same direction, null order and collation,
                    // since only its expression changes.
                    oldSorts.set(i, new SortSpec(
                            newSortExp,
                            oldSort.isDescending(),
                            oldSort.getNullOrder(),
                            oldSort.getCollation()));
                }
            }
            parsed.setOrderBy(oldSorts);
        }

        //only apply case below
        if (!parsed.isTopLevel()) {
            // Non-top-level queries return here, so errors found in them are not raised by this
            // call.
            return;
        }


        //query is fully resolved here
        if (errorCheckVisitor.getError() != null) {
            // Only the first error found is thrown; with an ambiguous column in the select list
            // and an unknown one in WHERE, the ambiguity is reported.
            throw errorCheckVisitor.getError();
        }
    }


    ///////////////////////////////////////////////////
    // column ambiguity visitor
    ///////////////////////////////////////////////////
    class ColumnAmbiguityChecker
            implements ExpressionVisitor {


        /**
         * Tables columns are resolved against; when null, every lookup misses and yields an
         * unknown-column error.
         */
        private BaseList<TableSource> tables;
        /**
         * Aliased select targets; null until rewrite sets it after the select-list pass.
         */
        private BaseList<Expression> selectList;
        private Catalog context;
        private ClauseScope scope = ClauseScope.COLUMNS;
        /**
         * Holds the first error only; later ambiguous or unknown columns do not overwrite it.
         */
        private Exception error = null;


        ///////////////////////////////////////////////////
        // methods
        ///////////////////////////////////////////////////
        public void setScope(ClauseScope value) {
            scope = value;
        }


        public void setContext(Catalog value) {
            context = value;
        }


        public void setTables(BaseList<TableSource> value) {
            tables = value;
        }


        public void setSelectList(BaseList<Expression> value) {
            selectList = value;
        }


        ///////////////////////////////////////////////////
        // expression visitor
        ///////////////////////////////////////////////////
        @Override
        public boolean shouldReplace(TranslatedExpression data, TranslatedExpression root) {
            //skip * below the root
            if ((data instanceof StarExpression) && (root != null)) {
                // A star reached below a non-null root is left as it is.
                return false;
            }

            //only replace columns
            if (!(data instanceof ColumnReference)) {
                return false;
            }

            //already bound to a table
            ColumnReference item = (ColumnReference) data;
            if (item.getTable() != null) {
                return false;
            }

            //other cases
            if ((scope == ClauseScope.COLUMNS) || (scope == ClauseScope.CRITERIA)) {
                //check all tables for column
                return true;
            }

            //no aliases to check
            if ((selectList == null) || (selectList.size() == 0)) {
                // Without aliases nothing can shadow a column name, so the column is qualified.
                return true;
            }

            //check alias names
            for (Expression select : selectList) {
                // A column named like a select alias is kept unqualified; names are compared with
                // PlatformUtils.namesMatch.
                if (PlatformUtils.namesMatch(select.getAlias(), item.getName())) {
                    return false;
                }
            }
            return true;
        }


        @Override
        public TranslatedExpression replace(TranslatedExpression data, TranslatedExpression root) {
            //we fix matching columns
            ColumnReference item = (ColumnReference) data;

            //check matching columns
            BaseList<TableSource> hits = new BaseList<TableSource>();
            // Every tracked table is tested, not only up to the first hit, so duplicates are seen.
            // Example: with tables a(id, x) and b(id), id gets two hits and an ambiguity error, x
            // one hit, and y none, giving an unknown-column error.
            for (int i = 0; (tables != null) && (i < tables.size()); i++) {
                //retrieve tracked table
                TableSource table = tables.get(i);

                //check tracked column
                TableSource column = findColumnInTable(table, item, context);
                if (column != null) {
                    hits.add(column);
                }
            }

            //handle hit
            if (hits.size() > 1) {
                // Only the first error is kept; later problems are not reported.
                if (error == null) {
                    error = MessageFormatter.createException("Column Ambiguous Exception", "Column '{0}' is ambiguous.",
                            new Object[]{item.getName()});
                }
            } else if ((hits.size() == 0) && (error == null)) {
                error = MessageFormatter.createException("Column Ambiguous Exception", "Unknown column '{0}'.",
                        new Object[]{item.getName()});
            }

            //stop if error
            if (error != null) {
                // Once any error exists, every later column comes back unqualified, including
                // columns with exactly one hit.
                return data;
            }

            //return qualified table.column
            TableSource singleton = hits.get(0);
            // Here hits holds exactly one table.
            return qualifyColumn(item, singleton);
        }


        ///////////////////////////////////////////////////
        // checks for existing column by table
        ///////////////////////////////////////////////////
        private TableSource findColumnInTable(TableSource source, ColumnReference field, Catalog context) {
            //two simple cases
            if (source.isQuery()) {

                BaseList<Expression> table = source.getQuery().getSelectList();
                for (Expression exp : table) {
                    //we have no clue, treat as ambiguous table
                    if (exp instanceof StarExpression) {
                        // A * in the derived table's select list could supply any name, so the
                        // table counts as a match for every column looked up.
                        return source;
                    }

                    //matching column: its alias, or the name of a plain column
                    String name = exp.getAlias() == null && exp instanceof ColumnReference ? exp.getName() : exp.getAlias();
                    // For "SELECT x AS y" the name is y, not x; a plain column without alias uses
                    // its own name, and any other expression is compared by its alias only.
                    if (PlatformUtils.namesMatch(name, field.getName())) {
                        return source;
                    }
                }

                return null;
            }

            //nested source: collect its tables through a fake query
            if (source.isNested()) {
                //create a fake query
                BaseReference subquery = new BaseReference((QualifiedName) null);
                // The temporary query lets collectTables gather the nested tables; on a hit the
                // whole nested source is returned, so the column is qualified with its outer
                // alias.
                subquery.setSelectList(new BaseList<Expression>());
                subquery.setFrom(source.getNested());

                //use child tables
                BaseList<TableSource> children = null;
                try {
                    children = TableCollector.collectTables(subquery, columnMatcher);
                }
                catch (Exception e) {
                    // collectTables declares Exception, but this path cannot throw checked
                    // exceptions, so failures are rethrown unchecked.
                    throw new RuntimeException(e);
                }

                //look for any matching tables
                for (TableSource child : children) {
                    // Recurses into each child table, so nesting of any depth is searched.
                    if (findColumnInTable(child, field, context) != null) {
                        return source;
                    }
                }
                return null;
            }

            //catalog table case
            if (source.isTable() && (context != null)) {
                // Catalog tables are checked only when a Catalog was supplied; without one, or for
                // any other kind of source, the result is null and the column counts as missing
                // here.
                ColumnInfo[] columns = null;

                try {
                    // Columns are looked up by catalog, schema and table name; a checked failure
                    // is rethrown unchecked below.
                    columns = context.getColumns(source.getCatalogName(), source.getSchemaName(), source.getTableName());
                }
                catch (Exception e) {
                    throw new RuntimeException(e);
                }

                //loop for column
                for (ColumnInfo col : columns) {
                    if (PlatformUtils.namesMatch(col.getName(), field.getName())) {
                        return source;
                    }
                }
                return null;
            }

            return null;
        }


        ///////////////////////////////////////////////////
        // internal transformations
        ///////////////////////////////////////////////////
        private ColumnReference qualifyColumn(ColumnReference column, TableSource table) {
            // The qualifier is the table's alias, not its name, and any column alias is kept.
            if (column.hasAlias()) {
                //keep the alias
                return new ColumnReference(new TableSource(table.getAlias()), column.getName(), column.getAlias());
            }
            return new ColumnReference(new TableSource(table.getAlias()), column.getName());
        }


        ///////////////////////////////////////////////////
        // returns collected error
        ///////////////////////////////////////////////////
        public Exception getError() {
            // Null until a column fails to resolve.
            return error;
        }
    }
}
