package rallemex.dorvefen.olap.eval.execinstr.gf.executors.set.parallel;

import rallemex.dorvefen.olap.eval.facts.cells.IOlapFactsCellEvaluationTask;
import java.util.List;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

/**
 * Evaluates the lambda for one batch of tuples of the set, with an execution context borrowed
 * from the shared parallel context.
 */
public class GFParallelLambdaTask implements IOlapFactsCellEvaluationTask {
    private final GFParallelLambdaContext context;
    private final List<OlapTuple> batch;
    private final int batchOrdinal;

    public GFParallelLambdaTask(GFParallelLambdaContext context, List<OlapTuple> batch, int batchOrdinal) {
        this.context = context;
        this.batch = batch;
        this.batchOrdinal = batchOrdinal;
    }

    @Override
    public void execute() {
        // Each running task holds its own borrowed execution context, so two batches never share a
        // context or its evaluators.
        final GFParallelLambdaExecutionContext eContext = context.borrowExecutionContext();
        try {
            eContext.executeBatch(OlapSetFactory.instance(batch), batchOrdinal);
        } finally {
            context.returnExecutionContext(eContext);
        }
    }
}
