package SeldaLor;

/**
 * ValueConverter under the name the function classes use.
 */
public class Convert extends ValueConverter {
}
