/*
 * Runs MDX evaluation tasks on the OLAP thread pool, reports itself as MDX through isMdx, and
 * gives each task an executing context bound to an IOlapExecutionContext. When a task fails, each
 * of the three report hooks converts the error with createUnexpectedException into a
 * CdRuntimeException that carries the execution context. It then logs that exception on the MDX
 * evaluation logger, but only when reportException returns true. The hooks differ only in their
 * log message.
 */
package rallemex.dorvefen.olap.executor;

import rallemex.common.exception.CdRuntimeException;
import rallemex.dorvefen.common.executor.OlapThreadPoolExecutorService;
import rallemex.dorvefen.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.select.context.IOlapExecutionContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

public abstract class OlapMdxThreadPoolExecutorService extends OlapThreadPoolExecutorService<IOlapExecutionContext>
{
	public OlapMdxThreadPoolExecutorService(final String type, final int threadCount)
	{
		super(type, threadCount);
	}

	@Override
	public boolean isMdx()
	{
		return true;
	}

	@Override
	protected OlapThreadPoolExecutorService.ExecutingContext<IOlapExecutionContext> doCreateExecutingContext(final String type,
	                                                    final OlapThreadPoolExecutorTaskSchedulingPolicy schedulingPolicy,
	                                                    final IOlapExecutionContext context,
	                                                    final int queueSize)
	{
		// Builds the nested ExecutingContext so that failures of MDX tasks go through the error
		// mapping below.
		return new ExecutingContext(type,
		                            schedulingPolicy,
		                            context,
		                            queueSize);
	}

	public static class ExecutingContext extends OlapThreadPoolExecutorService.ExecutingContext<IOlapExecutionContext>
	{
		public ExecutingContext(final String type,
		                        final OlapThreadPoolExecutorTaskSchedulingPolicy schedulingPolicy,
		                        final IOlapExecutionContext executionContext, final int queueSize)
		{
			super(type,
			      schedulingPolicy,
			      executionContext,
			      queueSize);
		}

		@Override
		protected void reportResolvedException(final IOlapExecutionContext executionContext, final Throwable error)
		{
			final CdRuntimeException unexpected = createUnexpectedException(executionContext, error);
			// The mapped exception, not the raw error, is what gets reported and logged.
			if (reportException(unexpected)) {
				OlapLoggers.MDX_EVALUATION.error("MDX evaluation unexpected exception", unexpected);
			}
		}

		@Override
		protected void reportResolvedRuntimeException(final IOlapExecutionContext executionContext, final RuntimeException error)
		{
			final CdRuntimeException unexpected = createUnexpectedException(executionContext, error);
			if (reportException(unexpected)) {
				OlapLoggers.MDX_EVALUATION.error("MDX evaluation unexpected (runtime) exception", unexpected);
			}
		}

		@Override
		protected void reportResolvedCdRuntimeException(final IOlapExecutionContext executionContext, final CdRuntimeException error)
		{
			// A CdRuntimeException is still mapped: unless it is an evaluation exception caused by
			// the max cell count, it is wrapped as an unexpected evaluation error.
			final CdRuntimeException unexpected = createUnexpectedException(executionContext, error);
			if (reportException(unexpected)) {
				OlapLoggers.MDX_EVALUATION.error("MDX evaluation unexpected (runtime-x) exception", unexpected);
			}
		}

		/**
		 * Chooses the error code. An OlapEvaluationException caused by SELECT_MAX_CELL_COUNT is
		 * returned unchanged, so the cell limit keeps its own code. A StackOverflowError becomes
		 * CALC_MEMBER_STACK_OVERFLOW, and anything else becomes SELECT_EVAL_UNEXPECTED_ERROR. Both
		 * wrapped forms keep the original error as cause and its message as text.
		 */
		private CdRuntimeException createUnexpectedException(final IOlapExecutionContext executionContext, final Throwable error)
		{
			if (error instanceof OlapEvaluationException evalError
					&& evalError.isCausedBy(OlapErrorCode.SELECT_MAX_CELL_COUNT)) {
				return evalError;
			}

			if (error instanceof StackOverflowError) {
				return new OlapEvaluationException(error,
				                                   executionContext.asExceptionContext(),
				                                   OlapErrorCode.CALC_MEMBER_STACK_OVERFLOW,
				                                   error.getMessage());
			}

			return new OlapEvaluationException(error,
			                                   executionContext.asExceptionContext(),
			                                   OlapErrorCode.SELECT_EVAL_UNEXPECTED_ERROR,
			                                   error.getMessage());
		}
	}
}
