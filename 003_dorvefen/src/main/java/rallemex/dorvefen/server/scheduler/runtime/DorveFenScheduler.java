package rallemex.dorvefen.server.scheduler.runtime;

import rallemex.common.collection.CdPair;
import rallemex.dorvefen.contextual.OlapContextualError;
import rallemex.dorvefen.embedded.DorveFenEngine;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.executor.OlapScheduledThreadPoolExecutorService;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerContinuousTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerCronTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerDailyHoursTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerDailyTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerFixedRateTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerOnDataChangedTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerOnceTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerTriggerDefinition;
import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionErrorException;
import rallemex.dorvefen.server.scheduler.runtime.timegenerator.OlapDailyDaysOfMonthScheduledTimeGenerator;

import java.io.InputStream;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.LongSupplier;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDateTime;
import org.quartz.CronExpression;
import org.quartz.spi.OperableTrigger;

/**
 * A scheduler of the server (alerts or schema loads): one scheduler per tenant (or one without
 * multi-tenancy), each running the jobs of its definition file.
 */
public class DorveFenScheduler {

	/**
	 * Map key used when the context has no tenant.
	 */
	private static final String NO_TENANT = "";

	private final DorveFenSchedulerKind kind;
	private final DorveFenEngine engine;
	private final Map<String, DorveFenSchedulerGuts> guts = new ConcurrentHashMap<>();

	public DorveFenScheduler(DorveFenSchedulerKind kind, DorveFenEngine engine) {
		this.kind = kind;
		this.engine = engine;
	}

	public DorveFenSchedulerKind getKind() {
		return kind;
	}

	public DorveFenEngine getEngine() {
		return engine;
	}

	private DorveFenSchedulerGuts guts(OlapRuntimeContext context) {
		final OlapTenant tenant = context.getTenant();
		final String key = tenant != null ? tenant.getName() : NO_TENANT;
		// One guts per tenant, created on first use. The directories come from the context of that
		// first call, and later contexts for the same tenant do not replace them.
		return guts.computeIfAbsent(key, k -> new DorveFenSchedulerGuts(this, engine, context.getDirectoriesResolved(), kind));
	}

	public void applyDefinitionOnStartup(OlapRuntimeContext context) {
		guts(context).applyDefinition(true);
	}

	public void importAndScheduleDefinition(OlapRuntimeContext context, @Nullable Integer callerRevNumber, InputStream xmlFile) throws DorveFenSchedulerDefinitionErrorException {
		guts(context).importAndScheduleDefinition(callerRevNumber, xmlFile);
	}

	public CdPair<Integer, DorveFenSchedulerJob> saveAndScheduleJobDefinition(OlapRuntimeContext context, String savedBy, int callerRevNumber, DorveFenSchedulerJobDefinition jobDefinition) throws DorveFenSchedulerDefinitionErrorException {
		return guts(context).saveAndScheduleJobDefinition(savedBy, callerRevNumber, jobDefinition);
	}

	public void deleteJobDefinitionX(OlapRuntimeContext context, String savedBy, @Nullable Integer callerRevNumber, String uuid) throws DorveFenSchedulerDefinitionErrorException {
		guts(context).deleteJobDefinition(savedBy, callerRevNumber, uuid);
	}

	public int getCurrentRevNumber(OlapRuntimeContext context) {
		return guts(context).getCurrentRevNumber();
	}

	public List<OlapContextualError> getApplyDefinitionErrors(OlapRuntimeContext context) {
		return guts(context).getApplyDefinitionErrors();
	}

	public List<DorveFenSchedulerJobDefinition> getScheduleJobDefinitions(OlapRuntimeContext context) {
		return guts(context).getScheduleJobDefinitions();
	}

	public DorveFenSchedulerJobDefinition getScheduleJobDefinition(OlapRuntimeContext context, String uuid) {
		return guts(context).getScheduleJobDefinition(uuid);
	}

	public DorveFenSchedulerJob getScheduledJob(OlapRuntimeContext context, String definitionUuid) {
		return guts(context).getScheduledJob(definitionUuid);
	}

	public DorveFenSchedulerJob getScheduledJob(OlapRuntimeContext context, DorveFenSchedulerJobDefinition definition) {
		return guts(context).getScheduledJob(definition);
	}

