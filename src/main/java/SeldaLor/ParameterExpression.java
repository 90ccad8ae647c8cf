package SeldaLor;

/**
 * A parameter marker: ? (numbered from 1 in order of appearance) or :name.
 */
public class ParameterExpression extends TranslatedExpression {
	private final String marker;
	private final int index;

	public ParameterExpression(String marker, int index) {
		this.marker = marker;
		this.index = index;
	}

	public String getMarker() {
		return marker;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public String getName() {
		// A :name marker gives its name without the colon; a ? marker gives its number, so the
		// third ? gives "3".
		return marker.startsWith(":") ? marker.substring(1) : String.valueOf(index);
	}
}
