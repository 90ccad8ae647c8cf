package SeldaLor;

/**
 * Receives the problems a query reports while it goes on: a level (0 error), the job and the
 * message.
 */
public interface QueryReporter {
	void report(int level, String job, String message);
}
