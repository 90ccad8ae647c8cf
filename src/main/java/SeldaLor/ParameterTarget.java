package SeldaLor;

/**
 * Common parent of the objects that receive parameter definitions.
 */
public interface ParameterTarget
{
}
