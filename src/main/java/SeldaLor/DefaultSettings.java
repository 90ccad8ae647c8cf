/*
 * Subtype of ConfigBase that declares no settings or behaviour of its own.
 */
package SeldaLor;

public class DefaultSettings extends ConfigBase
{
}
