package SeldaLor;

import java.util.List;

/**
 * A node of a tree that the passes and record filters walk: its name, what it is about and the
 * nodes directly under it.
 */
public interface Node {
	String getName();

	Object getTarget();

	List<? extends Node> getChildren();
}
