package SeldaLor;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * SqlBuilder builds the SQL string that can be used to actually perform a requested operation.
 *
 *
 */
public class SqlBuilder
{

  /**
   * Names of the named nodes of a MetaData query.
   */
  public static final String TABLE = "Table", JOIN_TABLE = "JoinTable", TEMP_SELECT_TABLE = "TempSelectTable";
  public static final String QUERY = "Query", INSERT_SELECT = "InsertSelect", UPSERT_SELECT = "UpsertSelect", UPDATE_SELECT = "UpdateSelect", DELETE_SELECT = "DeleteSelect";
  public static final String ALIASED_QUERY = "AliasedQuery", MS_QUERY = "MSQuery";
  public static final String CRITERIA = "Criteria", CRITERIA_Q = "Criteriaq", CRITERIA_TEMP_DB = "CriteriaTempDB";
  public static final String ORDER_BY = "OrderBy", ORDER_BY_Q = "OrderByq", GROUP_BY = "GroupBy", GROUP_BY_Q = "GroupByq";
  public static final String LIMIT = "Limit", OFFSET = "Offset";
  public static final String SELECT_COLUMNS = "SelectColumns";
  public static final String PARAMETER_NAMES = "ParameterNames", PARAMETER_VALUES = "ParameterValues", PARAMETER_DATA_TYPES = "ParameterDataTypes";
  public static final String IS_JOIN = "IsJoin", IS_SCHEMA_ONLY = "IsSchemaOnly";
  public static final String NULL_UPDATES = "NullUpdates", BULK_OPERATION_COLUMNS = "BulkOperationColumns", TEMP_TABLE_COLUMNS = "TempTableColumns";
  /**
   * Returns the SQL of the source of a table node.
   *
   * @param node
   *
   * @return The SQL-syntax from being applied to a table or query.
   *
   * @throws InfoException
   */
  public String formatFromSource(BaseElement node) throws InfoException
  {
    // Returns null, not an empty string, when the node is not a TableNode or has no source, so
    // callers must check for null before using the result.
    if ((node instanceof TableNode) && (((TableNode) node).getSource() != null))
    {
      return toDialectSql(((TableNode) node).getSource());
    }

    return null;
  }
  /**
   * Returns the SQL of the source of a join node.
   *
   * @param node
   *
   * @return The SQL-syntax to be applied to a table join.
   *
   * @throws InfoException
   */
  public String formatJoinSource(BaseElement node) throws InfoException
  {
    if ((node instanceof JoinNode) && (((JoinNode) node).getSource() != null))
    {
      return toDialectSql(((JoinNode) node).getSource());
    }

    return null;
  }
  /**
   * Returns the SQL of the source of a select node.
   *
   * @param node
   *
   * @return The SQL-syntax to be applied to the select syntax of a query.
   *
   * @throws InfoException
   */
  public String formatSelectSource(BaseElement node) throws InfoException
  {
    if ((node instanceof SelectNode) && (((SelectNode) node).getSource() != null))
    {
      return toDialectSql(((SelectNode) node).getSource());
    }

    return null;
  }
 /**
  * Returns the dialect SQL of an insert node's source. Like the other format methods, it returns
  * null when the node is not an InsertNode or has no source.
  */
 public String formatInsertSource(BaseElement node) throws InfoException
  {
    if ((node instanceof InsertNode) && (((InsertNode) node).getSource() != null))
    {
      return toDialectSql(((InsertNode) node).getSource());
    }

    return null;
  }

  /**
   * Returns the name of the source of a table, insert, select or join node.
   *
   * @param node
   *
   * @return The name of a table or query.
   *
   * @throws InfoException
   */
  public String getSourceName(BaseElement node) throws InfoException
  {
    // Starts empty so that an unmatched node type yields "" rather than null. Only the first
    // matching node type is used.
    String name = "";
    if ((node instanceof TableNode) && (((TableNode) node).getSource() != null))
    {
      name = ((TableNode) node).getSource().getText();
    }
    else if ((node instanceof InsertNode) && (((InsertNode) node).getSource() != null))
    {
      name = ((InsertNode) node).getSource().getText();
    }	
    else if ((node instanceof SelectNode) && (((SelectNode) node).getSource() != null))
    {
      name = ((SelectNode) node).getSource().getText();
    }
    else if ((node instanceof JoinNode) && (((JoinNode) node).getSource() != null))
    {
      name = ((JoinNode) node).getSource().getText();
    }

    return name;
  }


