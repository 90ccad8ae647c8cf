package SeldaLor;

/**
 * Adds no behaviour to AlphaCheckFunction.
 */
public class DefaultFunction extends AlphaCheckFunction
{
}
