package SeldaLor;

/**
 * The visit results under the name the nodes use.
 */
public interface VisitResults {
	/**
	 * The same enum constants, so == against VisitResult values matches.
	 */
	VisitResult ACCEPT = VisitResult.ACCEPT;
	VisitResult REJECT = VisitResult.REJECT;
}
