package rallemex.dorvefen.olap.executor;

/**
 * When a scheduled job runs next.
 */
public interface OlapScheduledTimeGenerator {

	/**
	 * True when the job is not to run anymore.
	 */
	boolean isTerminated();

	/**
	 * The time (ms) of the next run, the job having run runCount times already.
	 */
	long generateNextTimeMS(int runCount, boolean startup, long nowMS);
}
