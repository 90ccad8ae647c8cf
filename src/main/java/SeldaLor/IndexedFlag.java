/*
 * Pairs an int value with a flag that starts false.
 */
package SeldaLor;

class IndexedFlag {
    int value;
    boolean flagged = false;


    IndexedFlag(int index) {
        value = index;
    }
}
