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

  public void process(Node node) {
    if (!accepts(node)) {
      return;
    }
    apply(node);
  }

  protected abstract void apply(Node node);

  protected abstract boolean accepts(Node node);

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
}
