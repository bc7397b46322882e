package rallemex.dorvefen.olap.executor;

import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * Runs scheduled tasks; onTaskDone is called once a task is done (ended, failed or cancelled),
 * its failure being logged.
 */
public class OlapScheduledThreadPoolExecutorService extends ScheduledThreadPoolExecutor {

	private final String type;

	public OlapScheduledThreadPoolExecutorService(String type, int corePoolSize, ThreadFactory threadFactory) {
		super(corePoolSize, threadFactory);
		this.type = type;
	}

	@Override
	protected void afterExecute(Runnable runnable, Throwable throwable) {
		super.afterExecute(runnable, throwable);
		// Tasks arrive wrapped as futures, which hold their failure rather than passing it as
		// throwable. A periodic task is done only once it has failed or been cancelled, so its
		// successful runs are not reported.
		if (runnable instanceof ScheduledFuture<?> task && task.isDone()) {
			onTaskDone(task);
		}
	}

	protected void onTaskDone(ScheduledFuture<?> task) {
		if (task.isCancelled()) {
			return;
		}
		try {
			// This does not block, since the task is already done. It rethrows the task's failure
			// wrapped in an ExecutionException.
			task.get();
		} catch (ExecutionException ex) {
			OlapLoggers.SCHEDULER.error(type + " task failed", ex.getCause());
		} catch (CancellationException ex) {
			// cancelled meanwhile: nothing to report
		} catch (InterruptedException ex) {
			// Restores the interrupt flag for the pool thread.
			Thread.currentThread().interrupt();
		}
	}
}
