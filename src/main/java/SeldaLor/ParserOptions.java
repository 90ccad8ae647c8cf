/*
 * Exposes a ParserCore through a property-style surface: integer codes for scope, format and level
 * with case-insensitive name conversions, per-element accessors by index, and the load, begin,
 * end, save, reset and close calls. The constructor hands itself to the core and applies default
 * options. The ParserCallback methods at the end forward each call to the current listener, or
 * drop it when none is set. Calls that can raise WrappedException rethrow it as
 * WrappedProtocolException, which no method declares, so it must be unchecked.
 */
package SeldaLor;

import java.io.InputStream;

public class ParserOptions implements ParserCallback {

	/* Scope values */
	public static final int SCOPE_ENTIRE_DOCUMENT = 0;
	/**
	 * Codes 0 to 3 match the cases of getScopeName and setScopeName; a code outside them, read
	 * back from the core, makes getScopeName throw.
	 */
	public static final int SCOPE_INTERCHANGE = 1;
	public static final int SCOPE_TRANSACTION = 2;
	public static final int SCOPE_NONE = 3;
	
	/* Format values */
	public static final int FORMAT_AUTOMATIC = 0;
	/**
	 * Codes 0 to 6, mapped to and from names by getFormatName and setFormatName.
	 */
	public static final int FORMAT_BINARY = 1;
	public static final int FORMAT_BIZ_TALK = 2;
	public static final int FORMAT_SEF = 3;
	public static final int FORMAT_BOTS = 4;
	public static final int FORMAT_ALTOVA = 5;
	public static final int FORMAT_JSON = 6;
	
	/* Part values, as reported by getLevel */
	public static final int PART_NONE = 0;
	/**
	 * Codes 0 to 11 go from interchange, functional group and transaction through their headers to
	 * segment, loop and footers; getLevelName names each one.
	 */
	public static final int PART_INTERCHANGE = 1;
	public static final int PART_FUNCTIONAL_GROUP = 2;
	public static final int PART_TRANSACTION = 3;
	public static final int PART_INTERCHANGE_HEADER = 4;
	public static final int PART_FUNCTIONAL_GROUP_HEADER = 5;
	public static final int PART_TRANSACTION_HEADER = 6;
	public static final int PART_TRANSACTION_SEGMENT = 7;
	public static final int PART_TRANSACTION_LOOP = 8;
	public static final int PART_TRANSACTION_FOOTER = 9;
	public static final int PART_FUNCTIONAL_GROUP_FOOTER = 10;
	public static final int PART_INTERCHANGE_FOOTER = 11;

	/**
	 * Created in the constructor and used by every method; only close checks it for null.
	 */
	private ParserCore parser = null;
	
	/**
	 * May be null or replaced at any time; each callback reads it afresh, so events after
	 * setListener reach the new listener.
	 */
	private ParserListener listener = null;
	
	/**
	 * Chains down to the three-argument constructor with no listener and no owner, so the owner
	 * becomes this instance.
	 */
	public ParserOptions() {
		this(null);
	}
	
	public ParserOptions(ParserListener listener) {
		this(listener, null);
	}
	
	public ParserOptions(ParserListener listener, Object owner) {		
		this.listener = listener;
		try {	
			// The core gets this instance as its first argument and, as owner, the given object or
			// this instance when none is given.
			this.parser = new ParserCore(this, owner != null ? owner : this);
			// Defaults applied while initializing is true: not strict, whole-document scope, empty
			// URI and source id, and automatic format.
			this.parser.initializing = true;
			this.parser.setStrict(false);
			this.parser.setScope(SCOPE_ENTIRE_DOCUMENT);
			this.parser.setUri("");
			this.parser.setFormat(FORMAT_AUTOMATIC);
			this.parser.setSourceId("");
		} catch (WrappedException ex) {
		}
		// Cleared after the try whether or not a default was rejected; a WrappedException there is
		// swallowed and the remaining defaults are skipped.
		parser.initializing = false;		
	}