	public void shutdownNow() {
		for (DorveFenSchedulerGuts scheduler : guts.values()) {
			scheduler.shutdownNow();
		}
	}

	// ---- trigger schedulers

	/**
	 * Schedules the job of a trigger type on the executor of a scheduler.
	 */
	interface TriggerScheduler {

		/**
		 * onReActivation is true when the job is scheduled again. The daily triggers then ignore
		 * their run-on-startup option.
		 */
		DorveFenSchedulerJob schedule(DorveFenScheduler scheduler, OlapScheduledThreadPoolExecutorService executor, DorveFenSchedulerTriggerDefinition trigger, DorveFenSchedulerJobRunnable job, boolean onReActivation);
	}

	static class OnceTriggerScheduler implements TriggerScheduler {
		@Override
		public DorveFenSchedulerJob schedule(DorveFenScheduler scheduler, OlapScheduledThreadPoolExecutorService executor, DorveFenSchedulerTriggerDefinition trigger, DorveFenSchedulerJobRunnable job, boolean onReActivation) {
			final DorveFenSchedulerOnceTriggerDefinition once = (DorveFenSchedulerOnceTriggerDefinition) trigger;
			// Runs once after the delay. Nothing reschedules it.
			return new DorveFenSchedulerValidJob(job, executor.schedule(job, once.getDelay(), once.getTimeUnit()));
		}
	}

	static class FixedRateTriggerScheduler implements TriggerScheduler {
		@Override
		public DorveFenSchedulerJob schedule(DorveFenScheduler scheduler, OlapScheduledThreadPoolExecutorService executor, DorveFenSchedulerTriggerDefinition trigger, DorveFenSchedulerJobRunnable job, boolean onReActivation) {
			final DorveFenSchedulerFixedRateTriggerDefinition rate = (DorveFenSchedulerFixedRateTriggerDefinition) trigger;
			// With scheduleAtFixedRate, a run that throws suppresses all later runs of this job.
			return new DorveFenSchedulerValidJob(job, executor.scheduleAtFixedRate(job, rate.getInitialDelay(), rate.getPeriod(), rate.getTimeUnit()));
		}
	}

	static class OnDataChangedTriggerScheduler implements TriggerScheduler {
		@Override
		public DorveFenSchedulerJob schedule(DorveFenScheduler scheduler, OlapScheduledThreadPoolExecutorService executor, DorveFenSchedulerTriggerDefinition trigger, DorveFenSchedulerJobRunnable job, boolean onReActivation) {
			return new DorveFenSchedulerOnDataChangedJob(scheduler.getKind(), scheduler.getEngine().getOlapEngineComponent(), executor, (DorveFenSchedulerOnDataChangedTriggerDefinition) trigger, job);
		}
	}

	/**
	 * Run again as soon as done (after the initial delay), except in the excluded period of the day.
	 */
	static class ContinuousTriggerScheduler implements TriggerScheduler {
		@Override
		public DorveFenSchedulerJob schedule(DorveFenScheduler scheduler, OlapScheduledThreadPoolExecutorService executor, DorveFenSchedulerTriggerDefinition trigger, DorveFenSchedulerJobRunnable job, boolean onReActivation) {
			final DorveFenSchedulerContinuousTriggerDefinition continuous = (DorveFenSchedulerContinuousTriggerDefinition) trigger;
			// validated with the definition: a bad period fails (unchecked) here
			final DorveFenSchedulerContinuousTriggerDefinition.Period excluding = continuous.getValidatedExcluding();
			// Computed once, at scheduling. The first run is at scheduling time plus the initial
			// delay, and later runs are planned from the time the previous run finished.
			final long first = System.currentTimeMillis() + continuous.getTimeUnit().toMillis(continuous.getInitialDelay());
			final boolean[] started = {false};
			return new DorveFenSchedulerValidJob(job, RecurringFuture.start(executor, job, () -> {
				// The supplier is called only from the synchronized scheduleNext, after the run
				// ends, so the plain array flag needs no other guard.
				long next = started[0] ? System.currentTimeMillis() : first;
				started[0] = true;
				if (excluding != null) {
					// The excluded period is taken on the day of the planned time. For example,
					// when excluding 22:00 to 23:00, a run planned at 22:30 moves to 23:00, while
					// runs planned at 21:59 or at 23:00 stay.
					final LocalDateTime at = new LocalDateTime(next);
					final LocalDateTime from = at.withFields(excluding.from.toLocalTime());
					final LocalDateTime to = at.withFields(excluding.to.toLocalTime());
					if (!at.isBefore(from) && at.isBefore(to)) {
						next = to.toDate().getTime();
					}
				}
				return next;
			}));
		}
	}

