/*
 * Mutable holder that pairs a name string with a value string, both kept as public fields.
 */
package SeldaLor;

class NameValuePair3
{
	public String name, value;

	public NameValuePair3(String n, String v)
	{
		name = n;
		value = v;
	}
}