	/**
	 * Takes effect from the next callback; null silences all callbacks.
	 */
	public void setListener(ParserListener listener) {
		this.listener = listener;	
	}
	
	public int getScope() 
	{
		return parser.getScope();
	}
	
	/**
	 * Example: a core scope of 2 gives TRANSACTION; an unknown code is raised as WrappedException
	 * and leaves as WrappedProtocolException.
	 */
	public String getScopeName() 
	{
		try
		{
			int scope = getScope();
			switch (scope)
			{
				case SCOPE_ENTIRE_DOCUMENT:
					return "ENTIRE_DOCUMENT";
				case SCOPE_INTERCHANGE:
					return "INTERCHANGE";
				case SCOPE_TRANSACTION:
					return "TRANSACTION";
				case SCOPE_NONE:
					return "NONE";
				default:
					throw new WrappedException("The Enum value '" + scope + "' is invalid.");
			}
		}
		catch (WrappedException e)
		{
			throw new WrappedProtocolException(e);
		}
	}
	public void setScope(int scope) 
	{
		try 
		{
			parser.setScope(scope);
		} 
		catch (WrappedException e) 
		{
			throw new WrappedProtocolException(e);
		}
	}
	public void setScopeName(String scope) 
	{
		try 
		{
			// Null is rejected first; matching ignores case, so transaction reaches setScope with
			// code 2, and an unmatched name throws.
			if (scope == null)
			{
				throw new WrappedException("The Enum string value can't be null.");
			}
			if (scope.equalsIgnoreCase("ENTIRE_DOCUMENT"))
			{
				setScope(SCOPE_ENTIRE_DOCUMENT);
			}
			else if (scope.equalsIgnoreCase("INTERCHANGE"))
			{
				setScope(SCOPE_INTERCHANGE);
			}
			else if (scope.equalsIgnoreCase("TRANSACTION"))
			{
				setScope(SCOPE_TRANSACTION);
			}
			else if (scope.equalsIgnoreCase("NONE"))
			{
				setScope(SCOPE_NONE);
			}
			else
			{
				throw new WrappedException("The Enum string value '" + scope + "' is invalid.");
			}
		} 
		catch (WrappedException ex) 
		{
			throw new WrappedProtocolException(ex);
		}
	}
	public String getNamespace() 
	{
		return parser.getNamespace();
	}
	
	public String getPrefix() 
	{
		return parser.getPrefix();
	}
	
	public String getUri() 
	{
		return parser.getUri();
	}
	
	public void setUri(String uri) 
	{
		try 
		{
			parser.setUri(uri);
		} 
		catch (WrappedException ex) 
		{
			throw new WrappedProtocolException(ex);
		}
	}
	public String getLocation() 
	{
		return parser.getLocation();
	}
	
	public void setLocation(String location) 
	{
		try 
		{
			parser.setLocation(location);
		} 
		catch (WrappedException ex) 
		{
			throw new WrappedProtocolException(ex);
		}
	}	
	public long getMaxLength() 
	{
		return parser.getMaxLength();
	}
	
	public int getFormat() 
	{
		return parser.getFormat();
	}
	
