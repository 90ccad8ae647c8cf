package SeldaLor;

/**
 * A job that runs the operation its "op" input names (an operation the scripts call, see
 * OperationRegistry) with its other inputs, and hands on each row of it as its own.
 */
class BaseOperation implements Cursor {
    @Override
    public void execute(Context context) throws ConnectorException {
        // The operation name is required.
        SharePointSettings.requireInput("op", context);
        String op = context.getInput("op");
        ParamSet inputs = new ParamSet("_input");
        if (context instanceof RequestContext) {
            inputs.load(((RequestContext) context).getInputs());
        }
        // The name is removed so it is not passed to the operation as one of its inputs.
        inputs.remove("op");
        ((RequestRunner) context).run(OperationRegistry.create(op), new UserAuth(inputs), row -> {
            ParamSet values = row.getParams();
            // Each row's values are copied onto the context before the row is added.
            for (Object n : values.names()) {
                context.setValue((String) n, values.getValue((String) n));
            }
            context.addRow();
        });
    }

    @Override
    public String getDescription() {
        return "operation";
    }
}
