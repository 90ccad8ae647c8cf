package SeldaLor;

/** PlatformUtil under the name its callers use; here matches is the "OS name contains" check. */
public class SystemInfo extends PlatformUtil {
    /** True when the OS name contains the pattern, ignoring case (the pattern comes first). */
    public static boolean matches(String pattern, String osName) { return contains(pattern, osName); }
}
