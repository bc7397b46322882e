package rallemex.dorvefen.builder;

import rallemex.dorvefen.common.IOlapCancellingContext;
import rallemex.dorvefen.common.IOlapContext;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.dorvefen.request.log.OlapRequestId;

/**
 * Lifecycle of a schema build (load, incremental load, partitions...) as seen by the builders.
 */
public interface IOlapBuilderContext extends IOlapCancellingContext, IOlapContext {

    boolean isIncrLoadActive();

    OlapRequestId getRequestId();

    /**
     * This is reported apart from onSchemaProcessingDone, which takes the outcome as a flag.
     */
    void onSchemaProcessingOnError();

    void onSchemaProcessingCompleted();

    void onSchemaProcessingDone(boolean succeeded);

    /**
     * This is reported once per dimension, while onAllDimensionsProcessingCompleted is a single
     * callback with no argument.
     */
    void onDimensionProcessingCompleted(OlapDimension dimension);

    void onAllDimensionsProcessingCompleted();

    void onFactsProcessingCompleted(OlapFactMeasureGroupBaseManager facts);
}
