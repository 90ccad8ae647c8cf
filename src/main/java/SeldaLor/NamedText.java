/*
 * Holds a name and a text string, with helpers that append to the text using single-space
 * separators.
 */
package SeldaLor;

/**
 * Text with name
 */
public class NamedText extends TextBase {
	private String name = "";
	private String text = "";
	
	public NamedText() {
		this("", "");
	}

	public NamedText(String name, String text) {
		this.name = name;
		this.text = text;
	}

	/**
	 * Sets name.
	 */
	public void setName(String value) {
		name = value;
	}

	/**
	 * Gets name.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Sets text.
	 */
	public void setText(String value) {
		text = value;
	}

	/**
	 * Gets text.
	 */
	public String getText() {
		return text;
	}
	
	public void appendWord(String word) {
		// A space is added only when text is non-empty, so appending "a" then "b" to "" gives "a
		// b".
		if (text.length() > 0)
			text += " ";
		text += word;
	}

	public void appendText(String t, boolean spaceToSeparate) {
		if (text.length() > 0 && spaceToSeparate)
			text += " ";
		text += t;
	}

	/**
	 * Tests the name (case-insensitive).
	 */
	public boolean isNameIgnoreCase(String target) {
		// A null name never matches.
		return target.equalsIgnoreCase(name);
	}
}
