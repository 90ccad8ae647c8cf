package SeldaLor;

/** A list of strings. */
public class StringList extends java.util.ArrayList<String> {
}
