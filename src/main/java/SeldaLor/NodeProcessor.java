package SeldaLor;

abstract class NodeProcessor
{
  protected final ProcessingScope scope;
  protected final NodeHandler handler;

  protected NodeProcessor(ProcessingScope scope, NodeHandler handler)
  {
    this.scope = scope;
    this.handler = handler;
  }

  public void process(BaseElement node) {
    if (!accepts(node)) {
      return;
    }
    apply(node);
  }

  protected abstract void apply(BaseElement node);

  protected abstract boolean accepts(BaseElement node);

  /**
   * A composite is valid only when it has at least one child and a non-null target.
   */
  protected static boolean isValidComposite(Node node)
  {
    if (!(node instanceof CompositeNode)) {
      return false;
    }
    boolean valid = true;
    if (node.getChildren().size() == 0)
      valid = false;
    if (node.getTarget() == null)
      valid = false;
    return valid;
  }

  public ProcessingScope getScope() {
    return this.scope;
  }

  /** Processes a statement and, depth first, every statement under it. */
  public void processTree(BaseElement node) {
    process(node);
    for (BaseElement child : node.getChildren()) {
      processTree(child);
    }
  }

  /** True when the element has the part of a statement this processor's scope is about. */
  protected boolean isSupported(BaseElement element) {
    return scope.covers(element);
  }

  /**
   * True for a statement in this processor's scope that names what it works on: a table, or a
   * composite whose sub-statements and target make it valid.
   */
  protected boolean isValidStatement(BaseElement element) {
    if (!isSupported(element)) {
      return false;
    }
    return element.getTable() != null || isValidComposite(element);
  }
}
