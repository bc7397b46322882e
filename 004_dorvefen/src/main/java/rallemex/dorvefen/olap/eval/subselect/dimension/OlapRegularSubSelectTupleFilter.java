/*
 * Decides whether members and tuples pass a sub-select given as a list of axes, each a list of
 * tuples. The constructor reads the first tuple of each axis to derive per-axis dimension bitsets,
 * their shared accumulator and the combined tuple dimensionality, so each axis must hold at least
 * one tuple. For each distinct tuple dimensionality, accept builds one exists filter and caches
 * it. The lookup is unlocked, while creation is synchronized and checks again. A built filter
 * chains, for each axis overlapping the tuple's dimensions, a sub-select exists filter limited to
 * the overlap. The class also exposes the axes, caches the defined members per hierarchy, and
 * iterates members outside dimensions that more than one axis uses.
 */
package rallemex.dorvefen.olap.eval.subselect.dimension;

import rallemex.common.utils.CdTimeUtils;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.result.slicer.OlapSlicerExistsFilterFactory;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.IOlapTuple;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.dorvefen.olap.eval.filter.dimension.IOlapSimpleExistsFilter;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapChainedSimpleExistsFilter;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapSimpleEmptyExistsFilter;
import rallemex.dorvefen.olap.index.bitmap.OlapBitSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

public class OlapRegularSubSelectTupleFilter extends OlapSubSelectTupleFilter {

    private final OlapTupleDimensionalityCache cache;
    private final List<List<OlapTuple>> subSelectAxes;
    private final boolean hasCalcMember;
    /**
     * Holds one filter per tuple-dimensionality bitset, which relies on OlapBitSet equality and
     * hashing for lookups.
     */
    private final Map<OlapBitSet, IOlapSimpleExistsFilter> filters = new ConcurrentHashMap<>();
    private final Map<OlapHierarchy, List<OlapMember>> cachedDefinedMember = new ConcurrentHashMap<>();
    /**
     * Holds one entry per axis, in axis order, so index i lines up with subSelectAxes.get(i) in
     * createFilter.
     */
    private final List<OlapBitSet> dimDimensionalities = new ArrayList<>();
    private final OlapBitSet dimDimensionality;
    private final OlapTupleDimensionality tupleDimensionality;
    /**
     * This field is not final because it is filled lazily on the first forEachNoCollidingMember
     * call.
     */
    private OlapBitSet collidingDimensionality;

    public OlapRegularSubSelectTupleFilter(OlapTupleDimensionalityCache cache, List<List<OlapTuple>> axes) {
        this.cache = cache;
        this.subSelectAxes = axes;
        // hasCalcMember must run before any filter is built, because every created sub-select
        // filter receives it.
        this.hasCalcMember = hasCalcMember();
        this.dimDimensionality = fillDimDimensionality();
        this.tupleDimensionality = setupTupleDimensionality();
    }

    @Override
    public String getName() {
        return "sub-select-dimension";
    }

    @Override
    public boolean isFilteringHierarchy(OlapHierarchy hierarchy) {
        return tupleDimensionality.isIn(hierarchy);
    }

    @Override
    public boolean isAccepting(OlapMember member) {
        return accept(member);
    }

    @Override
    public boolean isAccepting(IOlapTuple tuple) {
        return accept(tuple);
    }

    private boolean accept(IOlapTuple tuple) {
        // This fast path needs no lock, because reads from a ConcurrentHashMap are thread-safe.
        // Only a miss goes to the synchronized creation.
        IOlapSimpleExistsFilter filter = filters.get(tuple.getTupleDimensionality().asBitSet());
        if (filter == null) {
            filter = getOrCreateFilter(tuple);
        }
        return filter.isAccepting(tuple);
    }

    private synchronized IOlapSimpleExistsFilter getOrCreateFilter(IOlapTuple tuple) {
        OlapTupleDimensionality tupleDimensionality = tuple.getTupleDimensionality();
        // The second lookup under the lock keeps two threads that missed together from both
        // building a filter for the same dimensionality.
        IOlapSimpleExistsFilter filter = filters.get(tupleDimensionality.asBitSet());
        if (filter == null) {
            long start = System.currentTimeMillis();
            filter = createFilter(tuple);
            filters.put(tupleDimensionality.asBitSet(), filter);
            CdTimeUtils.formatMillisEx(start);
            int i = 0;
        }
        return filter;
    }

    private IOlapSimpleExistsFilter createFilter(IOlapTuple tuple) {
        OlapBitSet tupleDimDimensionality = createDimDimensionality(tuple);
        // When the tuple shares no dimension with the sub-select, the shared empty filter is used,
        // and it is cached like any other filter.
        if (!tupleDimDimensionality.intersects(dimDimensionality)) {
            return OlapSimpleEmptyExistsFilter.INSTANCE;
        }

        if (!filters.isEmpty()) {
            // reuse a filter already built for the part of the tuple's dimensionality covered by the sub-select
            OlapBitSet interTupleDimensionality = new OlapBitSet();
            // The key is the union of every axis's tuple-dimensionality bitset, intersected with
            // the tuple's. For example, axes over {0} and {2} and a tuple over {0,1,2} give key
            // {0,2}.
            subSelectAxes.forEach(axis -> interTupleDimensionality.or(axis.get(0).getTupleDimensionality().asBitSet()));
            interTupleDimensionality.and(tuple.getTupleDimensionality().asBitSet());
            IOlapSimpleExistsFilter filter = filters.get(interTupleDimensionality);
            if (filter != null) {
                return filter;
            }
        }

        OlapChainedSimpleExistsFilter chainFilter = new OlapChainedSimpleExistsFilter();
        for (int dimIndex = tupleDimDimensionality.nextSetBit(0); dimIndex >= 0; dimIndex = tupleDimDimensionality.nextSetBit(dimIndex + 1)) {
            for (int i = 0; i < dimDimensionalities.size(); i++) {
                OlapBitSet subDimDim = dimDimensionalities.get(i);
                // An axis contributes only when it overlaps the tuple's dimensions, and its filter
                // is limited to the overlap. For example, axis {1,3} with tuple {3,4} gives
                // matchinDim {3}.
                if (tupleDimDimensionality.intersects(subDimDim)) {
                    OlapBitSet matchinDim = new OlapBitSet(subDimDim);
                    matchinDim.and(tupleDimDimensionality);
                    IOlapSimpleExistsFilter filter = OlapSlicerExistsFilterFactory.createSubSelect(null, cache, tuple, matchinDim, subSelectAxes.get(i), false, hasCalcMember);
                    chainFilter.addFilter(filter);
                }
            }

        }
        return chainFilter.simplify();
    }

