package SeldaLor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Helper class to parse and format OData messages and literals. Typical usage:
 * <ol>
 * <li><b>Parse incoming texts:</b>
 * <ul>
 * <li>To get a better type mapping, use the normalizeEdmType() function first
 * <li><b>parseLiteral()</b> to parse basic literals into their string values
 * <li><b>formatDateTimeValue()</b> to format a date/time value
 * </ul>
 * <li><b>Format outgoing texts:</b>
 * <ul>
 * <li><b>formatAtomEntry()</b> to create an entry in an Atom feed
 * <li><b>formatJsonEntry()</b> to create an entry in a JSON list of objects
 * <li><b>formatAtomProperty()</b> to format a single property value inside an
 * entry
 * <li><b>formatJsonValue()</b> to format a single property value inside a JSON
 * object
 * <li><b>formatLiteral()</b> to format a basic value literal
 * </ul>
 * </ol>
 */
public class ODataFormatter {

	/**
	 * Maps a known EDM type name onto its canonical spelling. Unknown types are
	 * returned unchanged.
	 * 
	 * @param edmType The type that should be checked
	 * @return The normalized type
	 */
	public static String normalizeEdmType(String edmType) {
		// Every branch assigns the same text it compared, so this currently returns its input
		// unchanged. A null type throws a NullPointerException.
		if (edmType.equals("Edm.Binary"))
			edmType = "Edm.Binary";
		else if (edmType.equals("Edm.Boolean"))
			edmType = "Edm.Boolean";
		else if (edmType.equals("Edm.Byte"))
			edmType = "Edm.Byte";
		else if (edmType.equals("Edm.Date"))
			edmType = "Edm.Date";
		else if (edmType.equals("Edm.DateTime"))
			edmType = "Edm.DateTime";
		else if (edmType.equals("Edm.DateTimeOffset"))
			edmType = "Edm.DateTimeOffset";
		else if (edmType.equals("Edm.Decimal"))
			edmType = "Edm.Decimal";
		else if (edmType.equals("Edm.Double"))
			edmType = "Edm.Double";
		else if (edmType.equals("Edm.Int16"))
			edmType = "Edm.Int16";
		else if (edmType.equals("Edm.Int32"))
			edmType = "Edm.Int32";
		else if (edmType.equals("Edm.Int64"))
			edmType = "Edm.Int64";
		else if (edmType.equals("Edm.SByte"))
			edmType = "Edm.SByte";
		else if (edmType.equals("Edm.Single"))
			edmType = "Edm.Single";
		else if (edmType.equals("Edm.String"))
			edmType = "Edm.String";
		else if (edmType.equals("Edm.Time"))
			edmType = "Edm.Time";
		else if (edmType.equals("Edm.TimeOfDay"))
			edmType = "Edm.TimeOfDay";

		return edmType;
	}

	/**
	 * Takes a date string and converts it into the expected format.
	 * 
	 * @param dateStringValue        The value to be formatted
	 * @param edmType                The OData Edm data type of the resulting value
	 * @param caFormatDate           The format used for date values
	 * @param caFormatDateTime       The format used for date/time values
	 * @param caFormatDateTimeOffset The format used for date/time values with an
	 *                               offset
	 * @param caFormatLongDate       The long date format (used for DateTime only)
	 * @return The formatted date value
	 * @throws InfoException If a problem occurs
	 */
	public static String formatDateTimeValue(String dateStringValue, String edmType, String caFormatDate,
			String caFormatDateTime, String caFormatDateTimeOffset, String caFormatLongDate) throws InfoException {
		Calendar calendar = null;
		String dateFormatted = null;

		// DateTime with a long-date format takes a separate path that ignores the "ODATA" setting.
		// Without it, the value is converted to UTC before formatting.
		if (edmType.equals("Edm.DateTime")) {
			if (PlatformUtil.isEmpty(caFormatLongDate)) {
				calendar = Calendar.create().parse(dateStringValue);
				// Setting the format to "ODATA" (in any case) selects the /Date(millis)/ form
				// instead of a pattern.
				if (!PlatformUtil.equalsIgnoreCase("ODATA", caFormatDateTime))
					dateFormatted = calendar.toUtc().format(caFormatDateTime);
				else
					dateFormatted = toJsonDateLiteral(calendar);
			} else {
				calendar = Calendar.create().parse(dateStringValue);
				dateFormatted = calendar.formatLongDate(caFormatDateTime, false, true, Locale.US, caFormatLongDate);
			}
		} else if (edmType.equals("Edm.DateTimeOffset")) {
			calendar = Calendar.create().parse(dateStringValue);
			if (!PlatformUtil.equalsIgnoreCase("ODATA", caFormatDateTimeOffset))
				dateFormatted = calendar.format(caFormatDateTimeOffset);
			else
				dateFormatted = toJsonDateLiteral(calendar);
		} else if (edmType.equals("Edm.Date")) {
			calendar = Calendar.create().parse(dateStringValue);
			if (!PlatformUtil.equalsIgnoreCase("ODATA", caFormatDate))
				dateFormatted = calendar.format(caFormatDate);
			else
				dateFormatted = toJsonDateLiteral(calendar);
		} else {
			// Every other type, such as Time and TimeOfDay, is reduced to its time of day.
			dateFormatted = Calendar.create().parse(dateStringValue).format("HH:mm:ss");
		}

		return dateFormatted;
	}

