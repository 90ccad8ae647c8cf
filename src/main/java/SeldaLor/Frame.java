package SeldaLor;

/**
 * The scope whose names a node tree is resolved against.
 */
public class Frame extends Scope {
	/**
	 * Only hands the element to Scope; Frame adds no state of its own.
	 */
	public Frame(BaseElement element) {
		super(element);
	}
}
