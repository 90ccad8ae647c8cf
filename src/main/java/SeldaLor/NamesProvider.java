/*
 * Contract for any type that can supply an array of names.
 */
package SeldaLor;

interface NamesProvider
{
  String[] getNames();
}
