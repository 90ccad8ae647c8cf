package SeldaLor;

/**
 * PlatformUtil under the name the engine uses.
 */
public class Strings extends PlatformUtil {
}
