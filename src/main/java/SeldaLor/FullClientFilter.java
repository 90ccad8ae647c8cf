/*
 * Decides which parts of a query may be passed to the data source and which must be evaluated on
 * the client. analyze runs for each query: it resets two flags, sets versions mode when the source
 * table name ends in "_Versions", and turns on full client filtering when a FullClientFilter
 * pseudo-column in the WHERE clause asks for it, or, when that column is absent, when the
 * fullclientfilter property does. The supports callbacks then read those flags. Functions and
 * grouping are never passed on, sorts and columns are refused for a fixed list of target names,
 * and filters are refused or added to the client list depending on the mode and the column
 * metadata.
 */
package SeldaLor;

public class FullClientFilter extends FilterAnalyzer {
    /**
     * Set by analyze when the source is a versions table; in that mode filters pass only as an
     * equality on id.
     */
    private boolean versionsMode;
    /**
     * Set by analyze; while true, no column and no filter is passed on.
     */
    private boolean fullClientActive = false;
    /**
     * Target names, compared case-insensitively, for which columns, sorts and resolved unqualified
     * tables are not passed on.
     */
    private String[] excludedNames = new String[] { "Groups", "Roles", "Users", "Lists", "Subsites", "Documents",
            "VIEWS", "Attachments", "FileVersions", "GetValidTerms", "Permissions" };