  /**
   * Returns a SQL statement string based on the contents of the input node (using the appropriate syntax of the
   * configured database dialect).
   *
   * @param node
   *
   * @return The SQL syntax of a carved up query subsection.
   *
   * @throws InfoException
   */
  public String toSql(BaseElement node)  throws InfoException
  {
    return toDialectSql(node);
  }

  /**
   * Returns a translated name from an input SQL convention name token.
   *
   * @param token
   *
   * @return The translated name, or the token itself when it cannot be translated.
   *
   * @throws InfoException
   */
  public String translateName(String token) throws InfoException
  {
    // Any exception from parsing or formatting is swallowed, and the raw token is returned
    // unchanged.
    try
    {
      // Parse the token and let the driver format the parsed name.
      DottedName qualName = DottedName.parse(token);
      return DriverMeta.nameFormatter.format(qualName);
    }
    catch (Exception ignored) {}

    return token;
  }

  /**
   * Builds the SELECT column list of the SQL Query String.
   *
   * @param cols
   * @param node
   *
   * @return The set of columns to use in a Sql selection statement.
   *
   * @throws InfoException
   */
  public String selectColumnList(FunctionSupport cols, BaseElement node ) throws InfoException
  {
    // colList holds every plain column name already written. A column selected directly and also
    // used as a function argument then appears only once, e.g. A, A and unsupported F(B) give
    // "A,B".
    StringBuffer cbuf = new StringBuffer();
    if ((node instanceof BaseReference) && (node.getColumns() != null))
    {
      ArrayList<String> colList = new ArrayList<>();
      for (CacheEntry col : node.getColumns())
      {
        // Pseudo columns never reach the SELECT list.
        if (col instanceof PseudoColumn)
        {
          continue;
        }
        else if (col instanceof FunctionExpression)
        {
          FunctionExpression function = (FunctionExpression) col;
          // A function the driver supports is written whole. Otherwise only its column arguments
          // are selected, so the function is left for later evaluation.
          if (cols.isSupported(node.getContext(), function))
          {
            appendJoinTree(function, cbuf);
            continue;
          }

          appendJoinColumns((FunctionExpression) col, cbuf, colList);
        }
        else
        {
          if(colList.contains(col.getName()))
          {
            continue;
          }
          colList.add(col.getName());
          if (cbuf.length() > 0)
          {
            cbuf.append(",");
          }
          cbuf.append(col.getName());
        }
      }
    }

    // An empty list means select every column. This happens for a non-BaseReference node, no
    // columns, or only pseudo columns.
    if (cbuf.length() == 0)
    {
      cbuf.append("*");
    }

    return cbuf.toString();
  }
/**
   * Builds the WHERE Criteria clause.
   *
   * @param node
   * @param lookups
   * @param appendQuotes
   *
   * @return The WHERE clause without its outer parentheses.
   *
   * @throws InfoException
   */
  public String buildWhereClause(BaseElement node, ColumnLookup lookups, boolean appendQuotes) throws InfoException
  {
    String actual_where_string = "";
    StringBuilder strb = new StringBuilder();
	
    if ((node instanceof BaseReference) && (node.getCriteria() != null))
    {
      appendCondition(node.getCriteria(), strb, lookups, node.getColumns(), appendQuotes);
    }
	// appendCondition wraps every condition in parentheses, so the first and last characters are
	// always the outermost pair. "((A = 1) AND (B = 2))" becomes "(A = 1) AND (B = 2)", and "(A =
	// 1)" becomes "A = 1".
	actual_where_string = strb.toString();
	if (actual_where_string.length() > 2)
		actual_where_string = actual_where_string.substring(1, actual_where_string.length()-1);
    return actual_where_string;
  }


