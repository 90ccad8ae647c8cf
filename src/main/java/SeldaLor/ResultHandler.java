package SeldaLor;

interface ResultHandler {
	public void setTarget(String target);

	public void dispatch(RequestContext rc, boolean async) throws InfoException;

	public OperationInfo resolve(RequestContext rc) throws InfoException;
}
