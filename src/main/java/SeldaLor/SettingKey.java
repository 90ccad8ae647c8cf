package SeldaLor;

/**
 * The keys of the process-wide SQL settings.
 */
public enum SettingKey {
	/** The dialect generated SQL is written in: a dialect name or an Options. */
	Dialect;
}
