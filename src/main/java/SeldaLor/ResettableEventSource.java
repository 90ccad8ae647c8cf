package SeldaLor;

/** 
 * Event source that is put into mode 4 when constructed and whenever it is reset.
 */
public class ResettableEventSource extends EventSourceBase {
	/**
	 * Constructs an event source on the given objects.
	 */
	public ResettableEventSource(Object src, Object desc) {
		super(src, desc);
		this.setMode(4);
	}

	@Override
	public void reset() {
		super.reset();
		setMode(4);
	}

}
