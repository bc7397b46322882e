package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.enums.OlapFactRowAggregationType;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaFactsBuilderStats;

import org.jetbrains.annotations.Nullable;

/**
 * What a node needs to create the build context of the facts of one measure group.
 */
public class S_BuildFactContextInitData {
    private final S_BuildFactContextRef ref;
    private final S_BuildSchemaContextRef buildSchemaContextRef;
    private final S_CubeRef cubeRef;
    private final S_MeasureGroupRef measureGroupRef;
    private final OlapFactRowAggregationType rowAggregationType;
    @Nullable
    private final OlapSchemaFactsBuilderStats fullLoadStats;

    /**
     * Built by S_BuildFactContextRef.createObjectInitData. It carries the ref's own values
     * together with the ref that identifies the context built from them.
     */
    public S_BuildFactContextInitData(S_BuildFactContextRef ref, S_BuildSchemaContextRef buildSchemaContextRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef,
                                      OlapFactRowAggregationType rowAggregationType,
                                      @Nullable OlapSchemaFactsBuilderStats fullLoadStats) {
        this.ref = ref;
        this.buildSchemaContextRef = buildSchemaContextRef;
        this.cubeRef = cubeRef;
        this.measureGroupRef = measureGroupRef;
        this.rowAggregationType = rowAggregationType;
        this.fullLoadStats = fullLoadStats;
    }

    public S_BuildFactContextRef getRef() {
        return ref;
    }

    public S_BuildSchemaContextRef getBuildSchemaContextRef() {
        return buildSchemaContextRef;
    }

    public S_CubeRef getCubeRef() {
        return cubeRef;
    }

    public S_MeasureGroupRef getMeasureGroupRef() {
        return measureGroupRef;
    }

    public OlapFactRowAggregationType getRowAggregationType() {
        return rowAggregationType;
    }

    @Nullable
    public OlapSchemaFactsBuilderStats getFullLoadStats() {
        return fullLoadStats;
    }
}
