package SeldaLor;

import java.util.EventObject;

/**
 * An event about a source object, with a description and a mode that tells what the event is
 * doing; reset returns it to mode 0 so it can be used again.
 */
public class EventSourceBase extends EventObject {
	private final Object description;
	private int mode = 0;

	public EventSourceBase(Object source, Object description) {
		super(source);
		this.description = description;
	}

	public Object getDescription() {
		return description;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void reset() {
		// Only the mode is cleared; the source and description are fixed.
		mode = 0;
	}
}