	/**
	 * Same scheme as getScopeName over the format codes; for example, 6 gives JSON.
	 */
	public String getFormatName() 
	{
		try
		{
			int format = getFormat();
			switch (format)
			{
				case FORMAT_AUTOMATIC:
					return "AUTOMATIC";
				case FORMAT_BINARY:
					return "BINARY";
				case FORMAT_BIZ_TALK:
					return "BIZ_TALK";
				case FORMAT_SEF:
					return "SEF";
				case FORMAT_BOTS:
					return "BOTS";
				case FORMAT_ALTOVA:
					return "ALTOVA";
				case FORMAT_JSON:
					return "JSON";
				default:
					throw new WrappedException("The Enum value '" + format + "' is invalid.");
			}
		}
		catch (WrappedException e)
		{
			throw new WrappedProtocolException(e);
		}
	}
	public void setFormat(int format) 
	{
		try 
		{
			parser.setFormat(format);
		} 
		catch (WrappedException e) 
		{
			throw new WrappedProtocolException(e);
		}
	}
	public void setFormatName(String format) 
	{
		try 
		{
			if (format == null)
			{
				throw new WrappedException("The Enum string value can't be null.");
			}
			// Example: bots calls setFormat with 4; null or an unmatched name ends in
			// WrappedProtocolException.
			if (format.equalsIgnoreCase("AUTOMATIC"))
			{
				setFormat(FORMAT_AUTOMATIC);
			}
			else if (format.equalsIgnoreCase("BINARY"))
			{
				setFormat(FORMAT_BINARY);
			}
			else if (format.equalsIgnoreCase("BIZ_TALK"))
			{
				setFormat(FORMAT_BIZ_TALK);
			}
			else if (format.equalsIgnoreCase("SEF"))
			{
				setFormat(FORMAT_SEF);
			}
			else if (format.equalsIgnoreCase("BOTS"))
			{
				setFormat(FORMAT_BOTS);
			}
			else if (format.equalsIgnoreCase("ALTOVA"))
			{
				setFormat(FORMAT_ALTOVA);
			}
			else if (format.equalsIgnoreCase("JSON"))
			{
				setFormat(FORMAT_JSON);
			}
			else
			{
				throw new WrappedException("The Enum string value '" + format + "' is invalid.");
			}
		} 
		catch (WrappedException ex) 
		{
			throw new WrappedProtocolException(ex);
		}
	}
	
	public int getSegmentCount() 
	{
		return parser.getSegmentCount();
	}
	
	/**
	 * The element accessors index the core's element list and cast each entry to
	 * ElementDescriptor, so index must be below getElementCount.
	 */
	public int getElementCount() 
	{
		return parser.getElements().size();
	}
	
	public int getElementLength(int index) 
	{
		return ((ElementDescriptor)parser.getElements().elementAt(index)).getLength();
	}
	
	public int getElementOccurs(int index) 
	{
		return ((ElementDescriptor)parser.getElements().elementAt(index)).getOccurs();
	}
	
	/**
	 * Length and minimum length are the only element fields this class can set; the core's
	 * rejection of a value comes back as WrappedProtocolException.
	 */
	public void setElementLength(int index, int length) 
	{
		try 
		{
			((ElementDescriptor)parser.getElements().elementAt(index)).setLength(length);
		} 
		catch (WrappedException ex) 
		{
			throw new WrappedProtocolException(ex);
		}
	}
	
	public String getElementName(int index) 
	{
		return ((ElementDescriptor)parser.getElements().elementAt(index)).getName();
	}
	
	public String getElementType(int index) 
	{
		return ((ElementDescriptor)parser.getElements().elementAt(index)).getType();
	}
	
	public String getElementDescription(int index) 
	{
		return ((ElementDescriptor)parser.getElements().elementAt(index)).getDescription();
	}
	
	public String getElementCode(int index) 
	{
		return ((ElementDescriptor)parser.getElements().elementAt(index)).getCode();
	}
	
	public String getElementLabel(int index) 
	{
		return ((ElementDescriptor)parser.getElements().elementAt(index)).getLabel();
	}
	
	public String getElementPath(int index) 
	{
		return ((ElementDescriptor)parser.getElements().elementAt(index)).getPath();
	}
	
	public String getElementTypeName(int index) 
	{
		return ((ElementDescriptor)parser.getElements().elementAt(index)).getTypeName();
	}
	
	public int getElementMinLength(int index) 
	{
		return ((ElementDescriptor)parser.getElements().elementAt(index)).getMinLength();
	}
	
