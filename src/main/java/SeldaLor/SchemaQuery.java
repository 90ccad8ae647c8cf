package SeldaLor;

/**
 * A statement answered from the information schema of a database, such as DESCRIBE table;
 * getKind tells what it asks for, numbered as ShowStatement numbers what SHOW shows.
 */
public interface SchemaQuery {
	int getKind();
}
