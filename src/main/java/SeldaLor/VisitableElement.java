package SeldaLor;

/**
 * Registers itself as the visitor of a response.
 */
public class VisitableElement extends VisitableBase implements ResponseVisitor {

	@Override
	protected void accept(HttpResponse node) {
		node.setVisitor(this); 
	}

	@Override
	protected void detach(HttpResponse node) {
		node.setVisitor((ResponseVisitor) null); 
	}

}
