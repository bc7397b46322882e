package rallemex.dorvefen.server.common;

/**
 * Activity of one garbage collector since the JVM started.
 */
public class DorveFenGarbageCollectorActivity {

	private final String name;
	private final long count;
	/**
	 * Milliseconds accumulated; count and time are -1 when the collector does not report them.
	 */
	private final long totalTimeMS;

	public DorveFenGarbageCollectorActivity(String name, long count, long totalTimeMS) {
		this.name = name;
		this.count = count;
		this.totalTimeMS = totalTimeMS;
	}

	public String getName() {
		return name;
	}

	public long getCount() {
		return count;
	}

	public long getTotalTimeMS() {
		return totalTimeMS;
	}
}