	static class CronTriggerScheduler implements TriggerScheduler {
		@Override
		public DorveFenSchedulerJob schedule(DorveFenScheduler scheduler, OlapScheduledThreadPoolExecutorService executor, DorveFenSchedulerTriggerDefinition trigger, DorveFenSchedulerJobRunnable job, boolean onReActivation) {
			final DorveFenSchedulerCronTriggerDefinition cron = (DorveFenSchedulerCronTriggerDefinition) trigger;
			final OperableTrigger quartzTrigger = cron.getQuartzTrigger();
			final CronExpression expression;
			try {
				// Parsed even when a Quartz trigger is set, so a bad expression always fails
				// scheduling with an unchecked exception.
				expression = new CronExpression(cron.getExpression());
			} catch (ParseException ex) {
				throw new RuntimeException("invalid CRON expression [" + cron.getExpression() + "] : " + ex.getMessage(), ex);
			}
			return new DorveFenSchedulerValidJob(job, RecurringFuture.start(executor, job, () -> {
				final Date now = new Date();
				// The Quartz trigger, when present, takes precedence over the expression.
				final Date next = quartzTrigger != null ? quartzTrigger.getFireTimeAfter(now) : expression.getNextValidTimeAfter(now);
				// No next fire time gives -1, which ends the recurrence.
				return next != null ? next.getTime() : -1;
			}));
		}
	}

	static class DailyTriggerScheduler implements TriggerScheduler {
		@Override
		public DorveFenSchedulerJob schedule(DorveFenScheduler scheduler, OlapScheduledThreadPoolExecutorService executor, DorveFenSchedulerTriggerDefinition trigger, DorveFenSchedulerJobRunnable job, boolean onReActivation) {
			final DorveFenSchedulerDailyTriggerDefinition daily = (DorveFenSchedulerDailyTriggerDefinition) trigger;
			final OlapDailyDaysOfMonthScheduledTimeGenerator generator = new OlapDailyDaysOfMonthScheduledTimeGenerator(daily);
			final int[] runCount = {0};
			return new DorveFenSchedulerValidJob(job, RecurringFuture.start(executor, job, () -> {
				if (generator.isTerminated()) {
					// A terminated generator ends the recurrence.
					return -1;
				}
				// Run-on-startup applies only to the first time computed, and never when the job
				// is re-activated.
				final boolean startup = runCount[0] == 0 && daily.isRunOnStartup() && !onReActivation;
				// runCount counts the times computed, starting from 0.
				return generator.generateNextTimeMS(runCount[0]++, startup, System.currentTimeMillis());
			}));
		}
	}