  /**
   * Produces the string value\definition of the SQL WHERE clause that would be associated with a Criterion node.
   * @param node
   * @param lookups The column lookup.
   * @return
   * @throws InfoException
   */
  public String buildCondition (BaseElement node, ColumnLookup lookups) throws InfoException
  {
    StringBuilder sb = new StringBuilder();
    if ((node instanceof BaseReference) && (node.getCriteria() != null))
    {
      // Unlike buildWhereClause, this keeps the outer parentheses and formats values with the
      // default format provider.
      appendFormattedCondition(node.getCriteria(), sb, DriverMeta.defaults.getFormatProvider(), node.getColumns(), lookups);
    }

    return sb.toString();
  }
    /**
     * Returns a string representation of the 'OrderBy' sort expression information of the input element node.
     *
     * @param node
     *
     * @return The 'OrderBy' expression
     *
     * @throws InfoException
     */
    public String buildOrderByList(BaseElement node, boolean appendQuotes) throws InfoException
    {
        // With appendQuotes each column is bracketed, e.g. "[Name] ASC, [Id] DESC".
        StringBuilder orderByBuff = new StringBuilder();

        if (node instanceof SortedQuery)
        {
            SortedQuery sortedQuery = (SortedQuery) node;
            if (sortedQuery.getSortKeys() != null)
            {
                int i = 0;
                for (SortKey key : sortedQuery.getSortKeys())
                {
                    if (i++ != 0)
                    {
                        orderByBuff.append(", ");
                    }

                    if (appendQuotes)
                    {
                        orderByBuff.append("[" + key.getColumn() + "]");
                    }
                    else
                    {
                        orderByBuff.append(key.getColumn());
                    }
                    // Any direction other than Asc is written as DESC.
                    orderByBuff.append(" " + (key.getDirection() == SortDirection.Asc ? "ASC" : "DESC"));
                }
            }
        }

        return orderByBuff.toString();
    }

    /**
     * Returns a string representation of the 'GroupBy' nodes of a query expression.
     * @param node
     * @return
     * @throws InfoException
     */
    public String buildGroupByList (BaseElement node, boolean appendQuotes) throws InfoException
    {
        StringBuilder sb = new StringBuilder();
        if (node instanceof BaseReference)
        {
            BaseReference query = (BaseReference) node;
            if (query.getGroupBy() != null)
            {
              int i = 0;
              for (TranslatedExpression e : (CacheMap<TranslatedExpression>) query.getGroupBy())
              {
                // Non-column expressions are skipped before the counter is incremented, so they
                // never produce a stray leading comma.
                if (!(e instanceof CacheEntry))
                {
                  continue;
                }

                if (i++ != 0)
                {
                  sb.append(", ");
                }

                if (appendQuotes)
                {
                  sb.append("[" + ((CacheEntry)e).getName() + "]");
                }
                else
                {
                  sb.append(((CacheEntry)e).getName());
                }
              }
            }
        }

        return sb.toString();
    }

    /**
     * Returns a String value representing the limit value of a sorted query.
     *
     * @param node
     *
     * @return The 'TOP n' value of a sorted query.
     *
     * @throws InfoException
     */
    public String getLimitValue(BaseElement node) throws InfoException
    {
        String l = "";
        // The node must be both a SortedQuery and a BaseReference. A negative limit means no limit
        // and gives "", while a limit of 10 gives "10".
        if ((node instanceof SortedQuery) && (node instanceof BaseReference))
        {
            SortedQuery sortedQuery = (SortedQuery) node;
            if(sortedQuery.getLimit() >=0)
            {
                l = sortedQuery.getLimit() + "";
            }
        }

        return l;
    }

    /**
     * Returns a String value representing the offset value of a sorted query.
     *
     * @param node
     *
     * @return The offset value of a sorted query.
     *
     * @throws InfoException
     */
    public String getOffsetValue(BaseElement node) throws InfoException
    {
        String l = "";
        // Negative offsets mean none and give "". Zero is kept and returned as "0".
        if ((node instanceof SortedQuery) && (node instanceof BaseReference))
        {
            SortedQuery sortedQuery = (SortedQuery) node;
            if(sortedQuery.getOffset() >=0)
            {
                l = sortedQuery.getOffset() + "";
            }
        }

        return l;
    }