	/**
	 * Converts the calendar value to the "/Date(...)/" representation used for
	 * DateTime fields.
	 */
	public static String toJsonDateLiteral(Calendar calendar) {
		StringBuilder sb = new StringBuilder(30);

		// For example, 1500 milliseconds gives "/Date(1500)/".
		sb.append("/Date(").append(calendar.getMillis()).append(")/");

		return (sb.toString());
	}

	/**
	 * Formats an ATOM entry according to a list of properties. Do not change the
	 * properties of the properties list.
	 */
	public static String formatAtomEntry(String entryId, String extraMarkup, String indent, String xmlns,
			String entityName, Hashtable<String, ODataProperty> properties, double odataVersion, String caFormatDate,
			String caFormatDateTime, String caFormatDateTimeOffset, String caFormatLongDate, String formatMethod)
			throws InfoException {
		return (formatAtomEntry(entryId, extraMarkup, indent, xmlns, entityName, properties, odataVersion, caFormatDate,
				caFormatDateTime, caFormatDateTimeOffset, caFormatLongDate, formatMethod, false));
	}

	/**
	 * Formats an ATOM entry according to a list of properties. Do not change the
	 * properties of the properties list. Key properties are skipped for updates.
	 */
	public static String formatAtomEntry(String entryId, String extraMarkup, String indent, String xmlns,
			String entityName, Hashtable<String, ODataProperty> properties, double odataVersion, String caFormatDate,
			String caFormatDateTime, String caFormatDateTimeOffset, String caFormatLongDate, String formatMethod,
			boolean sortProperties) throws InfoException {
		StringBuilder sbProperties = new StringBuilder();
		if (sortProperties) {
			// Add the properties first
			for (String propertyName : PlatformUtil.getSortedKeys(properties)) {
				ODataProperty field = properties.get(propertyName);
				// For an "update", key properties are left out of the body; any other method, or
				// an empty one, writes every property.
				if (PlatformUtil.isEmpty(formatMethod) || !formatMethod.equals("update")
						|| !field.key)
					sbProperties.append(formatAtomPropertyTree(field, "      ", caFormatDate, caFormatDateTime,
							caFormatDateTimeOffset, odataVersion, caFormatLongDate));
			}
		} else {
			// Add the properties first
			for (Enumeration<String> enumeration = properties.keys(); enumeration.hasMoreElements();) {
				ODataProperty field = properties.get(enumeration.nextElement());
				if (PlatformUtil.isEmpty(formatMethod) || !formatMethod.equals("update")
						|| !field.key)
					sbProperties.append(formatAtomPropertyTree(field, "      ", caFormatDate, caFormatDateTime,
							caFormatDateTimeOffset, odataVersion, caFormatLongDate));
			}
		}

		String oDataNS = "http://docs.oasis-open.org/odata/ns";
		// OData versions below 4.0 use the older dataservices namespace. Version 4.0 and up add
		// "/data" to the d: prefix namespace.
		if (odataVersion < 4.0)
			oDataNS = "http://schemas.microsoft.com/ado/2007/08/dataservices";

		return (indent + "<entry xmlns:d=\"" + oDataNS + (odataVersion >= 4.0 ? "/data" : "") + "\" "
				+ "xmlns:m=\"" + oDataNS + "/metadata\" " + " xmlns=\"http://www.w3.org/2005/Atom\">" + "\r\n"
				// add a field for the URI to the entity
				+ (!PlatformUtil.isEmpty(entryId) ? indent + "  <id>" + entryId + "</id>\r\n" : "")
				+ (!PlatformUtil.isEmpty(entityName)
						? indent + "  <category scheme=\"" + oDataNS + "/scheme\" term=\""
								+ PlatformUtil.escapeXml(xmlns + "." + entityName) + "\" />\r\n"
						: "")
				// add extra markup
				+ (!PlatformUtil.isEmpty(extraMarkup) ? (extraMarkup + "\r\n") : "")
				// write out the values
				+ indent + "  <content type=\"application/xml\">" + "\r\n" // open content
				+ indent + "    <m:properties>" + "\r\n" // open entry properties
				+ sbProperties.toString() // write out each property
				+ indent + "    </m:properties>" + "\r\n" + indent + "  </content>" + "\r\n" // close content
				+ indent + "</entry>");
	}