	public int getElementRequired(int index) 
	{
		return ((ElementDescriptor)parser.getElements().elementAt(index)).getRequired();
	}
	
	public void setElementMinLength(int index, int minLength) 
	{
		try 
		{
			((ElementDescriptor)parser.getElements().elementAt(index)).setMinLength(minLength);
		} 
		catch (WrappedException ex) 
		{
			throw new WrappedProtocolException(ex);
		}
	}
	
	public String getElementDefault(int index) 
	{
		return ((ElementDescriptor)parser.getElements().elementAt(index)).getDefault();
	}
	
	public String getElementFormat(int index) 
	{
		return ((ElementDescriptor)parser.getElements().elementAt(index)).getFormat();
	}
	
	public String getElementValue(int index) 
	{
		return ((ElementDescriptor)parser.getElements().elementAt(index)).getValue();
	}
	
	public String getSourceId() 
	{
		return parser.getSourceId();
	}
	
	public void setSourceId(String sourceId) 
	{
		try 
		{
			parser.setSourceId(sourceId);
		} 
		catch (WrappedException ex) 
		{
			throw new WrappedProtocolException(ex);
		}
	}
	
	public String getTargetId() 
	{
		return parser.getTargetId();
	}
	
	public int getFlags() 
	{
		return parser.getFlags();
	}
	
	public int getLevel() 
	{
		return parser.getLevel();
	}
	
	/**
	 * Names the code returned by getLevel; for example, 7 gives TRANSACTION_SEGMENT, and an
	 * unknown code throws.
	 */
	public String getLevelName() 
	{
		try
		{
			int level = getLevel();
			switch (level)
			{
				case PART_NONE:
					return "NONE";
				case PART_INTERCHANGE:
					return "INTERCHANGE";
				case PART_FUNCTIONAL_GROUP:
					return "FUNCTIONAL_GROUP";
				case PART_TRANSACTION:
					return "TRANSACTION";
				case PART_INTERCHANGE_HEADER:
					return "INTERCHANGE_HEADER";
				case PART_FUNCTIONAL_GROUP_HEADER:
					return "FUNCTIONAL_GROUP_HEADER";
				case PART_TRANSACTION_HEADER:
					return "TRANSACTION_HEADER";
				case PART_TRANSACTION_SEGMENT:
					return "TRANSACTION_SEGMENT";
				case PART_TRANSACTION_LOOP:
					return "TRANSACTION_LOOP";
				case PART_TRANSACTION_FOOTER:
					return "TRANSACTION_FOOTER";
				case PART_FUNCTIONAL_GROUP_FOOTER:
					return "FUNCTIONAL_GROUP_FOOTER";
				case PART_INTERCHANGE_FOOTER:
					return "INTERCHANGE_FOOTER";
				default:
					throw new WrappedException("The Enum value '" + level + "' is invalid.");
			}
		}
		catch (WrappedException e)
		{
			throw new WrappedProtocolException(e);
		}
	}
	
	public String getStatus() 
	{
		return parser.getStatus();
	}
	
	public String getMessage() 
	{
		return parser.getMessage();
	}
	
	public void setProperty(String propertyName, String propertyValue) 
	{
		try 
		{
			// Name and value go to the core unchanged; getProperty reads them back with the same
			// exception conversion.
			parser.setProperty(propertyName, propertyValue);
		} 
		catch (WrappedException ex) 
		{
			throw new WrappedProtocolException(ex);
		}
	}
	public String getProperty(String propertyName) 
	{
		try 
		{
			return parser.getProperty(propertyName);
		} 
		catch (WrappedException ex) 
		{
			throw new WrappedProtocolException(ex);
		}
	}	
	public String getBody() 
	{
		try 
		{
			return parser.getBody();
		} 
		catch (WrappedException ex) 
		{
			throw new WrappedProtocolException(ex);
		}
	}
	
