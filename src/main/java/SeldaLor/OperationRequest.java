/*
 * Holds one request as final fields: connection, owner, operation, index, value, position, kind
 * and a parameter table. Only getters expose them. createCall builds the call form, which puts the
 * operation name in value, uses -1 for position and CALL_OPERATION for kind, and leaves
 * connection, owner and operation null and index 0. The constructor stores the Hashtable reference
 * it is given, so later changes by the caller show through getParameters.
 */
package SeldaLor;

import java.util.Hashtable;

class OperationRequest {
    private final Connection target;
    private final Owner owner;
    private final Operation operation;
    private final int index;
    private final Object value;
    private final int position;
    private final OperationKind kind;
    private final Hashtable parameters;

    public OperationRequest(Connection target, Owner owner, Operation operation, int index, Object value, int position, OperationKind kind, Hashtable parameters) {
        this.target = target;
        this.owner = owner;
        this.operation = operation;
        this.index = index;
        this.value = value;
        this.position = position;
        this.kind = kind;
        this.parameters = parameters;
    }

    public static OperationRequest createCall(String operation, Hashtable parameters) {
        return new OperationRequest(null, null, null, 0, operation, -1, OperationKind.CALL_OPERATION, parameters);
    }

    public Owner getOwner() {
        return owner;
    }

    public Connection getTarget() {
        return target;
    }

    public Operation getOperation() {
        return operation;
    }

    public int getIndex() {
        return index;
    }

    public Object getValue() {
        return value;
    }

    public int getPosition() {
        return position;
    }

    public OperationKind getKind() {
        return kind;
    }

    public Hashtable getParameters() {
        return parameters;
    }
}