	/**
	 * Formats an ATOM property that includes children. This is typically used for
	 * complex properties.
	 */
	private static String formatAtomPropertyTree(ODataProperty field, String indent, String caFormatDate,
			String caFormatDateTime, String caFormatDateTimeOffset, double odataVersion, String caFormatLongDate)
			throws InfoException {
		StringBuilder fldText = new StringBuilder();

		// First, does this field have sub-fields?
		if (field.children != null && field.children.size() > 0) {
			fldText.append(indent + "<d:" + field.name + " m:type=\""
					+ (odataVersion >= 4.0 ? "#" : "") + field.type + "\">" + "\r\n");

			// Add the children...
			int fldCount = 0;
			for (Enumeration<String> enumeration = field.children.keys(); enumeration.hasMoreElements();) {
				String childText = null;
				childText = formatAtomPropertyTree(field.children.get(enumeration.nextElement()),
						indent + "  ", caFormatDate, caFormatDateTime, caFormatDateTimeOffset,
						odataVersion, caFormatLongDate);
				if (!PlatformUtil.isEmpty(childText))
					fldText.append(childText);
				fldCount++;
			}

			fldText.append(indent + "</d:" + field.name + ">" + "\r\n");
		} else if (field.raw || field.type.startsWith("#Collection(")) {
			fldText.append(indent + field.value + "\r\n");
		} else {
			fldText.append(formatAtomProperty(field, indent, caFormatDate,
					caFormatDateTime, caFormatDateTimeOffset, caFormatLongDate));
		}

		return (fldText.toString());
	}

	/**
	 * Formats a JSON entry. Do not change the properties of the properties list.
	 */
	public static String formatJsonEntry(String entryId, String extraMarkup, String indent, String xmlns,
			String entityName, Hashtable<String, ODataProperty> properties, double odataVersion, String caFormatDate,
			String caFormatDateTime, String caFormatDateTimeOffset, boolean omitDataArray, String caFormatLongDate,
			String formatMethod) throws InfoException {
		return (formatJsonEntry(entryId, extraMarkup, indent, xmlns, entityName, properties, odataVersion, caFormatDate,
				caFormatDateTime, caFormatDateTimeOffset, omitDataArray, caFormatLongDate, formatMethod, false));
	}

	/**
	 * Formats a JSON entry. Do not change the properties of the properties list.
	 * Key properties are skipped for updates.
	 */
	public static String formatJsonEntry(String entryId, String extraMarkup, String indent, String xmlns,
			String entityName, Hashtable<String, ODataProperty> properties, double odataVersion, String caFormatDate,
			String caFormatDateTime, String caFormatDateTimeOffset, boolean omitDataArray, String caFormatLongDate,
			String formatMethod, boolean sortProperties) throws InfoException {
		StringBuilder jsonOutput = new StringBuilder();

		// Add the entry type
		String typeNameText = "";
		if (!omitDataArray) {
			if (odataVersion >= 4.0 && !PlatformUtil.isEmpty(entityName))
				typeNameText = (indent + "  \"@odata.type\": "
						+ PlatformUtil.quoteJson(("#" + xmlns + "." + entityName)));
			else if (odataVersion >= 3.0 && !PlatformUtil.isEmpty(entityName))
				typeNameText = (indent + "  \"odata.type\": "
						+ PlatformUtil.quoteJson((xmlns + "." + entityName)));
		}
		jsonOutput.append(typeNameText);

		// Add the actual ID
		if (!PlatformUtil.isEmpty(entryId))
			jsonOutput.append(((jsonOutput.length() > 0 ? "," : "") + "\r\n")
					+ (indent + "  \"@odata.id\": " + PlatformUtil.quoteJson(entryId)));

		// Add the fields in this entry
		if (sortProperties) {
			// Order the new list
			String[] arFieldOrder = new String[properties.size()];
			Enumeration<String> enumeration = properties.keys();
			int intSortIntCount = 0;
			while (enumeration.hasMoreElements()) {
				arFieldOrder[intSortIntCount++] = enumeration.nextElement();
			}

			arFieldOrder = PlatformUtil.sort(arFieldOrder);

			// Process the fields
			for (int keyCount = 0; keyCount < arFieldOrder.length; keyCount++) {
				ODataProperty field = properties.get(arFieldOrder[keyCount]);

				// Render the field
				if (PlatformUtil.isEmpty(formatMethod) || !formatMethod.equals("update")
						|| !field.key) {
					// The separator depends on the buffer length, so the first member written gets
					// no leading comma, whichever line it is.
					jsonOutput.append((jsonOutput.length() > 0 ? "," : "") + "\r\n");
					jsonOutput.append(formatJsonPropertyTree(field, indent + "  ",
							caFormatDate, caFormatDateTime, caFormatDateTimeOffset,
							caFormatLongDate, odataVersion));
				}
			}
		} else {
			// Add the properties first
			Enumeration<String> enumeration = properties.keys();
			while (enumeration.hasMoreElements()) {
				ODataProperty field = properties.get(enumeration.nextElement());

				// Render the field
				if (PlatformUtil.isEmpty(formatMethod) || !formatMethod.equals("update")
						|| !field.key) {
					jsonOutput.append((jsonOutput.length() > 0 ? "," : "") + "\r\n");
					jsonOutput.append(formatJsonPropertyTree(field, indent + "  ",
							caFormatDate, caFormatDateTime, caFormatDateTimeOffset,
							caFormatLongDate, odataVersion));
				}
			}
		}

		// Also, add required text buffer
		return ("{\r\n" + jsonOutput.toString()
				+ (PlatformUtil.isEmpty(extraMarkup) || jsonOutput.length() <= 0 ? "" : ",\r\n")
				+ (PlatformUtil.isEmpty(extraMarkup) ? "" : extraMarkup) + "\r\n" + indent + "}");
	}

