/*
 * Describes a driver by its fixed class name, uses "?" as the parameter marker and creates new
 * instances of itself.
 */
package SeldaLor;

class OracleOciDriverInfo extends BaseDriver 
{
  public static final String driverClassName = "cdata.jdbc.oracleoci.OracleOciDriver";

  @Override
  public String getDriverName()
  {
    return driverClassName;
  }

  @Override
  protected DriverMeta createDriver() 
  {
    return new OracleOciDriverInfo();
  }

  @Override
  public String getParameterMarker()
  {
    return "?";
  }
}
