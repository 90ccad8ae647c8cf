/*
 * Adapts the base query processor to a UnionQuery: the union exposes a single star target, takes
 * its FROM source from the base lookup or else from the right query, has no GROUP BY, and uses its
 * own ORDER BY, limit and offset, while adding no sources and no source checks. complete checks
 * that both sides return the same number of columns, binds the star to the first source and
 * completes each operand resolved for it.
 */
package SeldaLor;

import java.util.ArrayList;
import java.util.Iterator;

public class UnionQueryProcessor
        extends BaseQueryProcessor {


    /**
     * Star target shared by getTargetList and complete; null at first, then replaced by complete
     * with a star bound to the first source.
     */
    private Expression result;


    ///////////////////////////////////////////////////
    // construction
    ///////////////////////////////////////////////////
    UnionQueryProcessor(PreparedQuery prepare, Metabase metabase, BaseElement query, Registry<PreparedQuery> targets) {
        super(prepare, metabase, query, targets);
    }


    ///////////////////////////////////////////////////
    // completion
    ///////////////////////////////////////////////////
    @Override
    protected void complete(BaseList<Expression> returns, ArrayList<TableSource> sources) throws Exception {
        //check number of return columns equal on both sides of union
        UnionQuery union = (UnionQuery) getQuery();
        BaseList leftColumns = union.getLeft().getSelectList();
        BaseList rightColumns = union.getRight().getSelectList();
        if ((leftColumns != null) && (rightColumns != null)) {
            // Example: a two-column left side and a one-column right side fail here; a side with
            // no select list skips the check.
            if (leftColumns.size() != rightColumns.size()) {
                throw new Exception("Queries combined using a UNION operator must have an equal number of expressions in their target lists");
            }
        }

        //complete with matching targets
        TableSource target = sources.get(0);
        // The first source is the target the whole union is resolved against.
        result = new StarExpression(target);

        Iterator operands = resolveOperands(new BaseQueryProcessor.TargetBinding(0, result.getName(), target), null, null, false, sources).iterator();
        while (operands.hasNext()) {
            Operand operand = (Operand) operands.next();
            completeOperand(operand, sources);
        }
    }


    ///////////////////////////////////////////////////
    // overrides
    ///////////////////////////////////////////////////
    @Override
    protected TableSource getFromSource(BaseElement query) {
        //fall back to the from source of the right query
        TableSource from = super.getFromSource(query);
        if (from == null) {
            // Consulted only when the base lookup returns null.
            from = ((UnionQuery) query).getRight().getFrom();
        }
        return from;
    }


    @Override
    protected BaseList<TranslatedExpression> getGroupByList(BaseElement query) throws Exception {
        // Unions have no grouping list here.
        return null;
    }


    @Override
    protected BaseList<SortSpec> getOrderByList(BaseElement query) throws Exception {
        return ((UnionQuery) query).getOrderBy();
    }


    /**
     * Leaves input unchanged.
     */
    @Override
    protected void collectSources(BaseElement query, ArrayList<TableSource> input) throws Exception {
    }


    @Override
    protected BaseList<Expression> getTargetList(BaseElement query) throws Exception {
        BaseList<Expression> target = new BaseList<Expression>();
        // Before complete runs, a placeholder unbound star is created and kept; afterwards the
        // list holds the star bound to the first source.
        if (result == null) {
            result = new StarExpression();
        }
        target.add(result);
        return target;
    }


    @Override
    protected TableSource getJoinSource(BaseElement query, TableSource from) {
        //source is used unchanged
        return from;
    }


    @Override
    protected void checkSources(ArrayList<TableSource> sources) {
        //nothing to check
    }


    @Override
    protected void applyOptions(BaseElement query, ResultOptions target) throws Exception {
        UnionQuery union = (UnionQuery) query;
        // Limit and offset come from the union itself, not from either side.
        target.setLimit(union.getLimit());
        target.setOffset(union.getOffset());
    }
}