	/**
	 * Formats a JSON field, including any sub-fields.
	 */
	private static String formatJsonPropertyTree(ODataProperty field, String indent, String caFormatDate,
			String caFormatDateTime, String caFormatDateTimeOffset, String caFormatLongDate, double odataVersion)
			throws InfoException {
		StringBuilder fldText = new StringBuilder();

		// Render the value
		if (field.children != null && field.children.size() > 0) {
			fldText.append(indent + PlatformUtil.quoteJson(field.name) + ": {" + "\r\n");
			// Add the children...
			int fldCount = 0;
			// The counter advances even when a child renders empty, so a later child still gets a
			// leading comma; an empty first child means the second one starts with ",\r\n".
			for (Enumeration<String> enumeration = field.children.keys(); enumeration.hasMoreElements();) {
				String childText = null;
				childText = formatJsonPropertyTree(field.children.get(enumeration.nextElement()),
						indent + "  ", caFormatDate, caFormatDateTime, caFormatDateTimeOffset,
						caFormatLongDate, odataVersion);
				if (!PlatformUtil.isEmpty(childText))
					fldText.append(((fldCount > 0 ? ",\r\n" : "") + childText));
				fldCount++;
			}
			fldText.append("\r\n" + indent + "}");
		} else if (field.raw || field.type.startsWith("#Collection(")) { // Render raw field value
			fldText.append(indent + PlatformUtil.quoteJson(field.name) + ": ");
			fldText.append(field.value);
		} else {
			fldText.append(formatJsonValue(field, indent, caFormatDate, caFormatDateTime,
					caFormatDateTimeOffset, true, caFormatLongDate, odataVersion));
		}

		return fldText.toString();
	}

	/**
	 * Formats a property for inclusion in a JSON collection or entity. Use the
	 * formatJsonPropertyTree method instead of this method if the property
	 * includes sub-properties.
	 */
	public static String formatJsonValue(ODataProperty field, String indent, double odataVersion)
			throws InfoException {
		return (formatJsonValue(field, indent, "yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss",
				"yyyy-MM-dd'T'HH:mm:ss.fffzzz", true, null, odataVersion));
	}

