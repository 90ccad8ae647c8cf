package SeldaLor;

/**
 * The filter values handed to a change reader, in order (each a Param whose value is read): a
 * ParamList under the name the change data capture code uses.
 */
public class FilterList extends ParamList {
}