  /**
   * Returns a comma delimited list containing the field\column names in a list of index column\field descriptor objects.
   *
   * @param columns
   *
   * @return The String delimited by commas containing the field names.
   *
   * @throws InfoException
   */
  public String joinColumnNames(IndexColumnList columns) throws InfoException
  {
    // A null list gives "". Names are joined without spaces, e.g. "Id,Code".
    String colName = "";

    if (columns == null)
    {
      return colName;
    }
    for (int i = 0; i < columns.size(); i++)
    {
      if (i > 0)
      {
        colName += ",";
      }
      IndexColumn column = columns.get(i);
      colName += column.getName();
    }

    return colName;
  }

  /**
   * Returns a comma delimited list containing the column names associated with a list of index column\field
   * descriptor objects.
   *
   * @param columns
   *
   * @return A comma delimited list of the column names.
   *
   * @throws InfoException
   */
  public String joinQuotedNames(IndexColumnList columns) throws InfoException
  {
    String colName = "";
	
    // A null list gives "". The names come from getColumnName, not getName.
    if(columns == null)
    {
      return colName;
    }

    String[] names = new String[columns.size()];
    for (int i = 0; i < names.length; i++)
    {
      names[i] = columns.get(i).getColumnName();
    }
    // Join the names with a comma
    return PlatformUtil.join(",", names, true);
  }

  /**
   * Returns a comma delimited list containing the escaped field\column names in a list of index column\field
   * descriptor objects.
   *
   * @param columns
   *
   * @return The escaped field\column names in a comma delimited list.
   *
   * @throws InfoException
   */
  public String joinEscapedColumns(IndexColumnList columns) throws InfoException
  {
    String colName = "";

    // Without a list of columns the result is empty.
    if (columns == null)
    {
      return colName;
    }

    for (int i = 0; i < columns.size(); i++)
    {
      if (i > 0)
      {
        colName += ",";
      }
      IndexColumn column = columns.get(i);
      // Uses the field name rather than the column name, and escapes each one separately before
      // joining.
      String strEl = column.getFieldName();
      colName += SqlNames.escape(strEl);
    }

    return colName;
  }

  public String getNodeText(BaseElement node) throws InfoException
  {
    String text = "";
    // Any node that is not one of these kinds yields "" instead of its text.
    if (
            !(node instanceof BaseReference)
                    && !(node instanceof TableNode)
                    && !(node instanceof JoinNode)
                    && !(node instanceof InsertNode)
                    && !(node instanceof SelectNode)
                    && !(node instanceof StatementNode)
            )
    {
      return text;
    }

    text = node.getText();
    return text;
  }

  /**
   * Returns a String value set to true if the query node has sort criteria.
   *
   * @param node
   *
   * @return True if the query contains sort criteria.
   *
   * @throws InfoException
   */
  public String hasSortColumns(BaseElement node) throws InfoException
  {
    // The result is the text "true" or "false", not a boolean.
    String s = "false";
    if ((node instanceof BaseReference) && (((BaseReference) node).getSortCriteria() != null)
            && (((BaseReference) node).getSortCriteria().size() > 0))
    {
      s = "true";
    }

    return s;
  }

  /**
   * Returns the expression of the last sort criterion.
   *
   * @param node
   *
   * @return The last expression being used in a sort, or "false" when there is none.
   *
   * @throws InfoException
   */
  public String getLastSortExpression(BaseElement node) throws InfoException
  {
    String s = "false";
    if ((node instanceof BaseReference) && (((BaseReference) node).getSortCriteria() != null)
            && (((BaseReference) node).getSortCriteria().size() > 0))
    {
      // Each iteration overwrites s, so the comma appended just before is discarded. Only the last
      // criterion's expression remains, and with no criteria the result stays "false".
      for (SortCriterion criterion : ((BaseReference) node).getSortCriteria())
      {
        if (s.length() > 0)
        {
          s += ",";
        }
        s = criterion.getExpression();
      }
    }

    return s;
  }

