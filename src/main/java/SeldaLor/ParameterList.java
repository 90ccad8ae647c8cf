package SeldaLor;

/**
 * The parameters of a call, in placeholder order.
 */
public class ParameterList extends ParamList {
}
