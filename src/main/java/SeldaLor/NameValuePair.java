/*
 * Holds a name and a value, each stored in a PathPrefix, plus an integer flags field that defaults
 * to 0x2.
 */
package SeldaLor;

public class NameValuePair extends CloneableObject {

	private PathPrefix name, value;
	private int flags;

	public NameValuePair() {
		name = new PathPrefix();
		value = new PathPrefix();
		flags = 0x2;
	}

	public NameValuePair(String name, String value) {
		this.name = new PathPrefix();
		this.name.setText(name);
		this.value = new PathPrefix();
		this.value.setText(value);
		flags = 0x2;
	}

	public NameValuePair(String name, String value, int flags) {
		this.name = new PathPrefix();
		this.name.setText(name);
		this.value = new PathPrefix();
		this.value.setText(value);
		this.flags = flags;
	}

	public String getName() {
		return name.getText();
	}

	public void setName(String name) {
		this.name.setText(name);
	}

	public String getValue() {
		return value.getText();
	}

	public void setValue(String value) {
		this.value.setText(value);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * Gives the copy new PathPrefix objects built from the raw texts, so changing the copy's name
	 * or value does not touch the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		NameValuePair copy = (NameValuePair) super.clone();
		copy.name = new PathPrefix();
		copy.name.setText(name.getRaw());
		copy.value = new PathPrefix();
		copy.value.setText(value.getRaw());
		return copy;
	}

	/**
	 * Two pairs are equal when both texts match through PathPrefix.matches on the raw texts and
	 * the flags are equal; any other type falls back to the superclass equals.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof NameValuePair) {
			NameValuePair nvp = (NameValuePair) o;
			return nvp.name.matches(name.getRaw()) && nvp.value.matches(value.getRaw())
					&& nvp.flags == flags;
		} else {
			return super.equals(o);
		}
	}

	@Override
	public int hashCode() {
		// Hash codes depend only on flags, since texts are compared through matches and equal pairs
		// always share the same flags.
		return flags;
	}
}
