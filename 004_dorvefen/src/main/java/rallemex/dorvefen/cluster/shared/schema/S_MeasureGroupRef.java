package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.cluster.shared.common.S_ObjectRef;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Reference to a measure group (the facts of a cube), named by its facts and measure group names.
 */
public class S_MeasureGroupRef extends S_ObjectRef {

    /**
     * Each ref gets its own uid from this counter, even when names are equal. The counter is
     * separate from the one for measure refs.
     */
    private static final AtomicLong NEXT_UID = new AtomicLong(0);

    private final String measureGroupName;

    public S_MeasureGroupRef(String factsName, String measureGroupName) {
        super(factsName, NEXT_UID.getAndIncrement());
        this.measureGroupName = measureGroupName;
    }

    public String getMeasureGroupName() {
        return measureGroupName;
    }
}
