package SeldaLor;

/** Writes CREATE DATABASE back as MySQL text. */
public class CreateDatabaseWriter extends AlterWriter {
	public CreateDatabaseWriter() {
		// The keyword written first and the text written for IF NOT EXISTS.
		super("CREATE ", " IF NOT EXISTS");
	}
}
