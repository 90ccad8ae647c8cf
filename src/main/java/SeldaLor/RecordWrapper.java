package SeldaLor;

/** A record that gives its values as a ParamSet, under the name the list readers use. */
public interface RecordWrapper {
    /**
     * The record's values, under the name the list readers call.
     */
    ParamSet getParams();
}
