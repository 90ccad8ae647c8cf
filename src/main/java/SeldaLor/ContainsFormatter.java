/*
 * Returns one of two strings depending on whether a value contains the first parameter; the
 * defaults are true and false. getDescription returns the info markup that documents those
 * parameters.
 */
package SeldaLor;

public class ContainsFormatter extends BaseFunction implements Function {
	
	@Override
	public String getDescription() 
	{	
		return (new StringBuilder())
				.append("<rsb:info title='[rss:attr | ")
				.append(PlatformUtil.getName(this))
				.append("(value[, ifcontains][, ifnotcontains])]'")
				.append(" desc='Returns true (or ifcontains) if the attribute value contains the parameter value, false (or ifnotcontains) otherwise.'>")
				.append("<ns prefix=String         name=http://www.vendor.example/formatters/string />")
				.append("<input name='value' desc='The string to find from the attribute value.' required='true' />")
				.append("<input name='ifcontains'    desc='The optional value returned if the attribute value contains the parameter value.' default='true'  />")
				.append("<input name='ifnotcontains' desc='The optional value returned if the attribute value does not contain the parameter value.' default='false' />")
				.append("<output desc='The string true/false or ifcontains/ifnotcontains as described.'/>")
				.append("</rsb:info>")
				.toString();
	}
		
	@Override
	public String format(String value, String[] parameters) throws ConnectorException 
	{
		String ifContains    = "true"; 
		String ifNotContains = "false"; 
		
		// The search string is required; a second and a third parameter replace the two results,
		// in that order.
		if(parameters.length < 1) throw new ConnectorException(PlatformUtil.getName(this), "You must set at least one parameter.");
		if(parameters.length > 1) ifContains    = parameters[1]; 
		if(parameters.length > 2) ifNotContains = parameters[2];
		
		// Example: value abcde with parameters cd, yes, no returns yes; with only xy it returns
		// false. The match is case-sensitive.
		return value.indexOf(parameters[0]) >= 0 ? ifContains : ifNotContains;
	}

}
