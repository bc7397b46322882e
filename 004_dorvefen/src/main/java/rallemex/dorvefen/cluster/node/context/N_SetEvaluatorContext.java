/*
 * Holds the per-request state for evaluating a set against one measure. The constructor resolves
 * the measure group and measure definition from the request's schema, picks an aggregator, and
 * builds one seed bitmap entry per fact page in the list. evalSetTuple then either hands the tuple
 * to the measure group's own set aggregation or runs the chosen aggregator through an
 * N_SetTupleAggregatorHelper. The nested FactPageBitmap intersects a page's seed bitmap with the
 * bitmaps of the tuple's members to select the rows of that page.
 */
package rallemex.dorvefen.cluster.node.context;

import rallemex.dorvefen.cluster.node.facts.N_FactPage;
import rallemex.dorvefen.cluster.node.facts.N_MeasureGroup;
import rallemex.dorvefen.cluster.node.facts.N_SetTupleAggregatorHelper;
import rallemex.dorvefen.cluster.node.schema.N_Schema;
import rallemex.dorvefen.cluster.shared.context.S_SetEvaluatorContextInitData;
import rallemex.dorvefen.cluster.shared.context.S_SetEvaluatorContextRef;
import rallemex.dorvefen.cluster.shared.schema.S_FactTupleDef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureDef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureRef;
import rallemex.dorvefen.cluster.shared.schema.S_RequestSubCubeDef;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.facts.aggregation.OlapFactsEntityAggregators;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.index.bitmap.OlapBitSet;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapAggregation;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapFactory;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapVisitor;
import rallemex.dorvefen.olap.index.bitmap.tor.IBitmapAndTor;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public final class N_SetEvaluatorContext {
    private final N_MdxRequestContext mdxRequestContext;
    private final S_SetEvaluatorContextRef ref;
    private final N_MeasureGroup measureGroup;
    private final S_MeasureDef measureDef;
    private final S_MeasureRef measureRef;
    private final List<FactPageBitmap> factPageBitmaps;
    @Nullable
    private final OlapFactsEntityAggregators.OlapFactsEntityAggregator aggregator;
    private final OlapAggregationType aggregationType;

    public N_SetEvaluatorContext(N_MdxRequestContext mdxRequestContext, S_SetEvaluatorContextInitData data) {
        this.mdxRequestContext = mdxRequestContext;
        this.ref = data.getRef();
        // The ref is handed this instance before the remaining fields are assigned.
        this.ref.setReferenced(this);

        N_Schema schema = mdxRequestContext.getSchemaContext();
        S_MeasureGroupRef measureGroupRef = data.getMeasureGroupRef();
        this.measureGroup = schema.getMeasureGroup(measureGroupRef);
        this.measureDef = measureGroup.resolveMeasure(data.getMeasureRef());
        this.measureRef = data.getMeasureRef();

        OlapFactsEntityAggregators.OlapFactsEntityAggregator aggregator
                = OlapFactsEntityAggregators.regularEntityAggregator(measureDef.getHierarchyAggregationType());
        // Outside drillthrough a default aggregator is replaced by null, which sends evalSetTuple
        // down the measure group path. During drillthrough the aggregator is always kept.
        if (!mdxRequestContext.isDrillthroughActive()) {
            this.aggregator = !aggregator.isDefault() ? aggregator : null;
        } else {
            this.aggregator = aggregator;
        }
        this.aggregationType = measureDef.getHierarchyAggregationType();

        List<S_RequestSubCubeDef> subCubes = mdxRequestContext.resolveRequestSubCubes(data.getSubCubes());
        // The seed list is built from the tuple definition, the tupleD mask, overwritten
        // hierarchies, visual totals and the resolved sub-cubes; getFactPageBitmap indexes into
        // it.
        this.factPageBitmaps = measureGroup.createSetSeedBitmap(mdxRequestContext, data.getTupleDef(), data.getTupleD(),
                data.getOverwrittenHierarchies(), data.getVisualTotals(), subCubes);
    }

    public S_SetEvaluatorContextRef getRef() {
        return ref;
    }

    protected N_MdxRequestContext getMdxRequestContext() {
        return mdxRequestContext;
    }

    public boolean isDrillthroughActive() {
        return mdxRequestContext.isDrillthroughActive();
    }

    public N_MeasureGroup getMeasureGroup() {
        return measureGroup;
    }

    public S_MeasureDef getMeasureDef() {
        return measureDef;
    }

    public S_MeasureRef getMeasureRef() {
        return measureRef;
    }

    public FactPageBitmap getFactPageBitmap(int index) {
        return factPageBitmaps.get(index);
    }

    public int getFactPageBitmapCount() {
        // A null list counts as zero pages.
        return factPageBitmaps == null ? 0 : factPageBitmaps.size();
    }

    public OlapScalarEntity evalSetTuple(N_DrillthroughContext dtContext, S_FactTupleDef tupleDef) {
        // A null aggregator is only legal outside drillthrough, so a null one with drillthrough
        // active ends in an exception.
        if (aggregator == null) {
            if (mdxRequestContext.isDrillthroughActive()) {
                throw new RuntimeException("internal error: missing aggregator (DRILLTHROUGH activated)");
            }
            OlapScalarEntity value = measureGroup.aggregateSetTuple(dtContext, this, tupleDef, aggregationType);
            // Only this path converts the value with toEmptyZeroIfNeeded; results from the
            // aggregator path are returned as they come.
            return measureDef.toEmptyZeroIfNeeded(value);
        }
        N_SetTupleAggregatorHelper helper = new N_SetTupleAggregatorHelper(dtContext, this, measureGroup, tupleDef);
        return aggregator.aggregate(helper);
    }

    public static final class FactPageBitmap {
        @Nullable
        public final OlapBitmap bitmap;
        public final N_FactPage factPage;
        /**
         * Holds one bit per tuple position (iHierarchyIndex); positions whose bit is clear add no
         * constraint to the set bitmap.
         */
        private final OlapBitSet tupleD;

        public FactPageBitmap(OlapBitSet tupleD, @Nullable OlapBitmap bitmap, N_FactPage factPage) {
            this.tupleD = tupleD;
            this.bitmap = bitmap;
            this.factPage = factPage;
        }

        public IBitmapAndTor createSetBitmap(N_SetEvaluatorContext context, S_FactTupleDef tupleDef) {
            // The AND operator is sized to the page's row count, and every bitmap added narrows
            // the rows that remain.
            IBitmapAndTor andTor = OlapBitmapAggregation.createOlapBitmapAndtor(factPage.getNumberOfRows());
            if (bitmap != null) {
                andTor.add(bitmap);
            }
            // Standard members use the page's own bitmap, and category members use a bitmap
            // created or cached on the request context. A null bitmap is skipped, so that member
            // leaves the rows unrestricted.
            tupleDef.forEach((type, iHierarchyIndex, hierarchyIndex, memberIndex, info) -> {
                if (!tupleD.get(iHierarchyIndex)) {
                    return;
                }
                if (type.isStandard()) {
                    OlapBitmap forRead = factPage.getForRead(hierarchyIndex, memberIndex);
                    if (forRead != null) {
                        andTor.add(forRead);
                    }
                } else if (type.isCategory()) {
                    N_MdxRequestContext requestContext = context.getMdxRequestContext();
                    OlapBitmap cBitmap = requestContext.getOrCreateCategoryBitmap(
                            factPage, info.scope, hierarchyIndex, memberIndex, info.cacheId);
                    if (cBitmap != null) {
                        andTor.add(cBitmap);
                    }
                }
            });
            return andTor;
        }

        public OlapBitmapVisitor createSetBitmapVisitor(N_SetEvaluatorContext context, S_FactTupleDef tupleDef) {
            IBitmapAndTor andTor = createSetBitmap(context, tupleDef);
            // With no seed and no member bitmaps, nothing was added, so an all-ones bitmap is
            // returned instead. For a 1000-row page that visitor covers all 1000 rows.
            if (andTor.noAdds()) {
                return OlapBitmapFactory.createBitmapAllOnes(factPage.getNumberOfRows());
            }
            return andTor;
        }

        public int getNumberOfRows() {
            return factPage.getNumberOfRows();
        }

        public OlapScalarEntityFactColumn getColumn(S_MeasureDef measureDef) {
            return factPage.getColumn(measureDef);
        }

        /**
         * Builds a column aggregator for this page's column of the measure, using the given
         * aggregation type.
         */
        public OlapScalarEntityFactColumn.Aggregator createAggregator(
                S_MeasureDef measureDef, OlapAggregationType aggregationType) {
            OlapScalarEntityFactColumn column = factPage.getColumn(measureDef);
            return OlapScalarEntityFactColumn.createColumnAggregator(column, aggregationType);
        }
    }
}
