package SeldaLor;

/** Receives the named values that schema extensions apply to it. */
public interface ItemTarget {
   String getPath();

   void setAttribute(String name, String value);
}
