/*
 * Makes ResultBase instantiable without adding or overriding any members.
 */
package SeldaLor;

public class DefaultResult extends ResultBase {
}
