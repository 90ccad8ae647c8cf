package SeldaLor;

/**
 * A Command made from a statement source, under the name the change data capture code uses.
 */
public class QueryCommand extends Command {
	public QueryCommand(SqlSource source, int type) {
		// The source and the type go to Command unchanged.
		super(source, type);
	}
}
