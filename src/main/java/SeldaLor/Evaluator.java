package SeldaLor;

/**
 * Decides how much of a command a data source can run.
 */
public interface Evaluator {
	/**
	 * The result's unsupported list names what the source cannot take.
	 */
	EvalResult evaluate(Command command) throws Exception;
}
