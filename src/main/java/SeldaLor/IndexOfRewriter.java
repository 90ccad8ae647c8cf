/*
 * Rewrites translated query expressions. Column names pass through NameMapper.map with the
 * configured mode, and calls to INDEXOF become INSTR(...) - 1. The INDEXOF rewrite happens on both
 * the cache-entry path, which wraps the result in an ExpressionEntry, and the expression path;
 * everything else is handed to ExpressionRewriter.
 */
package SeldaLor;

public class IndexOfRewriter extends ExpressionRewriter {

   /**
    * Passed to NameMapper.map as its mode argument. The constructor always overwrites the -1
    * default.
    */
   private int rewriteMode = -1;

   public IndexOfRewriter(NameMapper mapper, int rewriteMode, boolean flag, boolean option) {
      super(mapper, flag, option);
      this.rewriteMode = rewriteMode;
   }

   @Override
   protected CacheEntry rewriteEntry(CacheEntry entry) throws Exception {
      if(entry instanceof ColumnEntry && entry.getQualifiedName() != null) {
         QualifiedName mapped = NameMapper.map(entry.getQualifiedName(), this.rewriteMode);
         // Compared by reference: an entry is rebuilt only when map returned a different object,
         // and the entry's subtype decides which kind of entry is built.
         if(mapped != entry.getQualifiedName()) {
            if(entry instanceof WildcardEntry) {
               entry = new WildcardEntry(mapped);
            } else if(entry.isExplicitName()) {
               entry = new ColumnEntry(mapped, entry.getName(), entry.getQualifier(), entry.getAlias());
            } else {
               entry = new ColumnEntry(mapped, entry.getName(), entry.getAlias());
            }
         }
      } else if(entry instanceof FunctionExpression) {
         FunctionExpression function = (FunctionExpression)entry;
         if(PlatformUtil.equalsIgnoreCase(function.getName(), "INDEXOF")) {
            // INSTR counts from 1, so one is subtracted to keep INDEXOF's zero-based result
            FunctionExpression instr = new FunctionExpression("INSTR", function.getQualifiedName(), function.getArguments(), function.isExplicitName(), function.getOwner());
            ArithmeticExpression shifted = new ArithmeticExpression(BinaryOperator.MINUS, instr, new LiteralExpression(DataType.NUMBER, "1"));
            return new ExpressionEntry(shifted);
         }
      }

      // Column entries, whether rebuilt or unchanged, still pass through the base rewriter.
      return super.rewriteEntry(entry);
   }

   @Override
   protected QualifiedName rewriteName(QualifiedName name) throws Exception {
      QualifiedName mapped = NameMapper.map(name, this.rewriteMode);
      // The base rewrite sees the mapped name when map returns a new object, and the original
      // otherwise.
      return mapped != name?super.rewriteName(mapped):super.rewriteName(name);
   }

   @Override
   protected TranslatedExpression rewriteExpression(TranslatedExpression expression) throws Exception {
      if(expression instanceof FunctionExpression) {
         FunctionExpression function = (FunctionExpression)expression;
         if(PlatformUtil.equalsIgnoreCase(function.getName(), "INDEXOF")) {
            FunctionExpression instr = new FunctionExpression("INSTR", function.getQualifiedName(), function.getArguments(), function.isExplicitName(), function.getOwner());
            // As on the entry path, the INSTR - 1 expression is returned directly without going
            // through the base rewriter.
            return new ArithmeticExpression(BinaryOperator.MINUS, instr, new LiteralExpression(DataType.NUMBER, "1"));
         }
      }

      return super.rewriteExpression(expression);
   }
}
