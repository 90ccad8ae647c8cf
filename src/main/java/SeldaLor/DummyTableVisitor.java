/*
 * Walks table sources, recursing into both sides of each join. After reference resolution, any
 * plain table reference still missing a qualified name gets one built from the static
 * fallbackSchema, sysSchema and dummyTable fields.
 */
package SeldaLor;

import java.util.List;

final class DummyTableVisitor extends SyntaxVisitor {
  public static String dummyTable = "SYSDUMMY1";
  public static String sysSchema = "SYSIBM";
  public static String fallbackSchema = null;

  public DummyTableVisitor(SyntaxVisitor parent, List<Exception> warnings) {
    super(parent, warnings);
  }

  @Override
  public void visit(BaseElement base, VisitContext doc) throws Exception {
  	// Elements that are not table sources are ignored.
  	if (!(base instanceof TableSource)) { return; }
  	if (base instanceof JoinSource) {
  			JoinSource join = (JoinSource)base;
        visit(join.getLeft(), doc);
        visit(join.getRight(), doc);		
  	} else {
	    BaseReference expr = (BaseReference)base;
	    expr.accept(new ReferenceVisitor(this, warnings, doc));

	    // The default name is applied only when the ReferenceVisitor pass left the name null;
	    // names already set are kept.
	    if (expr.getQualifiedName() != null) return;

	    // no table given: fall back to SYSIBM.SYSDUMMY1
	    expr.setQualifiedName(new QualifiedName(fallbackSchema, sysSchema, dummyTable));
  	}
  }
}
