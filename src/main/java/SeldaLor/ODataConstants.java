/*
 * Holds shared string constants for OData handling: date and time patterns, namespace identifiers,
 * response paths where error messages and codes may appear, metadata keys for columns and tables,
 * and Edm primitive type names. It has no behavior of its own, so each value matters only as an
 * exact string.
 */
package SeldaLor;

public class ODataConstants {
    /**
     * The offset pattern uses fff, which is not a java.text.SimpleDateFormat pattern letter, so it
     * needs a formatter that accepts that token, as the Calendar.format calls in CAST do.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String DATE_TIME_OFFSET_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
    public static final String TIME_FORMAT = "HH:mm:ss";
    /**
     * XML namespace identifiers; namespaces match only as exact strings.
     */
    public static final String ODATA_NAMESPACE = "http://docs.oasis-open.org/odata/ns";
    public static final String DATA_SERVICES_NAMESPACE = "http://schemas.microsoft.com/ado/2007/08/dataservices";
    /**
     * Candidate locations of an error message in a response body: paths under /json cover JSON
     * error objects, and the others follow element nesting such as entry/content/properties.
     * ERROR_CODE_PATHS does the same for error codes.
     */
    public static final String[] ERROR_MESSAGE_PATHS = new String[]{"/json/odata.error/message/value", "/json/odata.error/innererror/value", "/json/odata.error/innererror/message", "/json/error/message", "/json/error/innererror/internalexception/message", "/json/error/innererror/value", "/json/error/innererror/message", "/json/error/message/value", "/error/message", "/error/innererror/message", "/entry/content/properties/error/message", "/entry/content/properties/error/innererror/message", "/feed/error/message", "/feed/error/innererror/message"};
    public static final String[] ERROR_CODE_PATHS = new String[]{"/json/odata.error/code", "/json/error/code", "/json/error/error_code", "/error/code", "/error/innererror/code", "/error/error_code"};
    /**
     * Metadata keys are lowercase. Most carry the other: prefix, but KEY_NOT_FOUND_MESSAGE,
     * MAX_SELECT_LENGTH, REQUIRED and IS_PSEUDO_COLUMN do not, so a search by that prefix misses
     * them.
     */
    public static final String KEY_NOT_FOUND_MESSAGE = "keynotfoundmessage";
    public static final String MAX_SELECT_LENGTH = "maxselectlength";
    public static final String INTERNAL_COLUMN_NAME = "other:internalcolumnname";
    public static final String INTERNAL_DATA_TYPE = "other:internaldatatype";
    public static final String INTERNAL_KEY = "other:internalkey";
    public static final String IS_NAVIGATION = "other:isnavigation";
    public static final String NAVIGATION_ENTITY_SET = "other:navigationentityset";
    public static final String NAVIGATION_REF_TABLE = "other:navgationreftable";
    public static final String ENTITY_NAME = "other:entityname";
    public static final String REQUIRED = "required";
    public static final String REQUIRED_IN_SELECT = "other:requiredinselect";
    public static final String PARENT_ENTITY_SET = "other:parententityset";
    public static final String SCHEMA_NAMESPACE = "other:schemanamespace";
    public static final String NAV_PROPERTY = "other:navproperty";
    public static final String NAV_IS_COLLECTION = "other:naviscollection";
    public static final String IS_ENUMERATION = "other:isenumeration";
    public static final String IS_COLLECTION = "other:iscollection";
    public static final String SUPPORTS_SELECT = "other:supportsselect";
    public static final String SUPPORTS_ORDER_BY = "other:supportsorderby";
    public static final String SUPPORTS_FILTER = "other:supportsfilter";
    public static final String IS_PSEUDO_COLUMN = "ispseudocolumn";
    public static final String REFLECT_VALUE = "other:reflectvalue";
    public static final String CHILD_TABLE = "other:childtable";
    public static final String ASSOCIATED_TABLE = "other:associatedtable";
    public static final String IS_FIRST_BOUND = "other:isfirstbound";
    public static final String HIERARCHY = "other:heirarchy";
    public static final String HTTP_METHOD = "other:httpmethod";
    public static final String RETURNS_COLLECTION = "other:returnscollection";
    public static final String RETURNS_COMPLEX_TYPE = "other:returnscomplextype";
    public static final String RETURNS_PRIMITIVE_TYPE = "other:returnsprimitivetype";
    public static final String RETURNS_NAME = "other:returnsname";
    public static final String RETURNS_COMPLEX_TYPE_NAME = "other:returnscomplextypename";
    public static final String ODATA_PARAM_NAME = "other:odataparamname";
    public static final String ODATA_PARAM_TYPE = "other:odataparamtype";
    public static final String VALUES = "other:values";
    /**
     * Primitive type names as written in OData metadata; both older forms (Edm.DateTime, Edm.Time)
     * and newer ones (Edm.Date, Edm.TimeOfDay) are present.
     */
    public static final String EDM_BINARY = "Edm.Binary";
    public static final String EDM_BOOLEAN = "Edm.Boolean";
    public static final String EDM_BYTE = "Edm.Byte";
    public static final String EDM_DATE = "Edm.Date";
    public static final String EDM_DATE_TIME = "Edm.DateTime";
    public static final String EDM_DATE_TIME_OFFSET = "Edm.DateTimeOffset";
    public static final String EDM_DECIMAL = "Edm.Decimal";
    public static final String EDM_DOUBLE = "Edm.Double";
    public static final String EDM_INT16 = "Edm.Int16";
    public static final String EDM_INT32 = "Edm.Int32";
    public static final String EDM_INT64 = "Edm.Int64";
    public static final String EDM_SBYTE = "Edm.SByte";
    public static final String EDM_SINGLE = "Edm.Single";
    public static final String EDM_STRING = "Edm.String";
    public static final String EDM_TIME = "Edm.Time";
    public static final String EDM_TIME_OF_DAY = "Edm.TimeOfDay";
}
