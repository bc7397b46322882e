package rallemex.dorvefen.builder.executor.rowreading;

import rallemex.common.exception.CdRuntimeException;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.common.executor.OlapThreadPoolExecutorService;
import rallemex.dorvefen.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

/**
 * The threads reading (or processing) the rows of the tables of a schema build; the first failure
 * of a task is reported to the build.
 */
public class OlapBuilderTableRowReadingThreadPoolExecutorService extends OlapThreadPoolExecutorService<OlapBuilderContext> {

    public OlapBuilderTableRowReadingThreadPoolExecutorService(int index, int threadCount) {
        // The type is built from the index: for example, index 2 gives "builder-table-2".
        this("builder-table-" + index, threadCount);
    }

    public OlapBuilderTableRowReadingThreadPoolExecutorService(String type, int threadCount) {
        super(type, threadCount);
    }

    /**
     * Every execution uses the context below, which turns task failures into builder errors.
     */
    @Override
    protected OlapThreadPoolExecutorService.ExecutingContext<OlapBuilderContext> doCreateExecutingContext(String type, OlapThreadPoolExecutorTaskSchedulingPolicy schedulingPolicy,
                                                                                                          OlapBuilderContext context, int queueSize) {
        return new ExecutingContext(type, schedulingPolicy, context, queueSize);
    }

    static class ExecutingContext extends OlapThreadPoolExecutorService.ExecutingContext<OlapBuilderContext> {

        ExecutingContext(String type, OlapThreadPoolExecutorTaskSchedulingPolicy schedulingPolicy, OlapBuilderContext context, int queueSize) {
            super(type, schedulingPolicy, context, queueSize);
        }

        @Override
        protected void reportResolvedException(OlapBuilderContext context, Throwable error) {
            // Any other throwable is wrapped as UNEXPECTED_ERROR. String.valueOf turns a null
            // message into the text "null" instead of passing null.
            CdRuntimeException unexpected = new OlapBuilderErrorException(error, OlapBuilderErrorCode.UNEXPECTED_ERROR, String.valueOf(error.getMessage()));
            // The error is logged only when reportException returns true. The original error is
            // logged, so its own stack trace shows.
            if (reportException(unexpected)) {
                OlapLoggers.BUILDER.error("builder table task unexpected exception", error);
            }
        }

        @Override
        protected void reportResolvedRuntimeException(OlapBuilderContext context, RuntimeException error) {
            // Same wrapping as for any throwable, but logged with its own message so runtime
            // failures can be told apart.
            CdRuntimeException unexpected = new OlapBuilderErrorException(error, OlapBuilderErrorCode.UNEXPECTED_ERROR, String.valueOf(error.getMessage()));
            if (reportException(unexpected)) {
                OlapLoggers.BUILDER.error("builder table task unexpected (runtime) exception", error);
            }
        }

        @Override
        protected void reportResolvedCdRuntimeException(OlapBuilderContext context, CdRuntimeException error) {
            // Already a builder error, so it is reported as is and keeps its own error code.
            if (reportException(error)) {
                OlapLoggers.BUILDER.error("builder table task error", error);
            }
        }
    }
}
