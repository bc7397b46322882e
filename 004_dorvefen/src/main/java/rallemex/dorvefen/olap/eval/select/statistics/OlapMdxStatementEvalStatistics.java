package rallemex.dorvefen.olap.eval.select.statistics;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of the evaluation of one MDX statement (facts aggregations, set evaluators...).
 */
public class OlapMdxStatementEvalStatistics {
    /**
     * Atomic, so concurrent evaluation threads can count at once; the three getters read
     * separately, not as one consistent snapshot.
     */
    private final AtomicLong tupleAggregateCount = new AtomicLong();
    private final AtomicLong tupleAggregateSetCount = new AtomicLong();
    private final AtomicLong setEvaluatorCount = new AtomicLong();

    public void onTupleAggregate() {
        tupleAggregateCount.incrementAndGet();
    }

    public void onTupleAggregateSet() {
        tupleAggregateSetCount.incrementAndGet();
    }

    public void onSetEvaluator() {
        setEvaluatorCount.incrementAndGet();
    }

    public long tupleAggregateCount() {
        return tupleAggregateCount.get();
    }

    public long tupleAggregateSetCount() {
        return tupleAggregateSetCount.get();
    }

    public long setEvaluatorCount() {
        return setEvaluatorCount.get();
    }
}
