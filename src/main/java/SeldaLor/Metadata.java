package SeldaLor;

/**
 * What a writer knows of the result it writes for: whether it may change data.
 */
public class Metadata {
	/**
	 * False until set, so a new instance allows changes to data.
	 */
	private boolean readOnly;

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
}
