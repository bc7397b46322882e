package rallemex.dorvefen.olap.goodies.incrload;

import rallemex.dorvefen.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;

import java.time.LocalDate;

/**
 * Counts the incremental loads of a schema done today against the number per day the licence
 * allows.
 */
public class IncrLoadInstanceManager {

	private final String schemaName;
	private final int countPerDayLimit;

	private LocalDate day = LocalDate.now();
	private int count;

	private IncrLoadInstanceManager(String schemaName, int countPerDayLimit) {
		this.schemaName = schemaName;
		this.countPerDayLimit = countPerDayLimit;
	}

	public static IncrLoadInstanceManager setup(OlapEngineRequestContext requestContext, IOlapBuilderSchemaDefFactory factory) {
		int limit = requestContext.getOlapEngineComponent().getLixContent().getIncrLoadCountPerDayLimit();
		return new IncrLoadInstanceManager(factory.getSchemaName(), limit);
	}

	private void resetOnNewDay() {
		LocalDate today = LocalDate.now();
		if (!today.equals(day)) {
			day = today;
			count = 0;
		}
	}

	public synchronized boolean acceptIncrLoad() {
		resetOnNewDay();
		return count < countPerDayLimit;
	}

	public synchronized void onIncrLoadSucceeded() {
		resetOnNewDay();
		count++;
	}

	public synchronized String incrLoads() {
		resetOnNewDay();
		return "schema [" + schemaName + "] " + count + " incr. load(s) on " + day + " / limit " + (countPerDayLimit == Integer.MAX_VALUE ? "none" : String.valueOf(countPerDayLimit));
	}
}
