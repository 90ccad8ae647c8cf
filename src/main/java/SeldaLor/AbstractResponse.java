/*
 * Abstract subtype of BaseResponse that adds no members of its own.
 */
package SeldaLor;

public abstract class AbstractResponse extends BaseResponse {}
