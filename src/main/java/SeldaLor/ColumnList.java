package SeldaLor;

import java.util.ArrayList;

/**
 * An ordered list of columns: the parameters of a statement (name and value) or the columns of a
 * table to create (name and type).
 */
public class ColumnList extends ArrayList<Column> {
  /** The columns as engine parameters, by name, typed by their values. */
  public ParamList toParams() {
    ParamList params = new ParamList();
    for (Column c : this) {
      Object v = c.getValue();
      // A null value is typed by the column's declared SQL type; otherwise the value's own type
      // wins over the declared one.
      params.add(new Param(c.getName(), v == null ? c.getDataType() : ValueConverter.sqlTypeOf(v), v));
    }
    return params;
  }
}
