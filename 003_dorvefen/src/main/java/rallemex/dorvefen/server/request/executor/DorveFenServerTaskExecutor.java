package rallemex.dorvefen.server.request.executor;

import rallemex.dorvefen.configuration.component.OlapEngineComponentConfiguration;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLock;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.server.request.task.DorveFenServerTask;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Runs the tasks of the server requests on a thread pool; each task holds the lock of the schema it
 * reads or writes while running.
 */
public class DorveFenServerTaskExecutor {

	private final DorveFenRequestStatusManager statusManager;
	private final ThreadPoolExecutor executor;
	/**
	 * One read-write lock per schema name, created on first use and never removed, so every task
	 * on a schema shares the same lock.
	 */
	private final ConcurrentHashMap<String, ReentrantReadWriteLock> schemaLocks = new ConcurrentHashMap<>();
	private final AtomicInteger activeTaskCount = new AtomicInteger();

	public DorveFenServerTaskExecutor(OlapEngineComponentConfiguration configuration, DorveFenRequestStatusManager statusManager) {
		this.statusManager = statusManager;
		final AtomicInteger threadId = new AtomicInteger();
		// A cached pool starts a new thread whenever none is idle, so tasks never queue for a
		// thread. Only the schema locks make them wait.
		this.executor = (ThreadPoolExecutor) Executors.newCachedThreadPool(r -> {
			final Thread thread = new Thread(r, "dorveFen-task-" + threadId.incrementAndGet());
			// Daemon threads do not keep the JVM alive at shutdown.
			thread.setDaemon(true);
			return thread;
		});
	}

	/**
	 * Blocks the calling thread until the task is done. A failure of the task is rethrown as a
	 * RuntimeException with the task's exception as its cause.
	 */
	public void submitAndWait(DorveFenServerTask task) {
		final Future<?> future = executor.submit(() -> run(task));
		// The task may already be running, or even done, by the time it is registered here.
		statusManager.onRequestTaskSubmitted(task, future);
		try {
			future.get();
		} catch (InterruptedException ex) {
			// Restores the interrupt flag before wrapping so callers still see it; the task itself
			// is not cancelled.
			Thread.currentThread().interrupt();
			throw new RuntimeException("task [" + task + "] interrupted", ex);
		} catch (ExecutionException ex) {
			throw new RuntimeException("task [" + task + "] unexpected error", ex.getCause());
		}
	}

	private void run(DorveFenServerTask task) {
		// Counted before waiting for the lock, so a task blocked on its schema lock already counts
		// as active.
		activeTaskCount.incrementAndGet();
		final Lock lock = lockOf(task.getSchemaAccessLock());
		try {
			if (lock != null) {
				lock.lock();
			}
			try {
				task.execute();
			} finally {
				if (lock != null) {
					lock.unlock();
				}
			}
		} finally {
			activeTaskCount.decrementAndGet();
			// Runs whether the task succeeded or threw, and after the lock is released.
			statusManager.onRequestTaskDone(task);
		}
	}

	private Lock lockOf(DorveFenSchemaAccessLock access) {
		// No lock at all when the task declares no access or no schema.
		if (access.isNone() || access.getSchema() == null) {
			return null;
		}
		final ReentrantReadWriteLock rw = schemaLocks.computeIfAbsent(access.getSchema(), s -> new ReentrantReadWriteLock());
		// WRITE takes the exclusive lock; any other mode takes the shared read lock.
		return access.getMode() == DorveFenSchemaAccessLockMode.WRITE ? rw.writeLock() : rw.readLock();
	}

	public int getActiveTaskCount() {
		return activeTaskCount.get();
	}

	public int getPoolSize() {
		return executor.getPoolSize();
	}

	public long getCompletedTaskCount() {
		return executor.getCompletedTaskCount();
	}

	public void shutdownNow() {
		OlapLoggers.GENERAL.info("[server] task executor shutdown");
		executor.shutdownNow();
	}
}