	/**
	 * Every hour from the start hour to the end hour of each day.
	 */
	static class DailyPeriodTriggerScheduler implements TriggerScheduler {
		@Override
		public DorveFenSchedulerJob schedule(DorveFenScheduler scheduler, OlapScheduledThreadPoolExecutorService executor, DorveFenSchedulerTriggerDefinition trigger, DorveFenSchedulerJobRunnable job, boolean onReActivation) {
			final DorveFenSchedulerDailyHoursTriggerDefinition hours = (DorveFenSchedulerDailyHoursTriggerDefinition) trigger;
			// The startup run is immediate and applies only to the first time computed, never on
			// re-activation.
			final boolean[] first = {hours.isRunOnStartup() && !onReActivation};
			return new DorveFenSchedulerValidJob(job, RecurringFuture.start(executor, job, () -> {
				if (first[0]) {
					first[0] = false;
					return System.currentTimeMillis();
				}
				// Example with start 8 and end 18: at 17:20 the next run is 18:00, so the end hour
				// is included. At 18:40 it is 08:00 the next day, and at 06:10 it is 08:00 the
				// same day.
				final Calendar next = Calendar.getInstance();
				next.set(Calendar.MINUTE, 0);
				next.set(Calendar.SECOND, 0);
				next.set(Calendar.MILLISECOND, 0);
				// Adding to HOUR_OF_DAY rolls over the day. For example, 23:30 becomes 00:00 the
				// next day, and the check below then moves it to the start hour.
				next.add(Calendar.HOUR_OF_DAY, 1);
				final int hour = next.get(Calendar.HOUR_OF_DAY);
				if (hour < hours.getStartTimeHour()) {
					next.set(Calendar.HOUR_OF_DAY, hours.getStartTimeHour());
				} else if (hour > hours.getEndTimeHour()) {
					next.add(Calendar.DAY_OF_MONTH, 1);
					next.set(Calendar.HOUR_OF_DAY, hours.getStartTimeHour());
				}
				return next.getTimeInMillis();
			}));
		}
	}

	/**
	 * A job run at the times given by a generator (-1 once there is no next time): rescheduled on
	 * the executor after each run, until cancelled or stopped by its job.
	 */
	static final class RecurringFuture implements ScheduledFuture<Object>, Runnable {

		private final ScheduledExecutorService executor;
		private final Runnable job;
		private final LongSupplier nextTimeMS;
		private volatile ScheduledFuture<?> current;
		private volatile boolean cancelled;
		private volatile boolean done;

		private RecurringFuture(ScheduledExecutorService executor, Runnable job, LongSupplier nextTimeMS) {
			this.executor = executor;
			this.job = job;
			this.nextTimeMS = nextTimeMS;
		}

		static RecurringFuture start(ScheduledExecutorService executor, Runnable job, LongSupplier nextTimeMS) {
			final RecurringFuture future = new RecurringFuture(executor, job, nextTimeMS);
			future.scheduleNext();
			return future;
		}

		/**
		 * Synchronized with cancel: either this sees cancelled, or current is set before cancel
		 * reads it. So a cancel is never lost between computing and scheduling.
		 */
		private synchronized void scheduleNext() {
			if (cancelled) {
				return;
			}
			final long next = nextTimeMS.getAsLong();
			// Any negative time ends the recurrence and marks it done.
			if (next < 0) {
				done = true;
				return;
			}
			// A time already past is clamped to a zero delay and runs at once.
			current = executor.schedule(this, Math.max(0, next - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
		}

		@Override
		public void run() {
			// A run already queued when cancel happened does nothing.
			if (cancelled) {
				return;
			}
			try {
				job.run();
			} catch (RuntimeException ex) {
				// A RuntimeException stops the job for good, and the future then reports itself
				// done.
				done = true;
				OlapLoggers.SCHEDULER.warn("scheduled job stopped : " + ex.getMessage());
				return;
			}
			// The next time is computed only after the run finishes, so runs of one job never
			// overlap.
			scheduleNext();
		}

		@Override
		public long getDelay(TimeUnit unit) {
			final ScheduledFuture<?> future = current;
			// Zero before the first run has been scheduled.
			return future != null ? future.getDelay(unit) : 0;
		}

		@Override
		public int compareTo(Delayed other) {
			return Long.compare(getDelay(TimeUnit.MILLISECONDS), other.getDelay(TimeUnit.MILLISECONDS));
		}

		@Override
		public synchronized boolean cancel(boolean mayInterruptIfRunning) {
			cancelled = true;
			final ScheduledFuture<?> future = current;
			// Returns true when nothing has been scheduled yet.
			return future == null || future.cancel(mayInterruptIfRunning);
		}

		@Override
		public boolean isCancelled() {
			return cancelled;
		}

		@Override
		public boolean isDone() {
			return done || cancelled;
		}

		@Override
		public Object get() throws InterruptedException, ExecutionException {
			final ScheduledFuture<?> future = current;
			return future != null ? future.get() : null;
		}

		@Override
		public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
			final ScheduledFuture<?> future = current;
			return future != null ? future.get(timeout, unit) : null;
		}
	}
}
