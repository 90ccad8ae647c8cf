/*
 * Parses HELP followed by one optional token, and keeps that token's value as the topic.
 */
package SeldaLor;

/**
 * HELP 'topic'.
 */
public class HelpStatement extends NoOpStatement {
	private String topic;

	public HelpStatement(Options options) {
		super(options);
	}

	public HelpStatement(TokenReader reader, Options options) throws Exception {
		super(options);
		int start = reader.mark();
		reader.expect("HELP");
		// With nothing after HELP the topic is "", not null.
		topic = reader.isAtEnd() ? "" : reader.consume().value;
		finish(reader, start, null);
	}

	public String getTopic() {
		return topic;
	}

	@Override
	protected void copyFrom(BaseElement src) {
		super.copyFrom(src);
		// The topic is copied along with the base state.
		topic = ((HelpStatement) src).topic;
	}
}
