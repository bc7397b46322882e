/*
 * Holds the state of one fast crossjoin on a node. This covers the initial tuple sets keyed by set
 * index, one global filter bitmap per fact page, measure groups ordered by row count, and per-page
 * lists of non-empty-behavior columns that contain nulls. init must seed a page's bitmap before
 * addToGlobalFilter narrows it by AND. initSet fills the sets that initCjTableContext later scans
 * to register reverse-index lookups, and getCjSubTableListReducer then queries those lookups.
 * Session, schema and cancellation questions are passed to the owning statement request context.
 */
package rallemex.dorvefen.cluster.node.context;

import rallemex.dorvefen.cluster.node.facts.N_FactPage;
import rallemex.dorvefen.cluster.node.facts.N_FastCrossjoinAndTor;
import rallemex.dorvefen.cluster.node.facts.N_MeasureGroup;
import rallemex.dorvefen.cluster.node.schema.N_Schema;
import rallemex.dorvefen.cluster.shared.context.S_FastCrossjoinContextInitData;
import rallemex.dorvefen.cluster.shared.context.S_FastCrossjoinContextRef;
import rallemex.dorvefen.cluster.shared.schema.S_FactTupleDef;
import rallemex.dorvefen.cluster.shared.schema.S_FactTuplesDef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureDef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureRef;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehaviorNode;
import rallemex.dorvefen.collection.olapiterator.fastcj.OlapFastCrossjoinIterator;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.IOlapTuple;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapAggregation;
import rallemex.dorvefen.olap.index.bitmap.OlapOneBitmap;
import rallemex.dorvefen.olap.index.bitmap.tor.IBitmapAndTor;
import rallemex.dorvefen.olap.index.bitmap.tor.IBitmapOrTor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.Nullable;

public class N_FastCrossjoinContext implements N_CancellingContext {
    private final N_MdxStatementRequestContext owner;
    private final S_FastCrossjoinContextRef    ref;
    /**
     * Initial tuple sets keyed by crossjoin set index, as given to initSet.
     */
    private final Map<Integer, S_FactTuplesDef> map = new ConcurrentHashMap<>();
    private final Map<N_FactPage, OlapBitmap>   bitmaps = new ConcurrentHashMap<>();
    /**
     * Filled on the first call to getSortedMeasureGroupsByRowSize and returned as is afterwards.
     */
    private       N_MeasureGroup[]        sortedMeasureGroups = null;
    private       N_FastCrossjoinReverseIndexContext reverseIndexContext = new N_FastCrossjoinReverseIndexContext();
    private Map<N_FactPage, List<OlapScalarEntityFactColumn>> nonEmptyBehaviorColumns = new ConcurrentHashMap<>();
    
    public N_FastCrossjoinContext(N_MdxStatementRequestContext owner, S_FastCrossjoinContextInitData data) {
        this.owner = owner;
        this.ref   = data.getRef();
        // Makes this node-side context the object that the shared ref points to.
        this.ref.setReferenced(this);
    }

    public N_MdxSessionContext getSessionContext() {
        return owner.getSessionContext();
    }

    public S_FastCrossjoinContextRef getRef() {
        return ref;
    }

    public N_Schema getSchemaContext() {
        return owner.getSchemaContext();
    }

    @Override
    public boolean isCancelling() {
        return owner.isCancelling();
    }

    public void init(N_FactPage factPage, OlapTupleDimensionality cjTupleDimensionality) {
        // The new bitmap is built on every call, but putIfAbsent stores only the first one per
        // page. A later init therefore does not reset filters already ANDed in.
        bitmaps.putIfAbsent(factPage, factPage.createGlobalBitmapForCj(owner.getMdxRequestContext(), cjTupleDimensionality));
    }

    public void initSet(int index, S_FactTuplesDef tuples) {
        this.map.put(index, tuples);
    }
    
    public OlapBitmap getGlobalBitmap(N_FactPage factPage) {
        return bitmaps.get(factPage);
    }

    public S_FactTuplesDef getInitialSet(int index) {
        return this.map.get(index);
    }
    
    public void addToGlobalFilter(N_FactPage factPage, IBitmapOrTor orTorFilter) {
        // An OR-tor with nothing added leaves the page's bitmap unchanged.
        if (orTorFilter.noAdds()) {
            return;
        }

        OlapBitmap bitmapFilter = orTorFilter.asBitmap();
            
        // A null filter or an all-ones filter removes no row, so the stored bitmap is kept.
        if (bitmapFilter == null || OlapOneBitmap.isOneBitmap(bitmapFilter)) {
            return;
        }
        
        // Intersects the page's current global bitmap with the filter and stores the result. This
        // relies on init having stored a bitmap for this page.
        IBitmapAndTor andTor = OlapBitmapAggregation.createOlapBitmapAndtor();
        andTor.addForAnd(bitmaps.get(factPage));
        andTor.addForAnd(bitmapFilter);
        bitmaps.put(factPage, andTor.asBitmap());
    }
    