    @Override
    protected boolean supportsColumn(SelectColumn set) {
        // Only plain column references can be passed on; any computed select item is kept back.
        if (!(set.getExpression() instanceof ColumnReference)) {
            return false;
        }

        // not needed for the excluded tables
        if (isExcludedName(excludedNames)) {
            return false;
        }
        
        // Without a join, the fullclientfilter property alone refuses the column even when analyze
        // did not set the flag, for example when the query has no WHERE clause.
        if (fullClientActive || (this.queryContext.getSelect().getSource().getJoin() == null
                && PlatformUtil.parseBoolean(this.properties.get("fullclientfilter"), false))) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean supportsFunction(TranslatedExpression op) {
        return false;
    }

    @Override
    protected boolean supportsSort(TranslatedExpression op) {
        if (isExcludedName(excludedNames)) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean supportsGrouping(TranslatedExpression op) {
        return false;
    }

    @Override
    protected boolean supportsFilter(TranslatedExpression setOp) {
        if (fullClientActive) {
            // FullClientFilter is ON
            return false;
        }

        // Only comparisons get column-level checks. Parenthesized groups are refused outright, and
        // other expressions are left to the base class.
        if (setOp instanceof ComparisonExpression) {
            ComparisonExpression filter = (ComparisonExpression) setOp;

            // determine if default filterable columns are active
            if (!versionsMode) {
                try {
                    // The table metadata supplies the Filterable flag and the data source type of
                    // the compared column.
                    Table table = SchemaCache.getTable(properties,
                            this.queryContext.getSelect().getSource().getName());

                    ColumnReference column = null;
                    boolean find = false;
                    String txt = null;

                    // LIKE comparisons never set column, so they always reach the null-column
                    // branch below and go to the client.
                    if (filter.getOperator() == ComparisonOperator.LIKE) {
                        find = true;
                    } else {
                        // The column may sit on either side. A literal on the other side marks the
                        // filter for the client when its text is null or empty, for example Title
                        // = ''. A list on the other side marks it unless the operator is IN.
                        if (filter.getLeft() instanceof ColumnReference) {
                            column = (ColumnReference) filter.getLeft();

                            if (filter.getRight() instanceof TypedLiteral) {
                                TypedLiteral dt = (TypedLiteral) filter.getRight();

                                if (dt.hasValue()) {
                                    txt = dt.getValue().asString("");
                                } else if (dt.hasText()) {
                                    txt = dt.getText();
                                }

                                find = PlatformUtil.isNullOrEmpty(txt);
                            } else if (filter.getRight() instanceof ListExpression) {
                                if (filter.getOperator() != ComparisonOperator.IN) {
                                    find = true;
                                }
                            }
                        } else if (filter.getRight() instanceof ColumnReference) {
                            column = (ColumnReference) filter.getRight();

                            if (filter.getLeft() instanceof TypedLiteral) {
                                TypedLiteral dt = (TypedLiteral) filter.getLeft();

                                if (dt.hasValue()) {
                                    txt = dt.getValue().asString("");
                                } else if (dt.hasText()) {
                                    txt = dt.getText();
                                }

                                find = PlatformUtil.isNullOrEmpty(txt);
                            } else if (filter.getLeft() instanceof ListExpression) {
                                if (filter.getOperator() != ComparisonOperator.IN) {
                                    find = true;
                                }
                            }
                        }
                    }

                    // Comparisons with no column on either side, such as two literals, end here
                    // along with every LIKE comparison.
                    if (column == null) {
                        // leave the filter to the client
                        this.addClientFilter(setOp);
                        return false;
                    }

                    // An unknown column skips the checks below and falls through to the base class
                    // decision.
                    Column col = table.getColumn(column.getColumnName(), column.getTableName());

                    if (col != null) {
                        // The filter stays on the client if the column is not filterable
                        // (Filterable defaults to true when missing), if its source type is
                        // Lookup_Id, or if the literal or list checks above marked it.
                        if (PlatformUtil.toBoolean(col.getProperty("Filterable"), true) == false
                                || PlatformUtil.equalsIgnoreCase("Lookup_Id", col.getProperty("other:datasourcedatatype")) == true
                                || find == true) {
                            // leave the filter to the client
                            this.addClientFilter(setOp);
                            return false;
                        }
                    }
                } catch (InfoException e) {
                    // ignored
                }

            } else {
                // version queries only pass on filtering by ID

                if (filter.getOperator() == ComparisonOperator.EQUAL) {
                    // Only EQUAL with a column named id on either side passes; for versions tables
                    // every other comparison goes to the client.
                    if (filter.getRight() instanceof ColumnReference
                            && PlatformUtil.equalsIgnoreCase(filter.getRightName(), "id")) {
                        return true;
                    }

                    if (filter.getLeft() instanceof ColumnReference
                            && PlatformUtil.equalsIgnoreCase(filter.getLeftName(), "id")) {
                        return true;
                    }
                }
                
                // leave the filter to the client
                this.addClientFilter(setOp);
                return false;
            }
        } else if (setOp instanceof ParenthesizedExpression) {
            // Parenthesized groups are refused without being added to the client filter list.
            return false;
        }

        return super.supportsFilter(setOp);
    }

    @Override
    protected FilterPlan analyze(SelectQuery root) {
        // The flags are reset on each analysis, since one instance can analyze more than one query.
        versionsMode = false;
        fullClientActive = false;

        // if the source is a versions table, then set flag
        if (this.queryContext.getSelect() != null && this.queryContext.getSelect().getSource() != null
                && PlatformUtil.endsWith(this.queryContext.getSelect().getSource().getTable().getName(), "_Versions", true)) {
            versionsMode = true;
        }

        // The configured default is false when the property is absent.
        boolean configActive = PlatformUtil.parseBoolean(this.properties.get("fullclientfilter"), false);

        if (root.getWhere() != null) {
            // note: pseudo "FullClientFilter" column has precedence over the configured flag
            TriState inPlaceFlag = resolveFullClientFlag(root.getWhere());

            // TRUE in the WHERE clause always enables full client filtering, FALSE always leaves
            // it off, and NULL (no pseudo-column) defers to the property. For example, with the
            // property on and FullClientFilter = false in the WHERE clause, the flag stays false.
            if (inPlaceFlag == TriState.TRUE
                    || (configActive && inPlaceFlag == TriState.NULL)) {
                // do not apply unwanted default filtering
                // and store the information that "Everything" is active
                fullClientActive = true;

                // With TRUE, only the comparisons that are not the pseudo-column are handed to the
                // client; with NULL, every comparison is.
                applyFullClientFlag(root.getWhere(), inPlaceFlag);
            }
        }

        // Both flags are set before the base analysis runs.
        return super.analyze(root);
    }

    @Override
    protected boolean supportsTable(QualifiedName name) {
        // A resolved, unqualified name is judged only against the excluded list; all other names
        // go to the base class.
        if (name.isResolved() && !name.isQualified()) {
            return !isExcludedName(excludedNames);
        }

        return super.supportsTable(name);
    }

    private boolean isExcludedName(String[] names) {
        // Without a query context or a select target, nothing is excluded.
        if (this.queryContext != null && this.queryContext.getSelect().getTarget() != null) {
            String txt = this.queryContext.getSelect().getTarget().getName();

            for (String item : names) {
                if (txt.equalsIgnoreCase(item)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns TRUE or FALSE when a FullClientFilter comparison is found, and NULL otherwise.
     * Across logical nodes TRUE beats FALSE whatever the operator, so (FullClientFilter = false)
     * OR (FullClientFilter = true) gives TRUE.
     */
    private TriState resolveFullClientFlag(TranslatedExpression root) {
        if (root instanceof LogicalExpression) {
            LogicalExpression set = (LogicalExpression) root;

            TriState vl1 = resolveFullClientFlag(set.getLeft());
            TriState vl2 = resolveFullClientFlag(set.getRight());

            if (vl1 == TriState.TRUE || vl2 == TriState.TRUE) {
                return TriState.TRUE;
            } else if (vl1 == TriState.FALSE || vl2 == TriState.FALSE) {
                return TriState.FALSE;
            } else {
                return TriState.NULL;
            }
        } else if (root instanceof ParenthesizedExpression) {
            ParenthesizedExpression bra = (ParenthesizedExpression) root;
            return resolveFullClientFlag(bra.getInner());
        } else if (root instanceof ComparisonExpression) {
            ComparisonExpression filter = (ComparisonExpression) root;

            boolean find = false;
            boolean flag = false;

            // The pseudo-column is matched by name case-insensitively on either side. A value that
            // is not a literal, or that does not parse as true, yields FALSE.
            if (filter.getLeft() instanceof ColumnReference) {
                ColumnReference col = (ColumnReference) filter.getLeft();

                if (PlatformUtil.equalsIgnoreCase(col.getColumnName(), "FullClientFilter")) {
                    find = true;

                    if (filter.getRight() instanceof TypedLiteral) {
                        TypedLiteral dt = (TypedLiteral) filter.getRight();

                        if (dt.hasValue()) {
                            flag = PlatformUtil.parseBoolean(dt.getValue().asString(""), false);
                        } else if (dt.hasText()) {
                            flag = PlatformUtil.parseBoolean(dt.getText(), false);
                        }
                    }
                }
            } else if (filter.getRight() instanceof ColumnReference) {
                ColumnReference col = (ColumnReference) filter.getRight();

                if (PlatformUtil.equalsIgnoreCase(col.getColumnName(), "FullClientFilter")) {
                    find = true;

                    if (filter.getLeft() instanceof TypedLiteral) {
                        TypedLiteral dt = (TypedLiteral) filter.getLeft();

                        if (dt.hasValue()) {
                            flag = PlatformUtil.parseBoolean(dt.getValue().asString(""), false);
                        } else if (dt.hasText()) {
                            flag = PlatformUtil.parseBoolean(dt.getText(), false);
                        }
                    }
                }
            }

            if (find) {
                return flag ? TriState.TRUE : TriState.FALSE;
            }
        }

        return TriState.NULL;
    }

    /**
     * Walks the same tree shapes as resolveFullClientFlag. It only descends through logical and
     * parenthesized nodes, acts on leaf comparisons, and ignores every other expression type.
     */
    private void applyFullClientFlag(TranslatedExpression root, TriState targetFlag) {
        if (root instanceof LogicalExpression) {
            LogicalExpression set = (LogicalExpression) root;

            applyFullClientFlag(set.getLeft(), targetFlag);
            applyFullClientFlag(set.getRight(), targetFlag);
        } else if (root instanceof ParenthesizedExpression) {
            ParenthesizedExpression bra = (ParenthesizedExpression) root;
            applyFullClientFlag(bra.getInner(), targetFlag);
        } else if (root instanceof ComparisonExpression) {
            if (targetFlag == TriState.NULL) {
                // ignore/remove
                this.addClientFilter(root);
            } else {
                // distinguish between selective and advanced filter
                if (resolveFullClientFlag(root) == TriState.NULL) {
                    this.addClientFilter(root);
                }
            }
        }
    }
}
