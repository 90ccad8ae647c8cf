package SeldaLor;

/**
 * Visitor over the elements of a query.
 */
public interface Visitor
{
  /**
   * Invoked when a CacheEntry is encountered.
   *
   * @param ce The CacheEntry instance that was found.
   */
  void visit(CacheEntry ce) throws InfoException;
 /**
   * Invoked when a QualifiedName is encountered.
   *
   * @param cte The QualifiedName instance that was found.
   */
  void visit(QualifiedName cte) throws InfoException;

  /**
   * Invoked when a BaseElement is encountered.
   *
   * @param node The BaseElement instance that was found.
   */
  void visit(BaseElement node) throws InfoException;
  
 
  /**
   * Invoked when a SqlTranslator is encountered.
   *
   * @param ste The SqlTranslator instance that was found.
   */
  void visit(SqlTranslator ste) throws InfoException;
}
