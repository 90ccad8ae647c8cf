/*
 * Lists the stored procedures of every schema instance in the session as information-schema style
 * rows. execute asks each instance's catalog for its procedures and then for each procedure's
 * parameters. buildRoutineRow turns each procedure into a settings row, with fixed values for most
 * fields. Catalog failures are passed to the reporter when one is set and never thrown, so the
 * result holds whatever could be read.
 */
package SeldaLor;

import java.util.ArrayList;
import java.util.List;

final class StoredProcedureQuery
  extends SessionQuery
{
  private RoutineDefinitionBuilder meta = new RoutineDefinitionBuilder();
  
  public StoredProcedureQuery(Session session, QueryJob[] jobs)
    throws Exception
  {
    super(session, jobs);
  }
  
  @Override
  public Table execute()
    throws Exception
  {
    List result = new ArrayList();
    for (SchemaInstance instance : getSessionInfo().instances)
    {
      // Starts empty, so when the procedure lookup fails that instance adds no rows and the loop
      // goes on to the next one.
      Routine[] routines = new Routine[0];
      try
      {
        routines = instance.catalog.getProcedures((String)null, (String)null);
      }
      catch (Exception e)
      {
        if (reporter != null) {
          reporter.report(0, jobName, PlatformUtil.describe(e));
        }
      }
      for (Routine routine : routines)
      {
        // When the parameter lookup fails, the procedure is still listed, built with no
        // parameters.
        RoutineParameter[] parameters = new RoutineParameter[0];
        try
        {
          parameters = instance.catalog.getProcedureParameters(null, null, routine.getName());
        }
        catch (Exception e)
        {
          if (reporter != null) {
            reporter.report(0, jobName, PlatformUtil.describe(e));
          }
        }
        result.add(buildRoutineRow(instance, routine, parameters));
      }
    }
    return new ResultTable(metadata, result, options);
  }
  
  private AuthSettings buildRoutineRow(SchemaInstance instance, Routine routine, RoutineParameter[] parameters)
    throws InfoException
  {
    AuthSettings result = SettingsFactory.create();
    result.set("SPECIFIC_NAME", routine.getName());
    result.set("ROUTINE_CATALOG", "def");
    result.set("ROUTINE_SCHEMA", instance.schemaName);
    result.set("ROUTINE_NAME", routine.getName());
    result.set("ROUTINE_TYPE", "PROCEDURE");
    result.set("DATA_TYPE", routine.getDataType());
    result.set("ROUTINE_BODY", "SQL");
    // One meta builder is reused for every row, so build must directly follow setting this
    // routine's name and parameters.
    meta.setName(routine.getName());
    meta.setParameters(parameters);
    result.set("ROUTINE_DEFINITION", meta.build());
    result.set("PARAMETER_STYLE", "SQL");
    result.set("IS_DETERMINISTIC", "YES");
    result.set("SQL_DATA_ACCESS", "CONTAINS SQL");
    result.set("SECURITY_TYPE", "INVOKER");
    result.set("SQL_MODE", "STRICT_TRANS_TABLES,NO_AUTO_CREATE_USER,NO_ENGINE_SUBSTITUTION");
    result.set("ROUTINE_COMMENT", routine.getComment());
    result.set("CHARACTER_SET_CLIENT", "utf8");
    result.set("COLLATION_CONNECTION", "utf8_general_ci");
    result.set("DATABASE_COLLATION", "utf8_general_ci");
    return result;
  }
}
