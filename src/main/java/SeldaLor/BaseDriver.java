package SeldaLor;

/**
 * The base of the drivers of cache targets.
 */
public abstract class BaseDriver extends DriverMeta {
}
