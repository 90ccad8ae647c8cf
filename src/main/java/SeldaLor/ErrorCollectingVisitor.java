/*
 * Node processor that runs an ErrorCollector on each element that isSupported accepts, adding
 * exceptions to the list passed to the constructor, which the caller owns and reads afterwards.
 */
package SeldaLor;

import java.util.List;

final class ErrorCollectingVisitor extends NodeProcessor {
    private List<Exception> errors;

    public ErrorCollectingVisitor(Scope scope, List<Exception> errors) {
        super(AliasKind.AnonymousAlias, scope);
        this.errors = errors;
    }

    @Override
    protected void apply(BaseElement element) {
        new ErrorCollector(new ErrorContext(null, errors), errors).collect(element, handler);
    }

    @Override
    protected boolean accepts(BaseElement element) {
        return isSupported(element);
    }
}
