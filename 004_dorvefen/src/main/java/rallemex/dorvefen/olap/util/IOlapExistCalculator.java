package rallemex.dorvefen.olap.util;

import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

/**
 * Whether two tuples exist together (MDX Exists semantics between their hierarchies).
 */
public interface IOlapExistCalculator {

    /**
     * True when t1 and t2 exist together; their hierarchies may differ.
     */
    boolean exists(OlapTuple t1, OlapTuple t2);
}
