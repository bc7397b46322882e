package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.cluster.shared.common.S_ContextRef;
import rallemex.dorvefen.enums.OlapFactRowAggregationType;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaFactsBuilderStats;

import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.Nullable;

/**
 * Reference to the build context of the facts of one measure group.
 */
public class S_BuildFactContextRef extends S_ContextRef {

    /**
     * One counter for all fact build contexts of this JVM, starting at 0. Two contexts for the
     * same measure group still get distinct uids.
     */
    private static final AtomicLong NEXT_UID = new AtomicLong(0);

    private final S_BuildSchemaContextRef buildSchemaContextRef;
    private final S_CubeRef cubeRef;
    private final S_MeasureGroupRef measureGroupRef;
    private final OlapFactRowAggregationType rowAggregationType;
    @Nullable
    private final OlapSchemaFactsBuilderStats fullLoadStats;

    public S_BuildFactContextRef(S_BuildSchemaContextRef buildSchemaContextRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef,
                                 OlapFactRowAggregationType rowAggregationType,
                                 @Nullable OlapSchemaFactsBuilderStats fullLoadStats) {
        super(measureGroupRef.getMeasureGroupName(), NEXT_UID.getAndIncrement());
        this.buildSchemaContextRef = buildSchemaContextRef;
        this.cubeRef = cubeRef;
        this.measureGroupRef = measureGroupRef;
        this.rowAggregationType = rowAggregationType;
        this.fullLoadStats = fullLoadStats;
    }

    /**
     * Bundles this ref with its values so the node can create the context and tie it back to this
     * ref.
     */
    public S_BuildFactContextInitData createObjectInitData() {
        return new S_BuildFactContextInitData(this, buildSchemaContextRef, cubeRef, measureGroupRef, rowAggregationType, fullLoadStats);
    }
}