	public String getHeader() 
	{
		try 
		{
			return parser.getHeader();
		} 
		catch (WrappedException ex) 
		{
			throw new WrappedProtocolException(ex);
		}
	}
	
	public void reset() 
	{
		try 
		{
			parser.reset();
		} 
		catch (WrappedException ex) 
		{
			throw new WrappedProtocolException(ex);
		}
	}
	
	public String getText() 
	{
		try 
		{
			return parser.getText();
		} 
		catch (WrappedException ex) 
		{
			throw new WrappedProtocolException(ex);
		}
	}
	
	public boolean isAllowed(String segment) 
	{
		try 
		{
			return parser.isAllowed(segment);
		} 
		catch (WrappedException ex) 
		{
			throw new WrappedProtocolException(ex);
		}
	}
	
	public void setDelimiter(String delimiter) 
	{
		try 
		{
			parser.setDelimiter(delimiter);
		} 
		catch (WrappedException ex) 
		{
			throw new WrappedProtocolException(ex);
		}
	}
	
	public void load(InputStream xsd) 
	{
		try 
		{
			parser.load(xsd);
		} 
		catch (WrappedException ex) 
		{
			throw new WrappedProtocolException(ex);
		}
	}
	
	public void begin() 
	{
		try 
		{
			parser.begin();
		} 
		catch (WrappedException ex) 
		{
			throw new WrappedProtocolException(ex);
		}
	}
	
	public void end() 
	{
		try 
		{
			parser.end();
		} 
		catch (WrappedException ex) 
		{
			throw new WrappedProtocolException(ex);
		}
	}
	
	public void save(InputStream xsd) 
	{
		try 
		{
			parser.save(xsd);
		} 
		catch (WrappedException ex) 
		{
			throw new WrappedProtocolException(ex);
		}
	}
	
	public boolean isEnabled(String name) 
	{
		try 
		{
			return parser.isEnabled(name);
		} 
		catch (WrappedException ex) 
		{
			throw new WrappedProtocolException(ex);
		}
	}
	
	public void close() 
	{
		try 
		{
			// Unlike the other methods, close tolerates a null core and then does nothing.
			if (parser != null)
			{
				parser.close();
			}
		} 
		catch (WrappedException ex) 
		{
			throw new WrappedProtocolException(ex);
		}
	}

	@Override
	public void startRecord(String name, String path, int index, String text) {
		// Each callback passes its arguments unchanged to the listener, or does nothing when none
		// is set, so parsing can run without one.
		if (listener != null) listener.startRecord(name, path, index, text);
	}

	@Override
	public void addValue(String name, String path, String value) {
		if (listener != null) listener.addValue(name, path, value);
	}

	@Override
	public void endRecord() {
		if (listener != null) listener.endRecord();
	}

	@Override
	public void startSection(String name, String path, int index, String text) {
		if (listener != null) listener.startSection(name, path, index, text);
	}

	@Override
	public void setCode(int code, String text) {
		if (listener != null) listener.setCode(code, text);		
	}

	@Override
	public void setPair(String name, String value) {
		if (listener != null) listener.setPair(name, value);	
	}

	@Override
	public void addField(String name, String path, String value, String text) {
		if (listener != null) listener.addField(name, path, value, text);	
	}

	@Override
	public void startGroup(String name, String path, String text) {
		if (listener != null) listener.startGroup(name, path, text);		
	}

	@Override
	public void endGroup(String name, String path, String text) {
		if (listener != null) listener.endGroup(name, path, text);		
	}

	@Override
	public void setMessage(String message) {
		if (listener != null) listener.setMessage(message);
	}

	@Override
	public void addDetail(String name, String path, String value, String text) {
		if (listener != null) listener.addDetail(name, path, value, text);		
	}

	@Override
	public void addSegment(int index, String name, int level, String path, String code, String value, String text, int flags) {
		if (listener != null) listener.addSegment(index, name, level, path, code, value, text, flags);		
	}
}
