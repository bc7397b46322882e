/*
 * Evaluates a crossjoin of several tuple sets lazily, producing combined tuples one at a time. The
 * constructors flatten nested crossjoins into one ordered list of source iterators, and nothing is
 * evaluated until the first safeNext call. At that point initIfNeeded drains every source into a
 * list. doSetupFastIterators then wraps each list in a CjFastListBaseIterator and prunes the lists
 * with auto-exist, attribute and non-empty bitmaps. It links the remaining lists into a chain with
 * pairwise reducers and builds the actual iterator, which setupFastIterators may wrap in an async
 * iterator. safeNext delegates to that iterator while enforcing itemLimit and cancellation, and in
 * tidy evaluation a small state machine forbids a second pass after reset.
 */
package rallemex.dorvefen.collection.olapiterator.fastcj;

import rallemex.common.collection.CdArrayList;
import rallemex.common.exception.programming.CdNotImplementedProgrammingException;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.utils.CdTimeUtils;
import rallemex.dorvefen.collection.OlapIterable;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.collection.olapiterator.OlapBaseIterator;
import rallemex.dorvefen.collection.olapiterator.OlapFilterIterator;
import rallemex.dorvefen.olap.entity.dimension.OlapDimensionality;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.eval.select.context.OlapFastCrossjoinContext;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * A null from safeNext marks the end of iteration, both when the combinations run out and when the
 * item limit or cancellation cuts it short.
 */
public class OlapFastCrossjoinIterator extends OlapBaseIterator<OlapTuple> {
    public static final Logger LOGGER = OlapLoggers.MDX_EVALUATION_FAST_CROSSJOIN;

    /**
     * These two flags pick the wrapper in setupFastIterators; with the values shown, only the
     * async wrapper is ever applied, and only when non-empty processing is requested.
     */
    public static final boolean PARALLEL_ACTIVATED = false;
    public static final boolean ASYNC_ACTIVATED = true;

    /**
     * The state values are consulted only when allowsMultipleIteration is false, to detect a reset
     * followed by another pass.
     */
    private static final int STATE_START = 0;
    private static final int STATE_NEXT = 1;

    private static final int STATE_NEXT_RESET = 2;

    /**
     * Static flags written during setup and shared by every instance; test_numberCombinatios is
     * the product of the tuple counts of the lists left in the chain.
     */
    public static boolean test_gotAttribute;
    public static int test_numberCombinatios;
    private final OlapFastCrossjoinContext context;
    private final OlapTupleDimensionalityCache cache;

    /**
     * Flattened source iterators; their order fixes the order of members inside each produced
     * tuple and the list index used by the bitmaps and the reverse-index map.
     */
    private final List<OlapIterator<? extends OlapTuple>> originalIterators;

    /**
     * False for tidy evaluation, where only one pass over the results is permitted.
     */
    private final boolean allowsMultipleIteration;
    private int state;

    /**
     * Stays null until doSetupFastIterators sets it from the first tuple of each materialized
     * list.
     */
    private OlapTupleDimensionality tupleDimensionality;
    /**
     * Built by initIfNeeded on the first safeNext call; it stays null when a source turns out
     * empty.
     */
    private CjFastActualBaseIterator actualIterator;
    /**
     * Once set to true it is never cleared, so safeNext returns null and fastEstimatedSize returns
     * 0 from then on.
     */
    private boolean isEmpty;
    /**
     * Number of tuples returned since the last reset, compared with itemLimit and used to space
     * out the cancellation checks.
     */
    private long memberCount;
    private long start;
    /**
     * Size summary for the debug log, for example " (2 x 3)".
     */
    private String infoSize;
    /**
     * -1 means no limit; any other value caps both the returned tuples and fastEstimatedSize.
     */
    private int itemLimit = -1;

