package SeldaLor;

/**
 * Visitor under the name some statements accept.
 */
public interface StatementVisitor extends Visitor {
}
