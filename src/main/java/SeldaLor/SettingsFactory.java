/*
 * Each call returns a new UserAuth over a fresh ParamSet.
 */
package SeldaLor;

/** Makes empty records. */
public class SettingsFactory {
    public static AuthSettings create() {
        return new UserAuth(new ParamSet());
    }
}
