package rallemex.dorvefen.olap.eval.select.context;

import rallemex.dorvefen.common.IOlapContext;
import rallemex.dorvefen.olap.eval.exception.IOlapEvaluationExceptionContext;

/**
 * What the MDX thread pools know of the execution their tasks run for.
 */
public interface IOlapExecutionContext extends IOlapContext {
    /**
     * Lets tasks in the pools attach the execution they run for to the errors they raise.
     */
    IOlapEvaluationExceptionContext asExceptionContext();
}
