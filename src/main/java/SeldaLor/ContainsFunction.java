package SeldaLor;

/**
 * CONTAINS returns 1 when the second argument occurs in the first (or there is none) and 0
 * otherwise; a null haystack gives 0, a null needle is an error.
 */
public class ContainsFunction extends FunctionBase {
    public ContainsFunction() {
        super("CONTAINS", 4, 1, 3);
    }

    @Override
    public Object evaluate(EvalContext ec, Object[] params) throws Exception {
        validateArgs(params);

        if (isNull(params[0])) {
            return 0;
        }

        if (params.length > 1 && isNull(params[1])) {
            throw Errors.create("Function", Errors.create("The parameter is not a valid value."), new Object[0]);
        }

        String v1 = converter.toText(params[0], (String) null);
        String v2 = params.length > 1 ? converter.toText(params[1], (String) null) : "";

        // The search is case-sensitive; an empty or missing needle always matches and returns 1.
        return v1.indexOf(v2) >= 0 ? 1 : 0;
    }
}
