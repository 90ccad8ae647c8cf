/*
 * Adds nothing to BaseOperation and runs on inherited behavior alone.
 */
package SeldaLor;

class DefaultOperation extends BaseOperation {
}
