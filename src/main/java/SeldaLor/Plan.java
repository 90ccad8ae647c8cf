package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * What the engine does with a query: how far it goes to the source, and the steps it runs on the
 * client, in order.
 */
public class Plan {
	private final ClauseType pushed;
	private final List<String> clientSteps;

	public Plan(ClauseType pushed, List<String> clientSteps) {
		this.pushed = pushed;
		// A null step list becomes an empty one. A given list is kept, not copied, so later
		// changes to it show in the plan.
		this.clientSteps = clientSteps == null ? new ArrayList<>() : clientSteps;
	}

	public ClauseType getPushed() {
		return pushed;
	}

	public List<String> getClientSteps() {
		return clientSteps;
	}

	@Override
	public String toString() {
		return pushed + " " + clientSteps;
	}
}