  public String getNullUpdateColumns(BaseElement node) throws InfoException
  {
    StringBuffer sBuf = new StringBuffer(200);

    if (node instanceof SelectNode)
    {
      SelectNode selectNode = (SelectNode) node;
      for (CacheEntry col : selectNode.getColumns())
      {
        boolean isNullCol = false;
        // A column counts as null if it is flagged null, or if its value expression holds no
        // value.
        if (col.isNullValue())
        {
          isNullCol = true;
        }
        else if (col.hasValue())
        {
          // The value expression of a column with a value must be a TypedLiteral, otherwise this
          // cast throws ClassCastException.
          TypedLiteral val = (TypedLiteral) col.getValueExpression();
          if (val == null || val.getValue() == null)
          {
            isNullCol = true;
          }
        }
        if (!isNullCol)
        {
          continue;
        }

        if (sBuf.length() > 0)
        {
          sBuf.append(",");
        }
        sBuf.append(col.getName());
      }
    }

    return sBuf.toString();
  }

  /**
   * Lists columns whose evaluated value renders as "". Columns with no expression, or whose
   * evaluation gives null, are skipped.
   */
  public String getEmptyValueColumns(BaseElement node) throws InfoException
  {
    StringBuilder sb = new StringBuilder(256);
    String s = "";

    if (node instanceof SelectNode)
    {
      SelectNode insertNode = (SelectNode) node;
      for (CacheEntry col : insertNode.getColumns())
      {
        if (col.getValueExpression() == null)
        {
          continue;
        }

        TypedValue val = col.getValueExpression().evaluate();
        if (val == null)
        {
          continue;
        }

        String sv = val.asString("");
        if ("".equals(sv))
        {
          sb.append(col.getName()).append(",");
        }
      }
    }

    // Drops the trailing comma that every appended name carries, e.g. "A,B," becomes "A,B".
    if (sb.length() > 0)
    {
      s = sb.substring(0, sb.length() - 1);
    }

    return s;
  }

  public String getBracketedIndexNames(BaseElement node) throws InfoException
  {
    CacheMap<String> index = null;

    // A source must exist in every case. Table, select and join nodes read index names from the
    // node itself, but an insert node reads them from its source.
    if ((node instanceof TableNode) && (((TableNode) node).getSource() != null))
    {
      index = ((TableNode) node).getIndexNames();
    }
    else if ((node instanceof SelectNode) && (((SelectNode) node).getSource() != null))
    {
      index = ((SelectNode) node).getIndexNames();
    }
    else if ((node instanceof JoinNode) && (((JoinNode) node).getSource() != null))
    {
      index = ((JoinNode) node).getIndexNames();
    }
    else if ((node instanceof InsertNode) && (((InsertNode) node).getSource() != null))
    {
      index = ((InsertNode) node).getSource().getIndexNames();
    }

    // Gives bracketed names such as "[Id],[Code]", or "" when no index names were found.
    if (index != null)
    {
      StringBuilder sb = new StringBuilder();
      for (String col : index)
      {
        if (sb.length() > 0)
        {
          sb.append(",");
        }
        sb.append("[" + col + "]");
      }

      return sb.toString();
    }

    return "";
  }

  public String getBracketedKeyNames(BaseElement node) throws InfoException
  {
    // Unlike getBracketedIndexNames, every node kind reads its index names from its source.
    CacheMap<String> index = null;

    if ((node instanceof TableNode) && (((TableNode) node).getSource() != null))
    {
      index = ((TableNode) node).getSource().getIndexNames();
    }
    else if ((node instanceof SelectNode) && (((SelectNode) node).getSource() != null))
    {
      index = ((SelectNode) node).getSource().getIndexNames();
    }
    else if ((node instanceof JoinNode) && (((JoinNode) node).getSource() != null))
    {
      index = ((JoinNode) node).getSource().getIndexNames();
    }
    else if ((node instanceof InsertNode) && (((InsertNode) node).getSource() != null))
    {
      index = ((InsertNode) node).getSource().getIndexNames();
    }

    if (index != null)
    {
      StringBuilder sb = new StringBuilder();
      for (String col : index)
      {
        if (sb.length() > 0)
        {
          sb.append(",");
        }
        sb.append("[" + col + "]");
      }

      return sb.toString();
    }

    return "";
  }

