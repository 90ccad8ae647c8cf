package SeldaLor;

import java.util.List;

/** The rows a query node produces, with the columns that describe them. */
public interface ResultData {
	List<Column> getColumns();

	/**
	 * Each row is one array of values.
	 */
	List<Object[]> getRows();
}