    private OlapTupleDimensionality setupTupleDimensionality() {
        // The accumulator starts as null, so the first axis's or receives null. With no axes the
        // result stays null.
        OlapTupleDimensionality dim = null;
        for (int i = 0; i < subSelectAxes.size(); i++) {
            List<OlapTuple> olapTuples = subSelectAxes.get(i);
            OlapTuple firstTuple = olapTuples.get(0);
            dim = firstTuple.getTupleDimensionality().or(dim);
        }
        return dim;
    }

    /**
     * Returns true as soon as any tuple on any axis reports a calculated member.
     */
    private boolean hasCalcMember() {
        for (int idx = 0; idx < this.subSelectAxes.size(); idx++) {
            List<OlapTuple> axe = this.subSelectAxes.get(idx);
            for (int i = 0; i < axe.size(); i++) {
                if (axe.get(i).hasCalcMember()) {
                    return true;
                }
            }
        }
        return false;
    }

    private OlapBitSet fillDimDimensionality() {
        OlapBitSet dimDimensionality = new OlapBitSet();
        for (int i = 0; i < this.subSelectAxes.size(); i++) {
            List<OlapTuple> olapTuples = this.subSelectAxes.get(i);
            OlapTuple firstTuple = olapTuples.get(0);
            // The shared accumulator is handed to each axis's first tuple and then returned as
            // dimDimensionality. Each axis's own bitset goes into dimDimensionalities in axis
            // order.
            firstTuple.setDimensionBitSet(dimDimensionality);
            OlapBitSet listDimDimensionality = createDimDimensionality(firstTuple);
            dimDimensionalities.add(listDimDimensionality);
        }
        return dimDimensionality;
    }

    @Override
    public List<List<OlapTuple>> getDefinition() {
        return subSelectAxes;
    }

    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return tupleDimensionality;
    }

    @Override
    @Nullable
    public OlapTupleSet<OlapTuple> getAxisForMdxFunction(int number) {
        // Negative or out-of-range axis numbers return null instead of throwing.
        if (number >= 0 && number < subSelectAxes.size()) {
            List<OlapTuple> axis = subSelectAxes.get(number);
            return OlapSetFactory.instance(axis);
        }
        return null;
    }

    @Override
    public void forEachNoCollidingMember(Consumer<OlapMember> consumer, Predicate<OlapMember> filter) {
        // The colliding dimensions are computed once and then reused, because the axes never
        // change after construction.
        if (collidingDimensionality == null) {
            collidingDimensionality = calculateCollidingDimensionality();
        }
        for (int idx = 0; idx < this.subSelectAxes.size(); idx++) {
            List<OlapTuple> axe = this.subSelectAxes.get(idx);
            for (int i = 0; i < axe.size(); i++) {
                OlapTuple olapTuple = axe.get(i);
                // A member reaches the consumer only if the caller's filter accepts it and its
                // dimensionality index is not shared between axes.
                olapTuple
                        .forEach(
                                consumer,
                                member -> filter.test(member)
                                        && !collidingDimensionality.get(member.getTupleDimensionalityIndex())
                        );
            }
        }
    }

    @Override
    public List<OlapMember> getDefinedMembers(OlapHierarchy hierarchy) {
        // Results are cached per hierarchy for the filter's lifetime. Members keep axis and tuple
        // order, duplicates are kept, and tuples without a member on that hierarchy are skipped.
        return cachedDefinedMember.computeIfAbsent(hierarchy, hier -> {
            List<OlapMember> list = new ArrayList<>();
            for (List<OlapTuple> axe : subSelectAxes) {
                for (OlapTuple olapTuple : axe) {
                    @Nullable OlapMember m = olapTuple.getMember(hierarchy);
                    if (m != null) {
                        list.add(m);
                    }
                }
            }
            return list;
        });
    }

    /**
     * Collects every bit set in at least two axes' bitsets. For example, {0,1}, {1,2} and {3} give
     * {1}.
     */
    private OlapBitSet calculateCollidingDimensionality() {
        OlapBitSet res = new OlapBitSet();

        for (int i = 0; i < dimDimensionalities.size(); i++) {
            OlapBitSet bitSet = dimDimensionalities.get(i);
            for (int j = i + 1; j < dimDimensionalities.size(); j++) {
                OlapBitSet bitSet2 = dimDimensionalities.get(j);
                if (bitSet.intersects(bitSet2)) {
                    OlapBitSet and = OlapBitSet.and(bitSet, bitSet2);
                    res.or(and);
                }
            }
        }
        return res;
    }
}
