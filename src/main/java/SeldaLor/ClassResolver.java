/*
 * Resolves a class by its name or creates an instance of it, reporting failures as
 * ConnectorException.
 */
package SeldaLor;

public abstract interface ClassResolver
{
  public abstract Class resolveClass(String className)
    throws ConnectorException;
  
  public abstract Object createInstance(String className)
    throws ConnectorException;
}
