/*
 * Maps fact rows back to positions in crossjoin tuple sets through a reverse-index column, so a
 * set's kept positions can be narrowed to those that occur in the facts.
 * tryUsingReverseIndexForCrossjoin registers a set: its column, hierarchy, tuples, and a map from
 * member data-handler index to position plus one. getCjSubTableListReducer then scans the fact
 * rows chosen by an and-tor and marks the positions reached. Non-leaf members go through a
 * supplied non-empty check instead. All per-set state sits in concurrent maps keyed by set index.
 */
package rallemex.dorvefen.cluster.node.context;

import rallemex.dorvefen.cluster.node.facts.N_FastCrossjoinAndTor;
import rallemex.dorvefen.cluster.shared.schema.S_FactTupleDef;
import rallemex.dorvefen.cluster.shared.schema.S_FactTuplesDef;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.memory.IOlapMemoryLevelMember;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.IOlapTuple;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.concise.OlapConciseBitmap;

import gnu.trove.TIntIntHashMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.IntConsumer;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.RoaringBitmap;

public class N_FastCrossjoinReverseIndexContext {
    public static final Logger LOGGER = Logger.getLogger(N_FastCrossjoinReverseIndexContext.class);
    /**
     * When false, no set is registered, so getCjSubTableListReducer returns null for every set.
     */
    public static boolean ACTIVATED_ALGO = true;
    
    private final Map<Integer, OlapScalarEntityFactColumn> mapReverseIndexColumns = new ConcurrentHashMap<>();
    /**
     * Positions are stored plus one, so a get result of 0 (an absent key) means "not in the set",
     * as the > 0 checks below rely on.
     */
    private final Map<Integer, TIntIntHashMap>        mapHierUniqueIdx2SetPos     = new ConcurrentHashMap<>();
    /**
     * Positions of tuples whose member is not on the last level. A leaf index cannot reach them,
     * so they are checked one by one.
     */
    private final Map<Integer, OlapConciseBitmap> noLastMembers = new ConcurrentHashMap<>();
    private final Map<Integer, S_FactTuplesDef> tuplesMap = new ConcurrentHashMap<>();
    /**
     * Registration order: the first registered set gets 0, the next gets 1.
     */
    private final Map<Integer, Integer> positions = new ConcurrentHashMap<>();
    private final Map<Integer, OlapHierarchy>      hierarchies                 = new ConcurrentHashMap<>();
    private final Map<Integer, OlapHierarchy> attributeBaseHierarchies = new ConcurrentHashMap<>();
    
    
    public static int getIndexForMember(OlapMember member) {
        return member.getDataHandlerIdx();
    }

    public static OlapMember getMemberFromIndex(IOlapMemoryLevelMember dataHandler, int index) {
        return dataHandler.getMember(index);
    }
    
