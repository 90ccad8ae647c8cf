package SeldaLor;

/**
 * An MQTT 5 property: a name from the specification's property table and an integer value.
 */
public class MqttProperty
{
  private String name = null;
  /**
   * The name stays null until setName is called, and the value stays 0 until setValue is called.
   */
  private int value = 0;

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public int getValue()
  {
    return value;
  }

  public void setValue(int value)
  {
    this.value = value;
  }
}
