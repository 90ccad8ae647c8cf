package SeldaLor;

/**
 * Query text that is handed to the source as written, without being parsed (the quoted body of a
 * CACHE statement).
 */
public class PassthroughQuery extends BaseElement {
	private final String text;

	public PassthroughQuery(Options options, String text) {
		super(options);
		// Kept exactly as given; getText and toString both return it unchanged, with no parsing or
		// quoting.
		this.text = text;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return text;
	}
}