    public boolean tryUsingReverseIndexForCrossjoin(OlapHierarchy hierarchy, OlapHierarchy attributeOfHierarchy, int setIndex, @Nullable OlapScalarEntityFactColumn column, S_FactTuplesDef tuples) {
        if (column != null) {
            // A set made of a single tuple that is all-for-facts is not registered.
            if (tuples.size() == 1 && tuples.get(0).isAllForFacts())
                return false;
            if (ACTIVATED_ALGO) {
                hierarchies.put(setIndex, hierarchy);
                if (attributeOfHierarchy != null)
                    attributeBaseHierarchies.put(setIndex, attributeOfHierarchy);
                mapReverseIndexColumns.put(setIndex, column);
                tuplesMap.put(setIndex, tuples);
                positions.put(setIndex, positions.size());
                TIntIntHashMap mapper = new TIntIntHashMap();
                mapHierUniqueIdx2SetPos.put(setIndex, mapper);
                for (int i= 0; i < tuples.size(); i++) {
                    OlapMember member = ((IOlapTuple) tuples.get(i)).getMember(0);
                    if(member.getLevel().isLast()) {
                        int index = getIndexForMember(member);
                        // Example: a leaf member at position 0 with data-handler index 42 is
                        // stored as 42 → 1.
                        mapper.put(index, i + 1);
                    } else {
                        noLastMembers.computeIfAbsent(setIndex, (x) -> new OlapConciseBitmap()).set(i);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Tries to get a set of booleans representing rows to keep from a list of rows.
     * If no reduction is possible with accumulators or other optional reducers,
     * and if cj contains only one member on only one hierarchy,
     * then the only way to retrieve avalaible set for cj is no eval cellset
     */
    public OlapBitmap getCjSubTableListReducer(int setIndex, OlapBitmap currentTupleListReducer,
            N_FastCrossjoinAndTor factsAndTor, Function<S_FactTupleDef, Boolean> noEmptyCalculator) {
        OlapScalarEntityFactColumn column = mapReverseIndexColumns.get(setIndex);
        if (column == null)
            return null;
        RoaringBitmap newTupleListReducer = getIndexes(factsAndTor, currentTupleListReducer, column, mapHierUniqueIdx2SetPos.get(setIndex), hierarchies.get(setIndex), attributeBaseHierarchies.get(setIndex));
        S_FactTuplesDef tuples = tuplesMap.get(setIndex);
        OlapConciseBitmap noLastMembersBitMap = noLastMembers.get(setIndex);
        if(noLastMembersBitMap != null) {
            // For non-leaf positions still set in the current reducer, the tuple is kept if it is
            // All or if the calculator reports it non-empty. Returning true lets the scan continue
            // over every range.
            noLastMembersBitMap.apply((startRowId, endRowId) -> {
                for (int i = startRowId; i < endRowId; i++) {
                    if (currentTupleListReducer.getBit(i)) {
                        S_FactTupleDef member = tuples.get(i);
                        boolean nonEmpty = member.isAll() || noEmptyCalculator.apply(member);
                        if (nonEmpty)
                            newTupleListReducer.add(i);
                    }
                }
                return true;
            }); 
        }
        // Copies the result into a concise bitmap. Every position in it was already set in
        // currentTupleListReducer.
        OlapBitmap nonEmptySet = new OlapConciseBitmap();
        newTupleListReducer.forEach((int pos) -> nonEmptySet.setBit(pos));
        return nonEmptySet;
    }
    

    private RoaringBitmap getIndexes(N_FastCrossjoinAndTor factsAndTor, OlapBitmap currentTupleListReducer, OlapScalarEntityFactColumn column, TIntIntHashMap mapper, OlapHierarchy tuplesHierarchy, OlapHierarchy baseHierarchy) {
        final RoaringBitmap newTupleListReducer = new RoaringBitmap();
        // Adds a position only if the current reducer still holds it, so the result is a subset of
        // the current reducer.
        IntConsumer bitSetter = (tupleSetPos) -> {
            if(currentTupleListReducer.getBit(tupleSetPos))
                newTupleListReducer.add(tupleSetPos);
        };
        // Without a base hierarchy, the row value is the member's data-handler index and is looked
        // up directly. With one, the value indexes the base hierarchy's last-level member, which
        // is turned into its attribute member on the tuples hierarchy before the lookup. A missing
        // member is skipped.
        OlapScalarEntityFactColumn.Aggregator aggr = baseHierarchy == null ? new OlapScalarEntityFactColumn.Aggregator() {
            @Override
            public void aggregate(long index) {
                int posInSet = mapper.get((int)index);
                if (posInSet > 0) {
                    bitSetter.accept(posInSet - 1);
                }
            }
            @Override
            public OlapScalarEntity asScalarEntity() {
                return null;
            }} : new OlapScalarEntityFactColumn.Aggregator() {
                final IOlapMemoryLevelMember dataHandler = baseHierarchy.getLastLevel().getDataHandler();
                @Override
                public void aggregate(long index) {
                    OlapMember baseMember = getMemberFromIndex(dataHandler, (int) index);
                    if(baseMember != null) {
                        OlapMember member = baseMember.getAttributeMember(tuplesHierarchy);
                        if (member != null) {
                            int posInSet = mapper.get(getIndexForMember(member));
                            if (posInSet > 0) {
                                bitSetter.accept(posInSet - 1);
                            }
                        }
                    }
                }

                @Override
                public OlapScalarEntity asScalarEntity() {
                    return null;
                }};
        long currentTuplelistCardinality = currentTupleListReducer.cardinality();
        factsAndTor.apply((startRowId, endRowId) -> {
            column.aggregateRange(aggr, startRowId, endRowId);
            // Stops scanning once the new reducer holds as many positions as the current one.
            // Example: with 3 positions kept, after rows reach all 3, 3 < 3 is false and the scan
            // ends.
            return newTupleListReducer.getCardinality() < currentTuplelistCardinality;
        }); 
        return newTupleListReducer;
     }
     
}
