/*
 * Plain holder of processing switches; recursion and date preservation are on by default.
 */
package SeldaLor;

class OptionFlags {
   public boolean recurse = true;
   public boolean verbose = false;
   public boolean preserveDates = true;
   public boolean deleteSource = false;
   public boolean includeHidden = false;
}
