package rallemex.dorvefen.server.scheduler.runtime;

/**
 * The schedulers of the server: the alerts and the (re)loads of the schemas.
 */
public enum DorveFenSchedulerKind {
	ALERTS("[scheduler-alerts]", "scheduler-alerts"),
	SCHEMAS("[scheduler-schemas]", "scheduler-schemas");

	private final String logName;
	private final String threadName;

	DorveFenSchedulerKind(String logName, String threadName) {
		this.logName = logName;
		this.threadName = threadName;
	}

	/**
	 * The extension of the scheduler definition files.
	 */
	public static String fileExtension() {
		return "icc-schedule";
	}

	public String logName() {
		return logName;
	}

	public String threadName() {
		return threadName;
	}

	/**
	 * The definition file of the scheduler (in the scheduler directory).
	 */
	public String fileName() {
		// Lower-case constant name plus the extension, e.g. SCHEMAS gives schemas.icc-schedule.
		// Renaming a constant changes the file it reads.
		return name().toLowerCase() + "." + fileExtension();
	}
}
