package rallemex.dorvefen.server.scheduler.runtime;

/**
 * Stops a scheduled job (the executor does not run a periodic task again once it threw).
 */
public class DorveFenSchedulerJobRunnableException extends RuntimeException
{
  private static final long serialVersionUID = 3497785286612690427L;

  public DorveFenSchedulerJobRunnableException(DorveFenSchedulerJobRunnable runnable, String message)
  {
    super(message);
  }

  public DorveFenSchedulerJobRunnableException(DorveFenSchedulerJobRunnable runnable, Throwable cause)
  {
    // Reuses the cause's message, which may be null, and keeps the cause for the stack trace.
    super(cause.getMessage(), cause);
  }
}
