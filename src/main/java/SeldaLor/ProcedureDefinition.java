package SeldaLor;

/**
 * Represents a request to create a Stored Procedure on some server.
 */
final class ProcedureDefinition
{
  /**
   * Used as the definer when setUser is never called.
   */
  private String user = "admin";
  private String procedureName;
  private ProcedureParameter[] parameters;
  /**
   * Both builder methods clear and reuse this one buffer, so calls on one instance must not
   * overlap.
   */
  private StringBuilder sqlBuffer = new StringBuilder();

  public void setUser(String userIn)
  {
    this.user = userIn;
  }

  public void setProcedureName(String procNameIn)
  {
    this.procedureName = procNameIn;
  }

  public void setParameters(ProcedureParameter[] parametersIn)
  {
    this.parameters = parametersIn;
  }

  /**
   * Creates the parameter declarations for the procedure's parameter list.
   * @return The parameter declarations.
   */
  public String getParameterDeclarations()
  {
    sqlBuffer.setLength(0); // Reuse the string builder.
    if (parameters != null)
    {
      for (ProcedureParameter p : parameters)
      {
        if (sqlBuffer.length() > 0)
          sqlBuffer.append(", ");

        // Add the parameter direction.
        if (p.getDirection() == 1) // Input
          sqlBuffer.append("IN ");
        else if (p.getDirection() == 2) // InputOutput
          sqlBuffer.append("INOUT ");
        else if (p.getDirection() == 4) // Output
          sqlBuffer.append("OUT ");
        else
          sqlBuffer.append("IN ");

        // Add the parameter name.
        sqlBuffer.append(p.getName()).append(" ");

        String typeName = TypeNames.getTypeName(
            p.getType(), p.getSize(), true);
        sqlBuffer.append(typeName);
      }
    }
    return sqlBuffer.toString();
  }

  /**
   * Creates the CREATE STATEMENT for this Stored Procedure definition.
   * @return The verbatim SQL Create procedure statement that can be used with the target DBMS.
   */
  public String getCreateStatement()
  {
    // The declarations are built first because they reuse the same buffer. Building them after the
    // reset below would overwrite the statement header.
    String paramDecls = getParameterDeclarations();

    sqlBuffer.setLength(0); // Reuse the string builder.
    sqlBuffer.append("CREATE DEFINER=`").append(user).append("`@`localhost` PROCEDURE `").append(procedureName).append("`(").append(paramDecls).append(")");
    sqlBuffer.append(PlatformUtil.NEWLINE).append("\tREADS SQL DATA").append(PlatformUtil.NEWLINE);
    // The procedure body is always empty: BEGIN followed directly by END.
    sqlBuffer.append("BEGIN").append(PlatformUtil.NEWLINE);
    sqlBuffer.append("END");

    return sqlBuffer.toString();
  }
}
