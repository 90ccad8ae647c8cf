package SeldaLor;

/** A column a select list names, as the list readers see it. */
public class NamedColumn extends Expression {
	public NamedColumn(String name) {
		// The same name is passed as both of Expression's arguments.
		super(name, name);
	}
}
