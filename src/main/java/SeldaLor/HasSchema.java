/*
 * Marks types that can supply a Connection through getSchema.
 */
package SeldaLor;

public interface HasSchema {
  Connection getSchema();
}
