package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * What a data source can do with a query: its status, and what it can't take (operators,
 * functions, tables, or a PartialClause).
 */
public class EvalResult {
	private final EvalStatus status;
	private final List<Object> unsupported;

	public EvalResult(EvalStatus status, List<Object> unsupported) {
		this.status = status;
		// The given list is kept, not copied, so the caller's later changes show here; null
		// becomes an empty list.
		this.unsupported = unsupported == null ? new ArrayList<>() : unsupported;
	}

	public EvalResult(EvalStatus status) {
		this(status, null);
	}

	public EvalStatus getStatus() {
		return status;
	}

	public List<Object> getUnsupported() {
		return unsupported;
	}

	/** True when the operator, the function (by name, ignoring case) or the clause is listed. */
	public boolean isUnsupported(Object item) {
		for (Object o : unsupported) {
			if (o == item || o != null && o.equals(item)) {
				return true;
			}
			// A function entry matches a name string, but a string entry never matches an
			// expression item.
			if (o instanceof Expression && item instanceof String && ((String) item).equalsIgnoreCase(((Expression) o).getName())) {
				return true;
			}
			if (o instanceof String && item instanceof String && ((String) o).equalsIgnoreCase((String) item)) {
				return true;
			}
		}
		return false;
	}
}
