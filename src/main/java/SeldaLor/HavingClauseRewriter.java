package SeldaLor;

/**
 * Rewrites HAVING clauses for SharePoint:
 *
 * 1) <p>
 * If a column in a HAVING clause has no table and its name matches the alias of
 * an aliased expression, it is replaced by a copy of that expression.
 * </p>
 */
final class HavingClauseRewriter extends QueryRewriter
{
   private CacheMap<CacheEntry> havingFilters;
   private final CacheMap<CacheEntry> clauses;

   public HavingClauseRewriter(final CacheMap<CacheEntry> clauses)
   {
      this.clauses = clauses;
      // havingFilters stays null when no clause has an alias, and rewriteSelectable then returns
      // every expression unchanged.
      this.havingFilters = null;
      for (CacheEntry expression : this.clauses)
      {
         if (expression.hasAlias())
         {
            if (this.havingFilters == null)
               this.havingFilters = new CacheMap<CacheEntry>();

            this.havingFilters.add(expression);
         }
      }
   }

   @Override
   protected CacheEntry rewriteSelectable(final CacheEntry expression) throws Exception
   {
      if (havingFilters == null)
         return expression;

      // Only columns at the top level of the HAVING clause are rewritten; inside any nested clause
      // they are left as they are.
      if (!this.stateStack.empty())
      {
         State state = this.stateStack.peek();
         if (state.clauseType != ClauseType.NONE)
            return expression;
      }

      if (this.currentClause != ClauseType.HAVING)
         return expression;

      if (expression instanceof ColumnRef)
      {
         // A qualified column refers to a table, never to an alias.
         if (expression.getTableName() != null)
            return expression;

         CacheEntry match = null;
         // The first alias match in clause order wins; later entries with the same alias are
         // ignored.
         for (CacheEntry filter : this.havingFilters)
         {
            if (PlatformUtil.textEquals(filter.getAlias(), expression.getName()))
            {
               match = filter;
               break;
            }
         }
         if (match != null)
            return (CacheEntry) new ExpressionBuilder().copyOf(match).build();
         else
            return expression;
      }

      return super.rewriteSelectable(expression);
   }
}
