package rallemex.dorvefen.olap.goodies.incrload;

import rallemex.dorvefen.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.dorvefen.info.OlapLixContent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;

import java.time.LocalDate;

/**
 * Counts the incremental loads of a schema done today against the number per day the licence
 * allows.
 */
public class IncrLoadInstanceManager {

	private final String schemaName;
	private final OlapLixContent lixContent;
	private final int countPerDayLimit;
	private volatile boolean realTime;

	/**
	 * day and count are read and written only inside the synchronized methods, and each of them
	 * first calls resetOnNewDay.
	 */
	private LocalDate day = LocalDate.now();
	private int count;

	private IncrLoadInstanceManager(String schemaName, OlapLixContent lixContent) {
		this.schemaName = schemaName;
		this.lixContent = lixContent;
		// The licence limit is read once, when the manager is created.
		this.countPerDayLimit = lixContent.getIncrLoadCountPerDayLimit();
	}

	public static IncrLoadInstanceManager setup(OlapEngineRequestContext requestContext, IOlapBuilderSchemaDefFactory factory) {
		return new IncrLoadInstanceManager(factory.getSchemaName(), requestContext.getOlapEngineComponent().getLixContent());
	}

	/**
	 * Callers hold the lock. The first call on a new day resets the count to zero.
	 */
	private void resetOnNewDay() {
		LocalDate today = LocalDate.now();
		if (!today.equals(day)) {
			day = today;
			count = 0;
		}
	}

	/**
	 * With the real-time licence, the incremental loads are not counted against the limit per day.
	 */
	public void upgradeToRealTime() {
		if (lixContent.isRealTimeAvailable()) {
			realTime = true;
		}
	}

	public synchronized boolean acceptIncrLoad() {
		resetOnNewDay();
		// The real-time licence is checked again here, not only in upgradeToRealTime. Without real
		// time, a limit of 3 accepts counts 0, 1 and 2 and refuses at 3.
		return (realTime && lixContent.isRealTimeAvailable()) || count < countPerDayLimit;
	}

	public synchronized void onIncrLoadSucceeded() {
		resetOnNewDay();
		count++;
	}

	public synchronized String incrLoads() {
		resetOnNewDay();
		// Integer.MAX_VALUE is shown as no limit.
		return "schema [" + schemaName + "] " + count + " incr. load(s) on " + day + " / limit " + (countPerDayLimit == Integer.MAX_VALUE ? "none" : String.valueOf(countPerDayLimit));
	}
}
