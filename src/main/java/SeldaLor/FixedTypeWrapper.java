package SeldaLor;

/**Wraps a value and type pair with a fixed option set.
 */
public class FixedTypeWrapper extends TypeWrapper
{
  public FixedTypeWrapper(Object val, Object type){
       super(val,type);
       // Every instance gets option set 4 after the superclass constructor runs.
       setOptions(4);
  }
}