  /**
   * Appends the names of all column arguments of a function expression, including nested ones, skipping duplicates.
   *
   * @param e
   * @param cbuf
   * @param colList
   */
  private void appendJoinColumns(FunctionExpression e, StringBuffer cbuf, List colList)
  {
    // Nested function arguments are flattened into plain column names. Non-column arguments, such
    // as literals, are skipped, and colList is shared with the caller so names stay unique across
    // the whole SELECT list.
    for (TranslatedExpression element : e.getArguments())
    {
      if (!(element instanceof CacheEntry))
      {
        continue;
      }

      CacheEntry col = (CacheEntry)element;
      if (col instanceof FunctionExpression)
      {
        this.appendJoinColumns((FunctionExpression)col, cbuf, colList);
      }
      else
      {
        if (colList.contains(col.getName()))
        {
          continue;
        }
        colList.add(col.getName());

        if (cbuf.length() > 0)
        {
          cbuf.append(",");
        }
        cbuf.append(col.getName());
      }
    }
  }

  /**
   * Appends the input function and its column arguments to the supplied string buffer.
   *
   * @param function
   * @param cbuf
   */
  private void appendJoinTree(FunctionExpression function, StringBuffer cbuf)
  {
    // Separates this function from anything already in the buffer, e.g. "X" plus F(A,B) gives
    // "X,F(A,B)".
    if (cbuf.length() > 0)
    {
      cbuf.append(",");
    }

    boolean first = true;
    cbuf.append(function.getName() + "(");
    for (TranslatedExpression element : function.getArguments())
    {
      // Only column arguments are written, so literal arguments do not appear inside the
      // parentheses.
      if (!(element instanceof CacheEntry))
      {
        continue;
      }

      CacheEntry col = (CacheEntry) element;
      if (col instanceof FunctionExpression)
      {
        // a nested function is written into its own buffer, so it gets no leading comma there
        if (!first)
        {
          cbuf.append(",");
        }
        first = false;
        StringBuffer nested = new StringBuffer();
        this.appendJoinTree((FunctionExpression)col, nested);
        cbuf.append(nested);
      }
      else
      {
        if (!first)
        {
          cbuf.append(",");
        }
        else
        {
          first = false;
        }
        cbuf.append(col.getName());
      }
    }

    cbuf.append(")");
  }


