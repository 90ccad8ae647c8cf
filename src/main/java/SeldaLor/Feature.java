package SeldaLor;

/**
 * Optional behaviours switched through FeatureFlags.
 */
public enum Feature {
	SupportIntervalExpressions
}
