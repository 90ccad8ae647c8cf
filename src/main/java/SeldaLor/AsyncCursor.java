/*
 * Cursor that builds a fresh ODataClient on each execute, initializes from the context, then reads
 * the feed; getResult exposes that feed and release clears it.
 */
package SeldaLor;

public class AsyncCursor extends BaseCursor implements Cursor
{
	@Override
	public void execute(Context ctx) throws InfoException {
		this.client = new ODataClient(ctx);
		initialize(ctx);
		this.client.readFeed(true);
	}

	public Row getResult() {
		return this.client != null ? this.client.getFeed() : null;
	}

	public void release() {
		if (this.client != null)
			this.client.clearFeed();
	}

	@Override
	public String getDescription() {
	      return "";
	}

}