  /**
   * Appends the contents of the Condition node.
   * @param expr
   * @param sb
   * @param lookups
   * @param cols
   * @param appendQuotes
   * @throws InfoException
   */
  private void appendCondition(TranslatedExpression expr, StringBuilder sb, ColumnLookup lookups, CacheMap<CacheEntry> cols, boolean appendQuotes) throws InfoException
  {
    // Logical nodes are wrapped in parentheses at every level. An operator other than And or Or
    // writes nothing between the operands.
    if (expr instanceof LogicalExpression)
    {
      LogicalExpression exprIteration = (LogicalExpression) expr;
      sb.append("(");

      appendCondition(exprIteration.getLeft(), sb, lookups, cols, appendQuotes);
      sb.append(" ");
      switch (exprIteration.getOperator())
      {
        case And:
          sb.append("AND ");
          break;
        case Or:
          sb.append("OR ");
          break;
        default:
          break;
      }

      appendCondition(exprIteration.getRight(), sb, lookups, cols, appendQuotes);

      sb.append(")");
    }
    else
    {
      // Any non-logical expression must be a Comparison, otherwise this cast throws
      // ClassCastException.
      Comparison condition = (Comparison) expr;
      String nm = condition.getText();
	  // Maps the condition text to a column name by matching column text. Function columns are
	  // ignored, the last match wins, and with no match the text itself is used.
	  for (CacheEntry col: cols)
	  {
		if (col instanceof FunctionExpression)
			continue;
		if (!col.getText().equals(nm))
			continue;
		nm = col.getName();
	  }
      sb.append("(");
     if(appendQuotes)
     {
      sb.append("[" + nm + "]");
     }
     else
     {
      sb.append(nm);
     }
      sb.append(" ").append(condition.getOperator().toUpperCase()).append(" ");
      TranslatedExpression val = condition.getRight();
      // A literal right operand is re-typed from the column lookup. Unknown columns and columns
      // whose system type is "string" stay STRING, and any other type becomes NUMBER.
      if(condition.isRightLiteral())
      {
        TypedLiteral nsVal = (TypedLiteral) condition.getRight();
        if (nsVal != null && nsVal.getValue() != null)
        {
          DataType tp = DataType.STRING;
          String type = "string";
          if(lookups.contains(nm))
          {
            type = lookups.getProperty(nm, "SystemDataType").toLowerCase();
          }
          if(type.equals("string"))
          {
            type = "string";
          }
          else
            tp = DataType.NUMBER;

          val = new TypedLiteral(tp, nsVal.getRawValue());
        }
      }
      // Literals are written as stored. Any other value is evaluated first, and an evaluation
      // failure is rethrown as InfoException.
      if (TableNameParser.isLiteral(val))
      {
        sb.append(((TypedLiteral)val).getLiteral());
      }
      else
      {
        try
        {
          sb.append(TokenReader.toSqlLiteral(val.evaluate()));
        }
        catch (Exception ex)
        {
          throw new InfoException("", ExceptionMessages.describe(ex), ex);
        }
      }
      sb.append(")");
    }
  }
  private void appendFormattedCondition(TranslatedExpression expr, StringBuilder sb, FormatProvider provider, CacheMap<CacheEntry> cols, ColumnLookup lookups) throws InfoException
  {
    if (expr instanceof LogicalExpression)
    {
      LogicalExpression exprIteration = (LogicalExpression) expr;
      sb.append("(");

      appendFormattedCondition(exprIteration.getLeft(), sb, provider, cols, lookups);
      sb.append(" ");
      switch (exprIteration.getOperator())
      {
      case And:
          sb.append("AND ");
          break;
      case Or:
          sb.append("OR ");
          break;
      default:
          break;
      }

      appendFormattedCondition(exprIteration.getRight(), sb, provider, cols, lookups);

      sb.append(")");
    }
    else
    {
      Comparison condition = (Comparison) expr;
      // The left operand must be a CacheEntry. A null name skips the column mapping and later
      // finds no lookup.
      String nm = ((CacheEntry) condition.getLeft()).getName();
      for (CacheEntry col: cols)
      {
        if (col instanceof FunctionExpression)
          continue;
        if (nm == null || !nm.equals(col.getText()))
          continue;
        nm = col.getName();
      }

      // Columns missing from the lookups are formatted as VARCHAR.
      int colType = Types.VARCHAR;
      if(lookups.contains(nm))
      {
        colType = lookups.getSqlType(nm);
      }
    
      sb.append("(");
      this.appendOperand(condition, sb, provider, colType);
      // Without an operator only the left operand is written inside the parentheses.
      if (condition.getOperator() != null && condition.getOperator().length() > 0)
      {
        sb.append(" ").append(condition.getOperator().toUpperCase()).append(" ");
        this.appendRightOperand(condition, sb, condition.getRight(), provider, colType);
      }

      sb.append(")");
    }
  }
 private void appendOperand(Comparison condition, StringBuilder sb, FormatProvider provider, int colType) throws InfoException
  {
    if (condition.getLeft() instanceof FunctionExpression)
    {
      // A fresh default dialect is used, and translate must run before getSql is read.
      DatabaseDialect dialect = null;
      try
      {
        dialect = DatabaseDialect.createDefault();
        dialect.translate(condition.getLeft());
      }
      catch (Exception ex)
      {
        throw new InfoException("", ExceptionMessages.describe(ex), ex);
      }

     
      try
      {
        sb.append(dialect.getSql());
      }
      catch (Exception ex)
      {
        throw new InfoException("", ExceptionMessages.describe(ex), ex);
      }
    }
    else if (condition.isLeftLiteral())
    {
      sb.append(((TypedLiteral)condition.getLeft()).format(provider));
    }
    else
    {
      TypedValue val = null;
      try
      {
        val = condition.getLeft().evaluate();
      }
      catch (Exception ex)
      {
        throw new InfoException("", ExceptionMessages.describe(ex), ex);
      }
     // A non-literal left value on a date or timestamp column is wrapped in TIMESTAMP(...), and on
     // a time column in TIME(...). This only happens when the right side is neither a literal nor
     // a function.
     if ((colType == Types.DATE || colType == Types.TIMESTAMP ) && !condition.isRightLiteral() && !(condition.getRight() instanceof FunctionExpression))
      {
        sb.append( "TIMESTAMP("  + TokenReader.toSqlLiteral(val, provider) + ")");
      }
      else if (colType == Types.TIME && !condition.isRightLiteral() && !(condition.getRight() instanceof FunctionExpression))
      {
        sb.append("TIME("  + TokenReader.toSqlLiteral(val, provider) + ")");
      }
	  else
      {
        sb.append(TokenReader.toSqlLiteral(val, provider));
      }
    }
  }