    public N_MeasureGroup[] getSortedMeasureGroupsByRowSize(S_NonEmptyBehavior nonEmptyBehavior, Function<OlapFactMeasureGroupBaseManager, N_MeasureGroup> measureGroupF) {
        // The order is computed once, from the arguments of the first call. Later calls return the
        // cached array even if they pass a different nonEmptyBehavior.
        if (sortedMeasureGroups == null) {
            N_MeasureGroup[] measuregroups = nonEmptyBehavior.getNodes().stream()
                    .map(t -> measureGroupF.apply(t.getMeasureGroupRef()))
                    .toArray(N_MeasureGroup[]::new);
            Long[] measureGroupSize = Arrays.stream(measuregroups)
                    .map(n -> n.getRowCount())
                    .toArray(Long[]::new);
            // Sorts node positions by row count, ascending. Stream sorting is stable, so ties keep
            // node order. Example: row counts 500, 20, 3000 give the groups in the order 20, 500,
            // 3000.
            sortedMeasureGroups = IntStream.range(0, measuregroups.length)
                    .boxed()
                    .sorted((i, j) -> Long.compare(measureGroupSize[i], measureGroupSize[j]))
                    .map(pos -> measuregroups[pos])
                    .toArray(N_MeasureGroup[]::new);
        }
        return sortedMeasureGroups;
    }
    
    public void initCjTableContext(N_FactPage factPage) {
        map.forEach((setIndex, tuples) -> {
            // Set 0 is skipped. For the other sets, only the first tuple is checked, and a set
            // qualifies when that tuple has exactly one member.
            if (setIndex != 0) {
                IOlapTuple tuple = (IOlapTuple) tuples.get(0);
                if(tuple.getMemberCount() == 1) {
                    OlapHierarchy hierarchy = tuple.getMember(0).getHierarchy();
                    OlapHierarchy baseHierarchyIfAttribute = hierarchy.isAttributeOfHierarchy();
                    // For an attribute hierarchy, the reverse-index column is looked up by its
                    // base hierarchy's dimensionality index. The attribute hierarchy itself is
                    // still passed on so that rows can be mapped back to its members.
                    OlapHierarchy lookupHierarchy = baseHierarchyIfAttribute == null ? hierarchy : baseHierarchyIfAttribute;
                    OlapScalarEntityFactColumn column = factPage.getReverseIndexColumn(lookupHierarchy.getTupleDimensionalityIndex());
                    // The shared ref is marked for this set only when a column exists and the
                    // reverse-index context accepted the set.
                    if(column != null && reverseIndexContext.tryUsingReverseIndexForCrossjoin(hierarchy, baseHierarchyIfAttribute, setIndex, column, tuples))
                        ref.setUsingReverseIndexForNonEmpty(setIndex, hierarchy);
                }
            }
        });
    }


    /**
     * Tries to get a set of booleans representing rows to keep from a list of rows.
     * If no reduction is possible with accumulators or other optional reducers,
     * and if cj contains only one member on only one hierarchy,
     * then the only way to retrieve avalaible set for cj is no eval cellset
     */
    @Nullable
    public OlapBitmap getCjSubTableListReducer(int setIndex, OlapBitmap tupleListReducer,
            N_FastCrossjoinAndTor andTor, Function<S_FactTupleDef, Boolean> noEmptyCalculator) {
        // Returns null when no reverse-index column was registered for setIndex.
        return reverseIndexContext.getCjSubTableListReducer(setIndex, tupleListReducer, andTor, noEmptyCalculator);
    }
    

    public List<OlapScalarEntityFactColumn> getNonEmptyBehaviorColumns(S_NonEmptyBehavior nonEmptyBehavior, N_FactPage factPage) {
        // Computed once per fact page. A later call for the same page returns the cached list,
        // whatever nonEmptyBehavior it passes.
        List<OlapScalarEntityFactColumn> cols = nonEmptyBehaviorColumns.computeIfAbsent(factPage, (page) -> {
            List<OlapScalarEntityFactColumn> columns = new ArrayList<>();
            S_NonEmptyBehaviorNode node = nonEmptyBehavior.getNode(factPage.getMeasureGroupDef());
            List<OlapMeasureMember> measures = node.getMeasures();
            List<OlapMeasureMember> addedMeasures = new ArrayList<>();
            if (measures != null) {
                for (OlapMeasureMember measure : measures) {
                    S_MeasureRef[] refs = measure.getClusterRefs();
                    // Each measure must resolve to exactly one cluster ref that points to an
                    // S_MeasureDef. A missing def, another def type, or any other ref count
                    // throws.
                    if (refs.length == 1) {
                        Object def = refs[0].getReferenced();
                        if (def instanceof S_MeasureDef) {
                            OlapScalarEntityFactColumn col = factPage.getColumn((S_MeasureDef) def);
                            // Only columns reporting nulls are collected. The names of their
                            // measures are kept for the debug line below.
                            if (col.hasNulls()) {
                                columns.add(col);
                                addedMeasures.add(measure);
                            }
                        } else if (def == null)
                            throw new RuntimeException("internal error: unexpected missing def. for measure [" + measure.getNameX() + "]");
                        else
                            throw new RuntimeException("internal error: unexpected def. for measure [" + measure.getNameX() + "] [" + def.getClass().getName() + "]");
                    } else
                        throw new RuntimeException(
                                "internal error: unexpected missing ref. for measure [" + measure.getNameX() + "] [" + refs.length + "]");
                }
            }
            if (!addedMeasures.isEmpty()) {
                OlapFastCrossjoinIterator.LOGGER.debug("[fast-crossjoin] measure with null rows " //$NON-NLS-1$
                        + " [" + factPage.getName() + "] : " //$NON-NLS-1$ //$NON-NLS-2$
                        + addedMeasures.stream().map(OlapMember::getNameX).collect(Collectors.joining(", ")));//$NON-NLS-1$
            }
            return columns;
        });
        return cols;
    }
    
}
