package SeldaLor;

/**
 * Connection properties the engine's table functions read.
 */
public enum PropertyKey {
	/** The format dates are written in when they are sent to the source as text. */
	SourceDatetimeStringFormat
}