    public OlapFastCrossjoinIterator(
            OlapFastCrossjoinContext context,
            List<? extends OlapIterable<? extends OlapTuple>> originalSets,
            @Nullable OlapTupleFilter filter
    ) {
        this.context = context;
        this.cache = context.getTupleDimensionalityCache();

        this.originalIterators = new ArrayList<>();
        // Each set passes through addAllIterators, so neutral sets are dropped and nested
        // crossjoins contribute their own sources instead of themselves.
        originalSets.forEach(t -> addAllIterators(originalIterators, t, filter));

        this.allowsMultipleIteration = !context.isForTidyEvaluation();

        this.state = STATE_START;
    }

    public OlapFastCrossjoinIterator(
            OlapFastCrossjoinContext context,
            List<OlapIterator<? extends OlapTuple>> originalIterators,
            int itemLimit
    ) {
        this.context = context;
        this.cache = context.getTupleDimensionalityCache();
        this.originalIterators = new ArrayList<>(originalIterators.size());
        this.itemLimit = itemLimit;
        // Each source is copied through newInstance, so the new crossjoin iterates its sources
        // without sharing their position with the iterator it was built from.
        originalIterators.forEach(t -> this.originalIterators.add(t.newInstance()));

        this.allowsMultipleIteration = !context.isForTidyEvaluation();

        this.state = STATE_START;
    }

    @Override
    public boolean isCrossjoin() {
        return true;
    }

    @Override
    @Nullable
    public OlapFastCrossjoinIterator fastCrossjoinForNonEmptyProcessing(OlapFastCrossjoinContext crossjoinContext) {
        // Builds a fresh iterator over the same sources with the given context, keeping the
        // current item limit.
        return new OlapFastCrossjoinIterator(crossjoinContext, originalIterators, itemLimit);
    }

    public boolean isDimensionalityOk() {
        // Compares each pair of sources once (j < i) and returns false as soon as two known
        // dimensionalities intersect; sources with a null dimensionality are never compared.
        for (int i = 0; i < originalIterators.size(); i++) {
            OlapIterator<? extends OlapTuple> it1 = originalIterators.get(i);
            OlapTupleDimensionality dim1 = it1.getTupleDimensionality();
            if (dim1 != null)
                for (int j = 0; j < i; j++) {
                    OlapIterator<? extends OlapTuple> it2 = originalIterators.get(j);
                    OlapTupleDimensionality dim2 = it2.getTupleDimensionality();
                    if (dim2 != null && dim1.intersects(dim2)) {
                        return false;
                    }
                }
        }

        return true;
    }

    @Override
    public OlapIterator<OlapTuple> head(int count) {
        // The copy gets a new context and its own limit, so calling head leaves this iterator
        // unchanged.
        OlapFastCrossjoinIterator another = newInstance();
        another.itemLimit = count;

        return another;
    }

    @Override
    public OlapFastCrossjoinIterator newInstance() {
        // A fresh context is taken for each copy, so the materialized lists and bitmaps of one
        // instance are not shared with the copy.
        OlapFastCrossjoinContext cContext = context.newInstanceForCrossjoinIterator();

        return new OlapFastCrossjoinIterator(cContext, originalIterators, itemLimit);
    }

