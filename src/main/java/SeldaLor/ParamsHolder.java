package SeldaLor;

/** A record that gives its values as a ParamSet. */
public interface ParamsHolder {
    ParamSet getParamSet();
}