	/**
	 * Formats a property for inclusion in a JSON collection.
	 */
	public static String formatJsonValue(ODataProperty field, String indent, String caFormatDate,
			String caFormatDateTime, String caFormatDateTimeOffset, boolean showFieldName,
			String caFormatLongDate, double odataVersion) throws InfoException {
		StringBuilder columnText = new StringBuilder();

		// Render the value
		if (field.value == null || field.value.equals("")) {
			if (!PlatformUtil.isEmpty(field.alias))
				columnText.append(indent + "" + PlatformUtil.quoteJson(field.alias) + ": "
						+ (field.value == null ? "null" : "\"\""));
			else
				columnText.append(indent + "" + PlatformUtil.quoteJson(field.name) + ": "
						+ (field.value == null ? "null" : "\"\""));
		} else if (field.type.startsWith("Collection(") || field.type.startsWith("#Collection(")) { // Collection type
			String typeName = field.type;
			// The element type is the text between the first '(' and the first ')';
			// "Collection(Edm.Int32)" gives "Edm.Int32". A type with no ')' throws from substring.
			typeName = typeName.substring(typeName.indexOf('(') + 1, typeName.indexOf(')'));

			// Create a temporary field to render
			ODataProperty tmpField = new ODataProperty();
			tmpField.type = typeName;

			// Iterate through the values
			String[] values = PlatformUtil.split(field.value, true, ',');
			StringBuilder sbValues = new StringBuilder();
			for (String tmpValue : values) {
				tmpField.value = tmpValue;
				sbValues.append((sbValues.length() > 0 ? "," : "")
						+ formatJsonValue(tmpField, indent, caFormatDate, caFormatDateTime,
								caFormatDateTimeOffset, false, caFormatLongDate, odataVersion));
			}

			columnText.append((showFieldName ? indent + "" + PlatformUtil.quoteJson(field.name) + ": " : ""));
			// An empty element list renders as null rather than as an empty array.
			columnText.append(
					sbValues.length() == 0 ? "null" : ("[" + sbValues.toString() + "]"));
		} else if ((PlatformUtil.isEmpty(field.value) || field.type.startsWith("Edm."))
				&& !field.type.equals("Edm.String") && !field.type.equals("Edm.Binary")
				&& !field.type.equals("Edm.Duration") && !field.type.equals("")
				&& !field.type.equals("Edm.Decimal") && !field.type.equals("Edm.Double")
				&& !field.type.equals("Edm.Single") && !field.type.equals("Edm.Guid")
				&& !field.type.equals("Edm.Int16") && !field.type.equals("Edm.Int32")
				&& !field.type.equals("Edm.Int64") && !field.type.equals("Edm.SByte")
				&& !field.type.equals("Edm.Byte")) { // Boolean and date types
			if (field.type.equals("Edm.Boolean")) {
				// Convert to a boolean
				columnText.append((showFieldName ? indent + "" + PlatformUtil.quoteJson(field.name) + ": " : "")
						+ PlatformUtil.toJsonLiteral(
								Boolean.valueOf(PlatformUtil.parseBoolean(field.value, false)).toString().toLowerCase(),
								false)
						+ "");
			} else if (field.type.equals("Edm.Date") || field.type.equals("Edm.DateTime")
					|| field.type.equals("Edm.DateTimeOffset") || field.type.equals("Edm.Time")
					|| field.type.equals("Edm.TimeOfDay")) { // Date types
				columnText
						.append((showFieldName ? indent + PlatformUtil.quoteJson(field.name) + ": " : "")
								+ PlatformUtil.quoteJson(formatDateTimeValue(field.value, field.type, caFormatDate,
										caFormatDateTime, caFormatDateTimeOffset, caFormatLongDate)) + "");
			} else {
				throw ODataErrors.create("ADO Core",
						"The type {0} is not a recognized type. Available types are listed on http://docs.oasis-open.org/odata/odata/v4.0/errata02/os/complete/part3-csdl/odata-v4.0-errata02-os-part3-csdl-complete.html#_Toc406397943",
						new Object[] { field.type });
			}
		} else { // All other types
			// Precedence matters: && binds tighter than ||, so this is true for non-numeric types
			// on OData 4, for NaN, INF and -INF on any version, and for everything except Int16
			// and Int32 on OData 3 or below. For example, an Edm.Double of 1.5 on OData 3 yields
			// true, while on OData 4 it yields false.
			boolean renderWithoutString = odataVersion >= 4.0 && !field.type.equals("Edm.Byte")
					&& !field.type.equals("Edm.SByte") && !field.type.equals("Edm.Int16")
					&& !field.type.equals("Edm.Int32") && !field.type.equals("Edm.Int64")
					&& !field.type.equals("Edm.Single") && !field.type.equals("Edm.Double")
					&& !field.type.equals("Edm.Decimal") || field.value.equals("NaN")
					|| field.value.equals("INF") || field.value.equals("-INF")
					|| odataVersion <= 3.0 && !field.type.equals("Edm.Int16") && !field.type.equals("Edm.Int32");
			// Only reached when the value is non-empty, because null and "" are handled by the
			// first branch, so in practice this never replaces the value.
			if (!renderWithoutString && PlatformUtil.isEmpty(field.value))
				field.value = "null";
			columnText
					.append((showFieldName ? indent + "" + PlatformUtil.quoteJson(field.name) + ": " : "")
							+ (PlatformUtil.toJsonLiteral(field.value, renderWithoutString)) + "");
		}

		return columnText.toString();
	}

	/**
	 * Formats a property for inclusion in an ATOM entry.
	 */
	public static String formatAtomProperty(ODataProperty field, String indent)
			throws InfoException {
		return (formatAtomProperty(field, indent, "yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss",
				"yyyy-MM-dd'T'HH:mm:ss.fffzzz", null));
	}

