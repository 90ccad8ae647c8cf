package SeldaLor;

/**
 * this enum represent all kind of supported constraints.
 */

public enum ConstraintType {
	/**
	 * UNIQUE constraints. whether columns should be unique.
	 */
	UNIQUE,
	/**
	 * PRIMARY_KEY constraints.
	 */
	PRIMARY_KEY,
	/**
	 * FOREIGN_KEY constraints.
	 */
	FOREIGN_KEY,
	/**
	 * CHECK.
	 */
	CHECK;
}
