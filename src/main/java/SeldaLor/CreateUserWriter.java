package SeldaLor;

/** Writes CREATE USER back as MySQL text. */
public class CreateUserWriter extends AlterWriter {
	public CreateUserWriter() {
		// The keyword written first and the text written for IF NOT EXISTS.
		super("CREATE ", " IF NOT EXISTS");
	}
}
