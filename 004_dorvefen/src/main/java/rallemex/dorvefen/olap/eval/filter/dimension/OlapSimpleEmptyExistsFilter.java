package rallemex.dorvefen.olap.eval.filter.dimension;

import rallemex.dorvefen.olap.entity.tuple.IOlapTuple;

/**
 * No condition: every tuple is accepted.
 */
public class OlapSimpleEmptyExistsFilter implements IOlapSimpleExistsFilter {
    /**
     * The chained filter recognizes this instance by identity, so the constructor is private.
     */
    public static final OlapSimpleEmptyExistsFilter INSTANCE = new OlapSimpleEmptyExistsFilter();

    private OlapSimpleEmptyExistsFilter() {
    }

    @Override
    public boolean isAccepting(IOlapTuple tuple) {
        return true;
    }
}