	/**
	 * Formats a property for inclusion in an ATOM entry.
	 */
	public static String formatAtomProperty(ODataProperty field, String indent, String caFormatDate,
			String caFormatDateTime, String caFormatDateTimeOffset, String caFormatLongDate) throws InfoException {
		String columnText = "";

		// Render the value
		if (field.value == null) {
			columnText = indent + "<d:" + field.name + " m:null=\"true\"/>" + "\r\n";
		} else if (field.type.startsWith("Collection(") || field.type.startsWith("#Collection(")) { // Collection type
			String typeName = field.type;
			// The element type is taken from inside the parentheses in the same way as the JSON
			// path. Each element becomes its own <d:name> element, joined by commas.
			typeName = typeName.substring(typeName.indexOf('(') + 1, typeName.indexOf(')'));

			// Create a temporary field to render
			ODataProperty tmpField = new ODataProperty();
			tmpField.type = typeName;
			tmpField.name = field.name;

			// Iterate through the values
			String[] values = PlatformUtil.split(field.value, true, ',');
			StringBuilder sbValues = new StringBuilder();
			for (String tmpValue : values) {
				tmpField.value = tmpValue;
				sbValues.append((sbValues.length() > 0 ? "," : "")
						+ formatAtomProperty(tmpField, indent, caFormatDate, caFormatDateTime,
								caFormatDateTimeOffset, caFormatLongDate));
			}
			columnText = sbValues.toString();
		} else if (!PlatformUtil.isEmpty(field.value) && !field.type.startsWith("Edm.")
				|| field.type.equals("Edm.String") || field.type.equals("")
				|| field.type.equals("Edm.Binary") || field.type.equals("Edm.Duration")
				|| field.type.equals("") || field.type.equals("Edm.Decimal")
				|| field.type.equals("Edm.Double") || field.type.equals("Edm.Single")
				|| field.type.equals("Edm.Guid") || field.type.equals("Edm.Int16")
				|| field.type.equals("Edm.Int32") || field.type.equals("Edm.Int64")
				|| field.type.equals("Edm.SByte") || field.type.equals("Edm.Byte")) { // All other "basic" types
			columnText = indent + "<d:" + field.name + " "
					+ ("m:type=\"" + (field.type.startsWith("Edm") ? "" : "#") + field.type + "\"")
					+ ">" + PlatformUtil.escapeXml(field.value) + "</d:" + field.name + ">" + "\r\n";
		} else if (field.type.equals("Edm.Boolean")) {
			// Convert to a boolean
			columnText = indent + "<d:" + field.name + " m:type=\"Edm.Boolean\">"
					+ PlatformUtil.escapeXml(
							Boolean.valueOf(PlatformUtil.parseBoolean(field.value, false)).toString().toLowerCase())
					+ "</d:" + field.name + ">" + "\r\n";
		} else if (field.type.equals("Edm.Date") || field.type.equals("Edm.DateTime")
				|| field.type.equals("Edm.DateTimeOffset") || field.type.equals("Edm.Time")
				|| field.type.equals("Edm.TimeOfDay")) { // Date types
			columnText = indent + "<d:" + field.name + " m:type=\"" + field.type
					+ "\">" + PlatformUtil.escapeXml(formatDateTimeValue(field.value, field.type, caFormatDate,
							caFormatDateTime, caFormatDateTimeOffset, caFormatLongDate))
					+ "</d:" + field.name + ">" + "\r\n";
		} else {
			throw ODataErrors.create("ADO Core",
					"The type {0} is not a recognized type. Available types are listed on http://docs.oasis-open.org/odata/odata/v4.0/errata02/os/complete/part3-csdl/odata-v4.0-errata02-os-part3-csdl-complete.html#_Toc406397943",
					new Object[] { field.type });
		}

		return columnText;
	}

