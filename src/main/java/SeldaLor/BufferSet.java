/*
 * Holds three Buffer instances, each created when the set is constructed.
 */
package SeldaLor;

class BufferSet
{
  public Buffer first;
  public Buffer second;
  public Buffer third;
  
  BufferSet()
  {
    first = new Buffer();
    second = new Buffer();
    third = new Buffer();
  }
}
