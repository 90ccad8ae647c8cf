package SeldaLor;

import java.sql.Types;

/**
 * The default precision, scale and display size of the SQL types.
 */
public final class SqlTypeInfo {
	private SqlTypeInfo() {
	}

	public static int getDefaultPrecision(int sqlType) {
		switch (sqlType) {
		case Types.TINYINT: return 3;
		case Types.SMALLINT: return 5;
		case Types.INTEGER: return 10;
		case Types.BIGINT: return 19;
		case Types.REAL: return 7;
		case Types.FLOAT: case Types.DOUBLE: return 15;
		case Types.DECIMAL: case Types.NUMERIC: return 38;
		case Types.BIT: case Types.BOOLEAN: return 1;
		case Types.DATE: return 10;
		case Types.TIME: return 12;
		case Types.TIMESTAMP: return 23;
		// Any other type, e.g. VARCHAR, defaults to 2000.
		default: return 2000;
		}
	}

	public static int getDefaultScale(int sqlType) {
		switch (sqlType) {
		// Together with the precision, a decimal gets 38 digits, 16 of them after the point.
		case Types.DECIMAL: case Types.NUMERIC: return 16;
		case Types.TIME: case Types.TIMESTAMP: return 3;
		default: return 0;
		}
	}

	/** The number of characters a value takes when shown: the precision, plus sign and point for numbers. */
	public static int getColumnSize(int sqlType, int precision) {
		switch (sqlType) {
		// For example, a DECIMAL of precision 10 shows in 12 characters, counting the sign and the
		// point.
		case Types.DECIMAL: case Types.NUMERIC: return precision + 2;
		case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: return precision + 1;
		// Floating types use a fixed width whatever the precision.
		case Types.REAL: case Types.FLOAT: case Types.DOUBLE: return 24;
		case Types.DATE: return 10;
		case Types.TIME: return 12;
		case Types.TIMESTAMP: return 23;
		default: return precision;
		}
	}
}