	/**
	 * Parses basic non collection literals in OData 2/3 format or OData 4 format
	 * and returns the basic value without "quoting" marks.
	 */
	public static String parseLiteral(String edmType, String fieldValue, double odataVersion, String typePrefix)
			throws InfoException {
		String dataType = edmType.toLowerCase();
		// A namespace-qualified type such as "x.Edm.String" is cut down to the "edm." part. Since
		// the check is > 0, a type that already starts with "edm." is left alone.
		if (dataType.indexOf("edm.") > 0)
			dataType = dataType.substring(dataType.indexOf("edm."));

		// Null is turned into the text "null" before decoding, so the caller gets back "null"
		// rather than a null reference.
		if (fieldValue == null) // Edge case for all data types
			fieldValue = "null";
		if (!PlatformUtil.isEmpty(typePrefix)
				&& fieldValue.startsWith(typePrefix + "'")) {
			// Strip the custom type prefix and quotes
			fieldValue = fieldValue.substring(fieldValue.indexOf(typePrefix) + typePrefix.length() + 1,
					fieldValue.length() - 1);
		} else if (odataVersion >= 4.0) {
			// Parse OData 4 types
			if (dataType.equals("edm.binary") && fieldValue.indexOf("binary'") == 0
					|| dataType.equals("edm.duration") && fieldValue.indexOf("duration'") == 0
					|| dataType.equals("edm.string") && fieldValue.indexOf("'") == 0) {
				fieldValue = fieldValue.substring(fieldValue.indexOf("'") + 1, fieldValue.length()
						- 1);
				if (dataType.equals("edm.string"))
					return PlatformUtil.decode(fieldValue).replace("''", "'");
			}
		} else {
			// Parse OData 2/3 types
			if (dataType.equals("edm.datetime") && fieldValue.indexOf("datetime'") == 0)
				fieldValue = fieldValue.substring(fieldValue.indexOf("datetime'") + 9, fieldValue.length()
						- 1);
			else if (dataType.equals("edm.datetimeoffset") && fieldValue.indexOf("datetimeoffset'") == 0)
				fieldValue = fieldValue.substring(fieldValue.indexOf("datetimeoffset'") + 15, fieldValue.length()
						- 1);
			else if (dataType.equals("edm.time") && fieldValue.indexOf("time'") == 0)
				fieldValue = fieldValue.substring(fieldValue.indexOf("time'") + 5, fieldValue.length()
						- 1);
			else if (dataType.equals("edm.guid") && fieldValue.indexOf("guid'") == 0)
				fieldValue = fieldValue.substring(fieldValue.indexOf("guid'") + 5, fieldValue.length() - 1);
			else if (dataType.equals("edm.binary") && fieldValue.indexOf("binary'") == 0)
				fieldValue = fieldValue.substring(fieldValue.indexOf("binary'") + 7, fieldValue.length() - 1);
			else if (dataType.equals("edm.geography") && fieldValue.indexOf("geography'") == 0)
				fieldValue = fieldValue.substring(fieldValue.indexOf("geography'") + 10, fieldValue.length()
						- 1);
			else if (dataType.equals("edm.string") && fieldValue.indexOf("'") == 0)
				return PlatformUtil.decode(fieldValue.substring(fieldValue.indexOf("'") + 1, fieldValue.length() - 1)).replace("''", "'");
			else // Strip numeric type suffixes
			if (dataType.equals("edm.int64") && (fieldValue.endsWith("l") || fieldValue.endsWith("L"))
					|| dataType.equals("edm.decimal") && fieldValue.endsWith("m")
					|| dataType.equals("edm.double") && fieldValue.endsWith("d")
					|| dataType.equals("edm.single") && fieldValue.endsWith("f")
					|| dataType.equals("edm.float") && fieldValue.endsWith("f"))
				fieldValue = fieldValue.substring(0, fieldValue.length() - 1);
		}

		// Return the value
		return PlatformUtil.decode(fieldValue);
	}

	/**
	 * Formats a literal only for a basic value. This can be used directly on
	 * command line parameters and database values.
	 */
	public static String formatLiteral(String edmType, String fieldValue, double odataVersion, String typePrefix,
			boolean unspecifedOffset) throws InfoException {
		return (formatLiteral(edmType, fieldValue, odataVersion, typePrefix, unspecifedOffset, "yyyy-MM-dd",
				"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.fffzzz", null, true));
	}

	/**
	 * Formats a literal only for a basic value. This can be used directly on
	 * command line parameters and database values.
	 */
	public static String formatLiteral(String edmType, String fieldValue, double odataVersion, String typePrefix,
			boolean unspecifedOffset, String caFormatDate, String caFormatDateTime, String caFormatDateTimeOffset,
			String caFormatLongDate, boolean allowEncoding) throws InfoException {
		return (formatLiteral(edmType, fieldValue, odataVersion, typePrefix, unspecifedOffset, caFormatDate,
				caFormatDateTime, caFormatDateTimeOffset, caFormatLongDate, allowEncoding, false));
	}