    @Override
    public boolean mightHaveCalcMember() {
        // True as soon as any one source might hold a calculated member.
        for (OlapIterator<? extends OlapTuple> iterator : originalIterators) {
            if (iterator.mightHaveCalcMember()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        // An empty crossjoin reports no dimensionality at all.
        if (isEmpty) {
            return null;
        }

        if (tupleDimensionality == null) {
            // Before setup, the union of the sources' dimensionalities is recomputed on each call
            // and is not stored.
            OlapTupleDimensionality dim = null;
            for (OlapIterator<? extends OlapTuple> iterator : originalIterators) {
                OlapTupleDimensionality dim2 = iterator.getTupleDimensionality();
                dim = OlapTupleDimensionalityFactory.createUnionEx(cache, dim, dim2);
            }

            return dim;
        } else {
            return tupleDimensionality;
        }
    }

    @Override
    public long fastEstimatedSize() {
        if (isEmpty) {
            return 0L;
        }

        // The limit is returned as is, even when the product of the source sizes would be smaller.
        if (itemLimit != -1) {
            return itemLimit;
        }

        // The estimate is the product of the source estimates, for example 3 x 4 x 5 = 60; a
        // single unknown (-1) size makes the whole estimate -1.
        long size = 1L;
        for (OlapIterator<? extends OlapTuple> iterator : originalIterators) {
            long iSize = iterator.fastEstimatedSize();
            if (iSize == -1L) {
                return -1L;
            }

            size *= iSize;
        }

        return size;
    }

    @Nullable
    @Override
    public List<OlapMember> tryExtractMeasures(OlapHierarchy measureHierarchy) {
        // Delegates to the first source whose dimensionality intersects the measure hierarchy and
        // ignores any later sources.
        for (OlapIterator<? extends OlapTuple> iterator : originalIterators) {
            OlapTupleDimensionality dimensionality = iterator.getTupleDimensionality();
            if (dimensionality != null && dimensionality.intersects(measureHierarchy.getTupleDimensionality())) {
                return iterator.tryExtractMeasures(measureHierarchy);
            }
        }

        return null;
    }

    @Override
    public boolean isMembersCrossjoin() {
        // True only when no source with a known dimensionality spans more than one hierarchy, so
        // every source yields single-member tuples.
        for (OlapIterator<? extends OlapTuple> iterator : originalIterators) {
            OlapTupleDimensionality tupleDimensionality = iterator.getTupleDimensionality();
            if (tupleDimensionality != null && tupleDimensionality.cardinality() > 1) {
                return false;
            }
        }

        return true;
    }

    @Override
    public OlapBaseIterator<OlapTuple> decorateMemberCrossjoin(Function<OlapIterator<OlapMember>, OlapIterator<OlapMember>> t) {
        // The function receives each source cast to a member iterator, and the resulting list
        // becomes the sources of a new crossjoin with the same context and limit.
        List<OlapIterator<? extends OlapTuple>> iterators = originalIterators.stream()
                                                                             .map(i -> t.apply((OlapIterator<OlapMember>) i))
                                                                             .collect(Collectors.toUnmodifiableList());

        return new OlapFastCrossjoinIterator(context, iterators, itemLimit);
    }

    @Override
    public void reset() {
        // Restarts the timing and the count, but the materialized lists and the pruning done
        // during setup are kept; only the actual iterator is rewound.
        start = System.currentTimeMillis();

        memberCount = 0L;
        if (actualIterator != null) {
            actualIterator.reset();
        }

        // In tidy mode a reset after tuples were read moves the state to STATE_NEXT_RESET, so the
        // next safeNext throws; a reset before the first read keeps STATE_START.
        if (!allowsMultipleIteration) {
            switch (state) {
                case STATE_START:
                case STATE_NEXT_RESET:
                    break;

                case STATE_NEXT:
                    state = STATE_NEXT_RESET;
                    break;

                default:
                    throw new IllegalStateException("internal error: unexpected state [" + state + "]");
            }
        }
    }

    @Nullable
    @Override
    protected OlapTuple safeNext() {
        // STATE_START becomes STATE_NEXT on the first read; a read after a reset that followed
        // reading fails here.
        if (!allowsMultipleIteration) {
            switch (state) {
                case STATE_START:
                    state = STATE_NEXT;
                    break;

                case STATE_NEXT:
                    break;

                case STATE_NEXT_RESET:
                    throw new RuntimeException("internal error: unexpected fast-crossjoin multiple iterations");

                default:
                    throw new IllegalStateException("internal error: unexpected state [" + state + "]");
            }
        }

        // Materialization and setup happen here, on the first read, and not in the constructor.
        initIfNeeded();

        // memberCount is checked before reading, so with itemLimit 2 the third call returns null
        // without advancing the actual iterator.
        if (isEmpty || actualIterator.isEmpty() || (itemLimit != -1 && memberCount >= itemLimit)) {
            return null;
        }

        OlapTuple next = actualIterator.next();
        // A null from the actual iterator means all combinations were produced, so the timing is
        // logged once at that point.
        if (next == null) {
            log();
        } else if ((++memberCount % 1000L == 0L) && context.isCancelling()) {
            return null;
        }

        return next;
    }

    private void log() {
        long duration = System.currentTimeMillis() - start;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[fast-crossjoin] completed in " + CdTimeUtils.formatMillis(duration));

            // infoSize holds the sizes after optimization, or the raw sizes when setup stopped
            // before optimizing.
            actualIterator.logInfo(LOGGER, infoSize);
        }
    }

    private void initIfNeeded() {
        // Runs once: either actualIterator gets built or isEmpty becomes true, and both conditions
        // block a second run.
        if (actualIterator == null && !isEmpty) {
            LOGGER.debug("[fast-crossjoin] started");

            List<List<OlapTuple>> setAsList = new ArrayList<>();
            for (OlapIterator<? extends OlapTuple> iter : originalIterators) {
                // Sources are expected to have been flattened already by addAllIterators.
                if (iter instanceof OlapFastCrossjoinIterator) {
                    throw new CdShouldNotBeHereProgrammingException();
                }

                // The size estimate is used only as the initial list capacity; -1 falls back to
                // the default capacity.
                int initialCapacity = (int) iter.fastEstimatedSize();
                List<OlapTuple> tupleList = (initialCapacity == -1) ? new ArrayList<>() : new ArrayList<>(initialCapacity);
                // Each source is reset before draining, so the whole set is read from its first
                // tuple.
                iter.reset();

                OlapTuple tuple;
                while ((tuple = iter.next()) != null) {
                    tupleList.add(tuple);
                }

                // One empty source makes the whole crossjoin empty, so the remaining sources are
                // not materialized.
                if (!tupleList.isEmpty()) {
                    setAsList.add(tupleList);
                } else {
                    isEmpty = true;

                    LOGGER.debug("[fast-crossjoin] got empty set");
                    return;
                }
            }

            // Builds the log text from the list sizes, for example sizes 2 and 3 give " (2 x 3)".
            infoSize = setAsList.stream().map(i -> i.size() + "").collect(Collectors.joining(" x ", " (", ")"));
            LOGGER.debug("[fast-crossjoin] sets materialized" + infoSize);

            setupFastIterators(setAsList);

            // The listener is notified only after the setup has completed, so it sees the
            // non-empty behavior that was finally chosen.
            OlapInstrExecListener listener = context.getInstrExecListener();
            if (listener != null) {
                listener.onFastCrossjoinNonEmptyBehavior(context.logNonEmptyBehavior());
            }

            LOGGER.debug("[fast-crossjoin] non-empty behavior : " + context.logNonEmptyBehavior());
            LOGGER.debug("[fast-crossjoin] setup finished ");
        }
    }

    private void addAllIterators(
            List<OlapIterator<? extends OlapTuple>> iterators,
            OlapIterable<? extends OlapTuple> t,
            @Nullable OlapTupleFilter filter
    ) {
        // Neutral sets contribute nothing to the product, so they are skipped.
        if (t.isNeutralElement()) {
            return;
        }

        OlapIterator<? extends OlapTuple> iter = t.getIterator(false);

        // A nested crossjoin is replaced by its own sources, which keeps the source list flat.
        if (iter instanceof OlapFastCrossjoinIterator iterator) {
            originalIterators.addAll(iterator.originalIterators);
        } else {
            // A filter iterator that applies the same filter as the one passed in and wraps a
            // crossjoin is unwrapped to that crossjoin's sources; every other iterator is kept as
            // it is.
            if (filter != null && iter instanceof OlapFilterIterator filterIterator) {
                if (filterIterator.getFilter().sameFilter(filter)
                    && filterIterator.getUnderlyingIterator() instanceof OlapFastCrossjoinIterator)
                {
                    OlapFastCrossjoinIterator crossjoinIterator = (OlapFastCrossjoinIterator) filterIterator.getUnderlyingIterator();
                    originalIterators.addAll(crossjoinIterator.originalIterators);
                } else {
                    iterators.add(iter);
                }
            } else {
                iterators.add(iter);
            }
        }
    }

    private void setupFastIterators(List<List<OlapTuple>> setAsList) {
        // The parallel or async wrapper is added only when non-empty processing is requested and
        // doSetupFastIterators returned true. That means a full CjFastActualIterator was built,
        // which the cast requires. A false return means either empty, or a
        // CjFastActualSingleItemIterator that must not be wrapped.
        if (context.hasNonEmpty()) {
            if (doSetupFastIterators(setAsList, PARALLEL_ACTIVATED)) {
                if (PARALLEL_ACTIVATED) {
                    LOGGER.debug("[fast-crossjoin] *** parallel *** activated");
                    actualIterator = new CjFastActualParallelIteratorNG(context, (CjFastActualIterator) actualIterator, itemLimit);
                } else if (ASYNC_ACTIVATED) {
                    LOGGER.debug("[fast-crossjoin] *** async. *** activated");
                    actualIterator = new CjFastActualAsyncIterator(context, (CjFastActualIterator) actualIterator, itemLimit);
                }
            } else {
                LOGGER.debug("[fast-crossjoin] *** async. *** not activated : empty");
            }
        } else {
            doSetupFastIterators(setAsList, false);
        }

        // Positions the built iterator at its first combination; when setup found the crossjoin
        // empty, no iterator may have been built, so the reset is skipped.
        if (!isEmpty) {
            actualIterator.reset();
        }
    }

    /**
     * Returns true only when a full CjFastActualIterator was built; it returns false both when the
     * result is empty and when only single-item lists remain.
     */
    private boolean doSetupFastIterators(List<List<OlapTuple>> setAsList, boolean isParallel) {
        LOGGER.debug("[fast-crossjoin] setup started");

        // The context may already know that the non-empty result is empty, and then no lists are
        // built at all.
        if (context.isNonEmptyZero()) {
            isEmpty = true;
            return false;
        }

        // check number of tuples in each set
        OlapTupleDimensionality partialDimensionality = null;
        for (int i = 0; i < setAsList.size(); i++) {
            if (setAsList.isEmpty()) {
                isEmpty = true;
                return false;
            }

            // The dimensionality of each list is taken from its first tuple; initIfNeeded
            // guarantees that every list has at least one tuple.
            partialDimensionality = OlapTupleDimensionalityFactory.createUnionEx(cache, partialDimensionality, setAsList.get(i)
                                                                                                                        .get(0)
                                                                                                                        .getTupleDimensionality());
        }

        tupleDimensionality = partialDimensionality;

        ArrayList<CjFastListBaseIterator> iteratorList = new CdArrayList<>(setAsList.size());
        // Passing i keeps each wrapper tied to its source position, which later steps use to index
        // bitmaps and the reverse-index map.
        IntStream.range(0, setAsList.size()).forEach(i -> iteratorList.add(CjFastListBaseIterator.create(context, setAsList.get(i), null, i)));
        LOGGER.debug("[fast-crossjoin] iterators created");

        // posIntTuple is the offset of each list's members inside a combined tuple; member counts
        // of 1, 2 and 1 give offsets 0, 1 and 3.
        int posIntTuple = 0;
        for (int i = 0; i < iteratorList.size(); i++) {
            CjFastListBaseIterator iter = iteratorList.get(i);

            OlapDimensionality iterDimensionality = context.toDimensionality(iter.getTupleDimensionality());
            iter.setDimensionality(iterDimensionality);
            iter.setCurrenTuplePos(posIntTuple);

            posIntTuple += iter.getTupleNumberOfMembers();
        }

        ///////
        // applyAutoExist
        ///////
        if (applyAutoExistsForOneTupleList(iteratorList)) {
            isEmpty = true;
            return false;
        }

        ///////
        // attributes
        ///////
        boolean mdxCrossjoinWithAttributes = context.getRequestProperties()
                                                    .isMdxCrossjoinWithAttributes();
        // Attribute handling runs only when the request properties enable it.
        if (mdxCrossjoinWithAttributes && setupAttributes(iteratorList)) {
            isEmpty = true;
            return false;
        }

        ///////
        // filter by filter
        ///////
        if (setupNonEmpty(iteratorList)) {
            isEmpty = true;
            return false;
        }

        // filter iterators for one tuple
        List<CjFastListBaseIterator> oneIter = iteratorList.stream()
                                                           .filter(OlapFastCrossjoinIterator::canBeFilterOutOfCrossjoin)
                                                           .collect(Collectors.toList());
        List<CjFastListBaseIterator> actualIter = iteratorList.stream()
                                                              .filter(t -> !canBeFilterOutOfCrossjoin(t))
                                                              .collect(Collectors.toList());
        // When every list holds one tuple, the result is a single combination; a false return here
        // tells setupFastIterators not to apply the wrapper cast.
        if (actualIter.isEmpty()) {
            actualIterator = new CjFastActualSingleItemIterator(oneIter, tupleDimensionality);
            return false;
        }

        // check setup part
        partialDimensionality = null;
        // Links the remaining lists into a chain: the first becomes a first iterator, which
        // replaces it in the list, and the later ones get reducer caches. Each one records the
        // union of dimensionalities up to itself and a link to the next list, and the last list
        // gets null.
        for (int i = 0; i < actualIter.size(); i++) {
            CjFastListBaseIterator iter = actualIter.get(i);
            if (iter.isInitialBitMapWasNull() && context.hasNonEmpty()) {
                iter.addOnTheFlyReducer(new CjFastListBaseIterator.NoneEmpty(context, iter.index));
                throw new RuntimeException("ouch!");
            }

            if (i == 0) {
                iter = iter.toFirstIterator();
                actualIter.set(0, iter);

                if (isParallel) {
                    iter.addCacheForOnTheFlyReducer(isParallel);
                }
            } else {
                iter.addCacheForOnTheFlyReducer(isParallel);
            }

            CjFastListBaseIterator nextIter = (i == actualIter.size() - 1) ? null : actualIter.get(i + 1);
            partialDimensionality = OlapTupleDimensionalityFactory.createUnionEx(cache, partialDimensionality, iter.getTupleDimensionality());

            iter.setIndex(i);
            iter.setPartialDimensionality(partialDimensionality);
            iter.setNext((CjFastListIterator) nextIter);
        }

        // Hierarchy positions listed here are marked with a quote in the size log and are skipped
        // in addReducers for pairs that both use the reverse index.
        HashMap<Integer, OlapHierarchy> reverseIndexMap = context.reverseIndexMap();
        reverseIndexMap.forEach((key, value) -> LOGGER.debug("[fast-crossjoin] using reverse index for " + key + " (" + value.getNameX() + ")"));

        LOGGER.debug("[fast-crossjoin] adding reducers");
        // Reducers are attached after the chain is linked, since addReducers casts every list
        // after the first to CjFastListIterator.
        addReducers(actualIter);

        test_gotAttribute = false;
        if (actualIter.stream().anyMatch(CjFastListBaseIterator::isAttributeIterator)) {
            LOGGER.debug("[fast-crossjoin] attributes found (crossjoin)");
            test_gotAttribute = true;
        }

        // Sizes after optimization, with a quote after each position that uses a reverse index,
        // for example " (4 x 10')".
        infoSize = IntStream.range(0, actualIter.size()).mapToObj(pos -> actualIter.get(pos).getTuplesCount() + ((reverseIndexMap.containsKey(pos)) ? "'" : ""))
                            .collect(Collectors.joining(" x ", " (", ")"));
        LOGGER.debug("[fast-crossjoin] sets optimized " + infoSize);

        // Product of the remaining list sizes; sizes 2, 3 and 4 give 24.
        test_numberCombinatios = actualIter.stream()
                                           .map(CjFastListBaseIterator::getTuplesCount)
                                           .reduce(1, (a, b) -> a * b);

        actualIterator = new CjFastActualIterator(actualIter, oneIter, tupleDimensionality);

        return true;
    }

    /**
     * A list can leave the chain only when it holds exactly one tuple and is not an attribute
     * iterator.
     */
    private static boolean canBeFilterOutOfCrossjoin(CjFastListBaseIterator iter) {
        return !canNeverBeFilterOut(iter) && iter.getTuplesCount() == 1;
    }

    private static boolean canNeverBeFilterOut(CjFastListBaseIterator iter) {
        return iter.isAttributeIterator();
    }

    private boolean setupAttributes(List<CjFastListBaseIterator> iteratorList) {
        // For each base hierarchy, only the first single-member list on it gets a helper that
        // collects all the other lists. Once every helper has run setup, the method returns true
        // if any list ended up empty.
        HashMap<OlapHierarchy, CjAttributesCrossjoinHelper> attributes = new HashMap<>();
        for (int i = 0; i < iteratorList.size(); i++) {
            CjFastListBaseIterator iterI = iteratorList.get(i);

            OlapHierarchy hierarchyI = iterI.getOlapHierarchy();
            if (iterI.getTupleNumberOfMembers() == 1 && hierarchyI.isBase()) {
                if (!attributes.containsKey(hierarchyI)) {
                    for (int j = 0; j < iteratorList.size(); j++) {
                        if (i != j) {
                            CjFastListBaseIterator iterJ = iteratorList.get(j);

                            attributes.computeIfAbsent(hierarchyI, o -> new CjAttributesCrossjoinHelper(iterI)).add(iterJ);
                        }
                    }
                }
            }
        }

        attributes.forEach((olapHierarchy, crossjoins) -> crossjoins.setup(iteratorList));

        boolean empty = iteratorList.stream().anyMatch(i -> i.tupleList.isEmpty());
        return empty;
    }

    private boolean applyAutoExistsForOneTupleList(ArrayList<CjFastListBaseIterator> iteratorList) {
        // Takes each list with one tuple that does not always exist and pairs it with every other
        // list. A bitmap-based filter narrows the other list's initial bitmap, or returns true
        // when that bitmap is null or empty; otherwise an on-the-fly reducer is added. intSet
        // records which lists were narrowed.
        Set<Integer> intSet = new HashSet<>();
        for (int i = 0; i < iteratorList.size(); i++) {
            CjFastListBaseIterator iterI = iteratorList.get(i);

            OlapTuple iterISingleTuple = iterI.getOneTuple();
            if (iterI.getTuplesCount() == 1 && !iterISingleTuple.existAllways()) {
                for (int j = 0; j < iteratorList.size(); j++) {
                    if (j == i) {
                        continue;
                    }

                    CjFastListBaseIterator iterJ = iteratorList.get(j);
                    // The last argument is true only when there is no item limit.
                    CjFastTwoFilter autoExist = CjFastTwoAutoExistBuilder.createBitmapBased(context, iterI, iterJ, itemLimit == -1);
                    if (autoExist != null) {
                        if (autoExist.isBitmapBased()) {
                            OlapBitmap bitmap2 = autoExist.getBitmap(iterISingleTuple, 0);
                            if (bitmap2 == null || bitmap2.isEmpty()) {
                                // la crossjoin est vide
                                return true;
                            }

                            // A bitmap whose cardinality equals the list's tuple count removes
                            // nothing, so the list is left untouched.
                            if (bitmap2.cardinality() != iterJ.getTuplesCount()) {
                                if (bitmap2.cardinality() == 1L && iterJ.getTuplesCount() != 1) {
                                    i = j;
                                }

                                iterJ.resetInitialBitmap(bitmap2);
                                intSet.add(j);
                            }
                        } else {
                            iterJ.addOnTheFlyReducer((tuple2, index2) -> autoExist.isNoEmpty(iterISingleTuple, tuple2, 0, index2));
                        }
                    }
                }
            }
        }

        if (!intSet.isEmpty() && context.hasNonEmpty()) {
            throw new CdNotImplementedProgrammingException();
        }

        return false;
    }

    private boolean setupNonEmpty(ArrayList<CjFastListBaseIterator> iteratorList) {
        // When non-empty processing is requested, the context computes one bitmap per list from
        // the materialized tuples; the limit argument is 1000 whenever an item limit is set,
        // otherwise -1. An empty list of bitmaps means the result is empty.
        if (context.hasNonEmpty()) {
            List<List<OlapTuple>> setAsList = iteratorList.stream().map(iter -> iter.tupleList).collect(Collectors.toList());
            List<Boolean> canNeverBeFilterOut = iteratorList.stream()
                                                            .map(OlapFastCrossjoinIterator::canNeverBeFilterOut)
                                                            .collect(Collectors.toList());

            List<OlapBitmap> bitmaps = context.fastcrossjoin_init(setAsList, canNeverBeFilterOut, tupleDimensionality, itemLimit == -1 ? -1 : 1000);
            if (bitmaps.isEmpty()) {
                return true;
            }

            // Bitmaps follow the order of the lists, so bitmap i narrows list i, and
            // setInitialBitmap is called before each reset.
            for (int i = 0; i < iteratorList.size(); i++) {
                CjFastListBaseIterator cjFastListBaseIterator = iteratorList.get(i);
                cjFastListBaseIterator.setInitialBitmap();
                cjFastListBaseIterator.resetInitialBitmap(bitmaps.get(i));
            }
        }

        return false;
    }

    private void addReducers(List<CjFastListBaseIterator> iteratorList) {
        // Each pair i < j is considered once, and the reducer is attached to the earlier list i;
        // pairs that both use the reverse index are skipped.
        for (int i = 0; i < iteratorList.size(); i++) {
            CjFastListBaseIterator iterI = iteratorList.get(i);

            for (int j = i + 1; j < iteratorList.size(); j++) {
                CjFastListIterator iterJ = (CjFastListIterator) iteratorList.get(j);
                if (context.bothUsingReverseIndexForEmpty(i, j, iterI.getOlapHierarchy(), iterJ.getOlapHierarchy())) {
                    continue;
                }

                // This local start times only the reducer creation and shadows the field that
                // times the whole iteration.
                long start = System.currentTimeMillis();
                CjFastTwoReducer reducer = CjFastTwoReducer.create(context, iterI, iterJ);
                if (reducer != null) {
                    iterI.addReducer(reducer);

                    LOGGER.debug("[fast-crossjoin] add reducer for (" + i + ", " + j + ") - " + CdTimeUtils.formatMillisEx(start));
                }
            }
        }
    }

    @Override
    public List<List<OlapTuple>> asCrossjoinMaterializedTuples() {
        List<List<OlapTuple>> converted = new ArrayList<>();

        for (int ii = 0; ii < originalIterators.size(); ii++) {
            List<OlapTuple> tuples = new ArrayList<>();

            OlapIterator<? extends OlapTuple> axisTuples = originalIterators.get(ii);
            axisTuples.reset();

            OlapTuple tuple;
            while ((tuple = axisTuples.next()) != null) {
                tuples.add(tuple);
            }

            converted.add(tuples);
        }

        return converted;
    }
}
