package rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator;

/**
 * Tuple evaluator of a statement: caches the values of the calculated members (according to the
 * mdxQueryCalcMemberCacheMode property) for the whole statement. Thread safe.
 */
public class GFStatementTupleEvaluator extends GFTupleEvaluator {
    private final GFCalcTupleCacheMode cacheMode;
    private final int cacheMax;
    private final Map<OlapCalculatedMember, GFCalcTupleCache> caches = new ConcurrentHashMap<>();

    public GFStatementTupleEvaluator(OlapProperties properties) {
        this.cacheMode = properties.getMdxQueryCalcMemberCacheMode();
        this.cacheMax = properties.getMdxQueryCalcMemberCacheMax();
    }

    @Override
    public boolean isAcceptingParallelLambdaProcessing() {
        return true;
    }

    public Collection<GFCalcTupleCache> getCalcTupleCaches() {
        return caches.values();
    }

    @Override
    protected OlapScalarEntity evalCalculatedMember(GFContext context, OlapCalculatedMember calcMember, OlapTuple evalTuple) {
        if (cacheMode == GFCalcTupleCacheMode.NONE)
            return doEvalCalculatedMember(context, calcMember, evalTuple);

        final GFCalcTupleCache cache = caches.computeIfAbsent(calcMember, GFCalcTupleCache::new);
        final GFCalcTupleCacheKey key = new GFCalcTupleCacheKey(context.getEvalContext().getEvalTupleVisibility(), calcMember,
                new ArrayList<>(Arrays.asList(evalTuple.getMembers())), null, context.getFactsSubCubes(), null);

        cache.onGetValue();
        final OlapScalarEntity cached = cache.getValue(context, key);
        if (cached != null)
            return cached;

        cache.onMissValue();
        context.setCalcMemberCellPropertyValues(new ArrayList<>());
        final OlapScalarEntity value = doEvalCalculatedMember(context, calcMember, evalTuple);
        if (cacheMax <= 0 || cache.size() < cacheMax) {
            final OlapScalarEntity prev = cache.putValueIfAbsent(context, key, value.asConstant());
            if (prev != null)
                return prev;
        }
        return value;
    }
}
