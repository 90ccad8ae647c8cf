package SeldaLor;

/**
 * How a statement's result is asked for: the parameter values it is run with (a ParamList).
 */
public class ResultFormat extends ParamList {
}
