/*
 * Declares an empty abstract class with no fields, methods or constructors of its own.
 */
package SeldaLor;

public abstract class AbstractRecord
{
}
