package SeldaLor;

/** A record that gives its values as a ParamSet, under the name some jobs cast a row to. */
public interface ResultResponse extends RecordWrapper {
}
