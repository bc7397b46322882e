package rallemex.dorvefen.olap.eval.filter.dimension;

import rallemex.dorvefen.olap.entity.tuple.IOlapTuple;

/**
 * Whether a tuple exists with (is compatible with) the tuples of a slicer or sub-select.
 */
@FunctionalInterface
public interface IOlapSimpleExistsFilter {
    /**
     * True when the tuple is kept. Each implementation decides how calculated members are treated.
     */
    boolean isAccepting(IOlapTuple tuple);
}