	/**
	 * Formats a literal only for a basic value. This can be used directly on
	 * command line parameters and database values.
	 */
	public static String formatLiteral(String edmType, String fieldValue, double odataVersion, String typePrefix,
			boolean unspecifedOffset, String caFormatDate, String caFormatDateTime, String caFormatDateTimeOffset,
			String caFormatLongDate, boolean allowEncoding, boolean forceDateOnly) throws InfoException {
		String dataType = edmType.toLowerCase();
		if (dataType.indexOf("edm.") > 0)
			dataType = dataType.substring(dataType.indexOf("edm."));

		// Check for date only in date types
		if ((dataType.equals("edm.datetime") || dataType.equals("edm.date") || dataType.equals("edm.datetimeoffset"))
				&& !PlatformUtil.isEmpty(fieldValue) && fieldValue.length() <= 10 && fieldValue.indexOf(':') == -1)
			forceDateOnly = true;

		if (fieldValue == null) // Null values
			fieldValue = "null";
		else if (!PlatformUtil.isEmpty(typePrefix))
			fieldValue = typePrefix + "'" + fieldValue + "'"; // Custom type prefix
		else if (odataVersion >= 4.0) {
			// Format OData 4 types
			if (dataType.equals("edm.date")) {
				if (!PlatformUtil.isEmpty(fieldValue))
					fieldValue = Calendar.create().parse(fieldValue,
							forceDateOnly).toUtc().formatWithOffset(caFormatDate, unspecifedOffset);
			} else if (dataType.equals("edm.datetimeoffset")) {
				if (!PlatformUtil.isEmpty(fieldValue))
					fieldValue = new Calendar().parse(fieldValue,
							forceDateOnly).formatWithOffset(caFormatDateTimeOffset, unspecifedOffset);
			} else if (dataType.equals("edm.timeofday")) {
				if (!PlatformUtil.isEmpty(fieldValue))
					fieldValue = Calendar.create().parse(fieldValue).format("HH:mm:ss");
			} else if (dataType.equals("edm.binary"))
				fieldValue = ("binary'" + fieldValue + "'");
			else if (dataType.equals("edm.duration"))
				fieldValue = ("duration'" + fieldValue + "'");
			else if (dataType.endsWith("edm.boolean"))
				if (PlatformUtil.parseBoolean(fieldValue, false))
					fieldValue = "true";
				else
					fieldValue = "false";
			else if (dataType.equals("edm.string"))
				fieldValue = ("'" + (allowEncoding ? PlatformUtil.encode(fieldValue.replace("'",
						"''"))
						: fieldValue.replace("'", "''")) + "'");
		} else {
			// Format OData 2/3 types
			if (dataType.equals("edm.datetime")) {
				if (!PlatformUtil.isEmpty(fieldValue)) {
					if (PlatformUtil.isEmpty(caFormatLongDate))
						fieldValue = ("datetime'"
								+ Calendar.create().parse(fieldValue,
										forceDateOnly).toUtc().formatWithOffset(caFormatDateTime, unspecifedOffset)
								+ "'");
					else
						fieldValue = ("datetime'"
								+ Calendar.create().parse(fieldValue,
										forceDateOnly).formatLongDate(caFormatDateTime, unspecifedOffset, true,
												Locale.US, caFormatLongDate)
								+ "'");
				}
			} else if (dataType.equals("edm.datetimeoffset")) {
				if (!PlatformUtil.isEmpty(fieldValue))
					fieldValue = ("datetimeoffset'"
							+ Calendar.create().parse(fieldValue,
									forceDateOnly).formatWithOffset(caFormatDateTimeOffset, unspecifedOffset)
							+ "'");
			} else if (dataType.equals("edm.time")) {
				if (!PlatformUtil.isEmpty(fieldValue))
					fieldValue = ("time'" + Calendar.create().parse(fieldValue).format("HH:mm:ss") + "'");
			} else if (dataType.equals("edm.guid"))
				fieldValue = ("guid'" + fieldValue + "'");
			else if (dataType.equals("edm.int64"))
				fieldValue = (fieldValue + "L");
			else if (dataType.equals("edm.decimal"))
				fieldValue = (fieldValue + "m");
			else if (dataType.equals("edm.double"))
				fieldValue = (fieldValue + "d");
			else if (dataType.equals("edm.single") || dataType.equals("edm.float"))
				fieldValue = (fieldValue + "f");
			else if (dataType.equals("edm.binary"))
				fieldValue = ("binary'" + (allowEncoding ? PlatformUtil.encode(fieldValue) : fieldValue)
						+ "'");
			else if (dataType.endsWith("edm.boolean"))
				if (PlatformUtil.parseBoolean(fieldValue, false))
					fieldValue = "true";
				else
					fieldValue = "false";
			else if (dataType.startsWith("edm.geography"))
				fieldValue = ("geography'" + (allowEncoding ? PlatformUtil.encode(fieldValue) : fieldValue)
						+ "'");
			else if (dataType.equals("edm.string"))
				fieldValue = ("'" + (allowEncoding ? PlatformUtil.encode(fieldValue.replace("'",
						"''"))
						: fieldValue.replace("'", "''")) + "'");
		}

		return fieldValue;
	}
}
