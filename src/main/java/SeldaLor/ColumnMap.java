package SeldaLor;

import java.util.Hashtable;

/** The columns of a table by lower-case name, as a write looks up the type of each value it sends. */
public class ColumnMap extends Hashtable<String, Column> {
}
