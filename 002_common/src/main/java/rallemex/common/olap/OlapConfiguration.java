package rallemex.common.olap;

import rallemex.common.utils.CdSystemUtils;

/**
 * Tuning values of the engine, which can be changed through system properties.
 */
public abstract class OlapConfiguration {

    /**
     * The largest number of tuples a thread evaluates at once in a parallel lambda
     * (dorveFen.parallelLambdaBatchSize).
     */
    public static final int PARALLEL_LAMBDA_BATCH_SIZE = CdSystemUtils.getIntProperty("dorveFen.parallelLambdaBatchSize", 1024);
}
