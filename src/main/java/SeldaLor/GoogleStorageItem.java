/*
 * Declares no members beyond those inherited from Resource.
 */
package SeldaLor;

public interface GoogleStorageItem extends Resource
{
}