  private void appendRightOperand(Comparison condition, StringBuilder sb, TranslatedExpression is, FormatProvider provider, int colType) throws InfoException
  {
    // The function check reads the condition's right side, while the literal check reads the
    // passed expression; the caller passes the same expression.
    if (condition.getRight() instanceof FunctionExpression)
    {
      DatabaseDialect dialect = null;
      try
      {
        dialect = DatabaseDialect.createDefault();
        sb.append(dialect.translate(condition.getRight()));
      }
      catch (Exception ex)
      {
        throw new InfoException("", ExceptionMessages.describe(ex), ex);
      }
    }
    else if (TableNameParser.isLiteral(is))
    {
      sb.append(((TypedLiteral)is).format(provider));
    }
    else
    {
      TypedValue val = null;
      try
      {
        val = is.evaluate();
      }
      catch (Exception ex)
      {
        throw new InfoException("", ExceptionMessages.describe(ex), ex);
      }
      // Boolean columns are written as 1 or 0, not as a boolean literal.
      if (colType == Types.BOOLEAN)
      {
        try
        {
          TypedValue temp = new TypedValue(DataType.BOOLEAN, val.asBoolean(false) ? "1": "0");
          val = temp;
        }
        catch (Exception ex)
        {
          throw new InfoException("", ExceptionMessages.describe(ex), ex);
        }
        sb.append(val.asString(""));
      }
	else if ((colType == Types.DATE|| colType == Types.TIMESTAMP || colType == Types.TIME) && !condition.isRightLiteral() && !(condition.getRight() instanceof FunctionExpression))
      {
        // Take the string value of the DateTime column and force it into an acceptible date format for the server.
         Calendar dt = Calendar.parse(val.asString(""));
         try
        {
         val = new TypedValue(DataType.STRING, dt.format("yyyy-MM-dd HH:mm:ss"));
        }
         catch (Exception ex)
        {
        throw new InfoException("", ExceptionMessages.describe(ex), ex);
        }

	// DATE and TIMESTAMP both use TIMESTAMP(...), and only TIME uses TIME(...). The value is first
	// normalised to the pattern yyyy-MM-dd HH:mm:ss.
	if(colType == Types.DATE|| colType == Types.TIMESTAMP)	
		{
        sb.append( "TIMESTAMP("  + TokenReader.toSqlLiteral(val, provider) + ")");		
		}
	else
	{
        sb.append("TIME("  + TokenReader.toSqlLiteral(val, provider) + ")");
	}
      }
      else
      {
      sb.append(TokenReader.toSqlLiteral(val, provider));
      }

    }
  }

    /**
     * Produces the SQL text for the specified element using the configured dialect, or Sqlite when none is set.
     * @param node
     * @return
     * @throws InfoException
     */
    private String toDialectSql(BaseElement node) throws InfoException
    {
        try
        {
          // No dialect setting means Sqlite. An Options value builds a dialect, and any other
          // value must be a String dialect name or the cast fails. Every failure here is rethrown
          // as InfoException.
          Object dialectOpts = Settings.current.get(SettingKey.Dialect);
          if (null == dialectOpts)
          {
            return DatabaseDialect.forName("Sqlite").toSql(node);
          }
          else if (dialectOpts instanceof Options)
            return DatabaseDialect.create((Options)dialectOpts).toSql(node);
          else
            return DatabaseDialect.forName((String)dialectOpts).toSql(node);
        }
        catch (Exception ex)
        {
            throw new InfoException("", ExceptionMessages.describe(ex), ex);
        }
    }
}
