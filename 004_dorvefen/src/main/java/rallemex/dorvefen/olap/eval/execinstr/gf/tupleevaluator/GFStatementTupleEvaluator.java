package rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.calccache.GFCalcTupleCache;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.calccache.GFCalcTupleCacheKey;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.calccache.GFCalcTupleCacheMode;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import java.util.Map;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellPropertyValue;
import rallemex.dorvefen.olap.entity.member.OlapCalculatedMember;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

/**
 * Tuple evaluator of a statement: caches the values of the calculated members (according to the
 * mdxQueryCalcMemberCacheMode property) for the whole statement. Thread safe.
 */
public class GFStatementTupleEvaluator extends GFTupleEvaluator {
    private final GFCalcTupleCacheMode cacheMode;
    private final int cacheMax;
    /**
     * One cache per calculated member, in a concurrent map so that parallel lambdas can share it.
     */
    private final Map<OlapCalculatedMember, GFCalcTupleCache> caches = new ConcurrentHashMap<>();

    public GFStatementTupleEvaluator(OlapProperties properties) {
        this.cacheMode = properties.getMdxQueryCalcMemberCacheMode();
        this.cacheMax = properties.getMdxQueryCalcMemberCacheMax();
    }

    @Override
    public boolean isAcceptingParallelLambdaProcessing() {
        return true;
    }

    @Override
    protected OlapScalarEntity evalCalculatedMember(GFContext context, OlapCalculatedMember calcMember, OlapTuple evalTuple) {
        if (cacheMode == GFCalcTupleCacheMode.NONE)
            return doEvalCalculatedMember(context, calcMember, evalTuple);

        final GFCalcTupleCache cache = caches.computeIfAbsent(calcMember, GFCalcTupleCache::new);
        // The key holds the visibility, the member, a copy of the tuple members and the facts
        // sub-cubes, so the same tuple under another slicer or sub-select is another entry.
        final GFCalcTupleCacheKey key = new GFCalcTupleCacheKey(context.getEvalContext().getEvalTupleVisibility(), calcMember,
                new ArrayList<>(Arrays.asList(evalTuple.getMembers())), null, context.getFactsSubCubes(), null);

        cache.onGetValue();
        final OlapScalarEntity cached = cache.getValue(context, key);
        if (cached != null)
            return cached;

        cache.onMissValue();
        // The list is set before evaluation so that nested calculated members record the cell
        // properties of the outer-most one.
        if (context.getCalcMemberCellPropertyValues() == null)
            context.setCalcMemberCellPropertyValues(new ArrayList<>());
        final List<OlapCellPropertyValue> properties = context.getCalcMemberCellPropertyValues();
        final OlapScalarEntity value = doEvalCalculatedMember(context, calcMember, evalTuple);
        // a lambda evaluated by the formula (e.g. Sum over a set) clears them when done
        context.setCalcMemberCellPropertyValues(properties);
        // cacheMax <= 0 means no bound; once the bound is reached values are still computed but no
        // longer stored.
        if (cacheMax <= 0 || cache.size() < cacheMax) {
            // When another thread stored the key first, its value is returned so all callers get
            // the same one.
            final OlapScalarEntity prev = cache.putValueIfAbsent(context, key, value.asConstant());
            if (prev != null)
                return prev;
        }
        return value;
    }
}
