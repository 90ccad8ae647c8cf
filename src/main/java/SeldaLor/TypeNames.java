package SeldaLor;

import java.lang.reflect.Field;
import java.sql.Types;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The names of the SQL types (java.sql.Types) and back.
 */
public final class TypeNames {
	private static final Map<Integer, String> NAMES = new HashMap<>();
	private static final Map<String, Integer> TYPES = new HashMap<>();

	static {
		// Maps every public java.sql.Types constant both ways.
		for (Field f : Types.class.getFields()) {
			try {
				NAMES.put(f.getInt(null), f.getName());
				TYPES.put(f.getName(), f.getInt(null));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		// These aliases map names to codes only, so getTypeName never returns them.
		TYPES.put("INT", Types.INTEGER);
		TYPES.put("STRING", Types.VARCHAR);
		TYPES.put("TEXT", Types.LONGVARCHAR);
		TYPES.put("DATETIME", Types.TIMESTAMP);
		TYPES.put("BOOL", Types.BOOLEAN);
		TYPES.put("NUMBER", Types.DECIMAL);
		TYPES.put("LONG", Types.BIGINT);
		// Must stay equal to the UUID constant below.
		TYPES.put("UUID", 66647);
		TYPES.put("SHORT", Types.SMALLINT);
	}

	/** The type code of uuid values (not one of java.sql.Types). */
	public static final int UUID = 66647;

	private TypeNames() {
	}

	/** The type's name, e.g. VARCHAR; "OTHER" for an unknown type. */
	public static String getTypeName(int sqlType) {
		String n = NAMES.get(sqlType);
		return n == null ? "OTHER" : n;
	}

	/** The type's name with its size for the sized types when withSize is set, e.g. VARCHAR(50). */
	public static String getTypeName(int sqlType, int size, boolean withSize) {
		String n = getTypeName(sqlType);
		boolean sized = sqlType == Types.VARCHAR || sqlType == Types.CHAR || sqlType == Types.NVARCHAR
				|| sqlType == Types.NCHAR || sqlType == Types.VARBINARY || sqlType == Types.BINARY;
		// Only character and binary types with a positive size get one: VARCHAR with 50 gives
		// "VARCHAR(50)", while DECIMAL is never sized.
		return withSize && sized && size > 0 ? n + "(" + size + ")" : n;
	}

	/** The SQL type of a type name (a size in parentheses is ignored); VARCHAR for an unknown name. */
	public static int toSqlType(String name) {
		if (name == null) {
			return Types.VARCHAR;
		}
		// Locale.ROOT keeps upper-casing independent of the default locale. " varchar(20) "
		// becomes "VARCHAR".
		String n = name.trim().toUpperCase(Locale.ROOT);
		int p = n.indexOf('(');
		if (p >= 0) {
			n = n.substring(0, p).trim();
		}
		Integer t = TYPES.get(n);
		// Unknown names fall back to VARCHAR rather than failing.
		return t == null ? Types.VARCHAR : t;
	}

	public static boolean isNumeric(int t) {
		return t == Types.INTEGER || t == Types.BIGINT || t == Types.SMALLINT || t == Types.TINYINT || t == Types.DECIMAL
				|| t == Types.NUMERIC || t == Types.DOUBLE || t == Types.FLOAT || t == Types.REAL;
	}

	public static boolean isDateTime(int t) {
		return t == Types.DATE || t == Types.TIME || t == Types.TIMESTAMP || t == Types.TIMESTAMP_WITH_TIMEZONE
				|| t == Types.TIME_WITH_TIMEZONE;
	}
}
