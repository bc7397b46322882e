/*
 * Holds one scheduler's job definitions and the jobs built from them, and runs those jobs on a
 * scheduled thread pool. Definitions arrive in three ways: from the definition file through
 * applyDefinition(boolean), from an imported XML stream, or one at a time through
 * saveAndScheduleJobDefinition. Each definition is validated, turned into business logic, and
 * handed to the trigger scheduler registered for its trigger class; the resulting job is then
 * recorded. A revision number guarded by globalLOCK acts as an optimistic lock: a caller that
 * changes state passes the revision it last read, and a mismatch throws. For schema schedulers, a
 * loaded schema can cause a finished unbounded job to be rescheduled on a new thread.
 */
package rallemex.dorvefen.server.scheduler.runtime;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.babylon.CdLoggingBabylonService;
import rallemex.common.collection.CdPair;
import rallemex.common.fs.CdVFileSystem;
import rallemex.dorvefen.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.dorvefen.common.executor.OlapThreadFactory;
import rallemex.dorvefen.contextual.OlapContextualBigException;
import rallemex.dorvefen.contextual.OlapContextualError;
import rallemex.dorvefen.directories.OlapDirectoriesResolved;
import rallemex.dorvefen.embedded.DorveFenEngine;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.executor.OlapScheduledThreadPoolExecutorService;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerDefinition;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobInformation;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerSchedule;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerContinuousTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerCronTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerDailyHoursTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerDailyTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerFixedRateTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerOnDataChangedTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerOnceTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerTriggerDefinition;
import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionError;
import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionErrorCode;
import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionErrorException;
import rallemex.dorvefen.server.scheduler.validation.DorveFenSchedulerDefinitionValidator;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import org.jetbrains.annotations.Nullable;

class DorveFenSchedulerGuts {
	//
	private static final Map<Class<? extends DorveFenSchedulerTriggerDefinition>, DorveFenScheduler.TriggerScheduler> triggerSchedulers;

	static {
		// Seven trigger kinds are registered once for all instances; each trigger scheduler is
		// shared by every scheduler.
		triggerSchedulers = new HashMap<>();
		triggerSchedulers.put(DorveFenSchedulerCronTriggerDefinition.class, new DorveFenScheduler.CronTriggerScheduler());
		triggerSchedulers.put(DorveFenSchedulerOnDataChangedTriggerDefinition.class, new DorveFenScheduler.OnDataChangedTriggerScheduler());
		triggerSchedulers.put(DorveFenSchedulerOnceTriggerDefinition.class, new DorveFenScheduler.OnceTriggerScheduler());
		triggerSchedulers.put(DorveFenSchedulerFixedRateTriggerDefinition.class, new DorveFenScheduler.FixedRateTriggerScheduler());
		triggerSchedulers.put(DorveFenSchedulerContinuousTriggerDefinition.class, new DorveFenScheduler.ContinuousTriggerScheduler());
		triggerSchedulers.put(DorveFenSchedulerDailyTriggerDefinition.class, new DorveFenScheduler.DailyTriggerScheduler());
		triggerSchedulers.put(DorveFenSchedulerDailyHoursTriggerDefinition.class, new DorveFenScheduler.DailyPeriodTriggerScheduler());
	}

	private final DorveFenScheduler scheduler;
	private final DorveFenEngine engine;
	private final OlapScheduledThreadPoolExecutorService executorService;
	@Nullable
	private final OlapTenant tenant;
	private final OlapDirectoriesResolved directories;
	private final DorveFenSchedulerKind kind;
	/**
	 * The single monitor guarding defs, scheduledJobs, currentRevNumber and applyDefinitionErrors.
	 * Intrinsic locks are reentrant, so nested locked calls such as importAndScheduleDefinition ->
	 * reset -> cancelAllJobs do not deadlock.
	 */
	private final Object globalLOCK = new Object();

	// below fields are not thread-safe; externally synchronized when needed
	private final DorveFenSchedulerFileDefinitionHelper helper;
	/**
	 * Definitions in the order they were applied, including disabled ones and ones that failed
	 * validation, so it can hold entries that have no matching job.
	 */
	private final List<DorveFenSchedulerJobDefinition> defs = new ArrayList<>();
	/**
	 * Live jobs plus invalid-job records for definitions that failed validation or scheduling;
	 * completed jobs are kept here too.
	 */
	private final List<DorveFenSchedulerJob> scheduledJobs = new ArrayList<>();
	/**
	 * Starts at -1 so that the first applyDefinition(boolean) makes it 0; every file load and
	 * every accepted caller revision moves it up by one.
	 */
	private int currentRevNumber = -1;

	// set after applying the definition from the .XML file
	@Nullable
	private List<OlapContextualError> applyDefinitionErrors;

	DorveFenSchedulerGuts(DorveFenScheduler scheduler, DorveFenEngine engine, OlapDirectoriesResolved directories, DorveFenSchedulerKind kind) {
		super();

		this.scheduler = scheduler;
		this.engine = engine;
		this.kind = kind;

		// A null directories gives no tenant and a helper backed by a fresh CdVFileSystem with no
		// tmp or scheduler directory.
		if (directories != null) {
			this.tenant = directories.getTenant();
			this.directories = directories;
			this.helper = new DorveFenSchedulerFileDefinitionHelper(kind, directories.getVfs(), directories.getTmpDirectory(), directories.getSchedulerDirectory());
		} else {
			this.tenant = null;
			this.directories = directories;
			this.helper = new DorveFenSchedulerFileDefinitionHelper(kind, new CdVFileSystem(), null, null);
		}

		// Core pool size starts at 1 and is resized later from the definition's thread count. The
		// subclass forwards each task completion to this object's onTaskDone after the base
		// handling.
		executorService = new OlapScheduledThreadPoolExecutorService(kind.logName(), 1, new OlapThreadFactory(kind.threadName())) {
			@Override
			protected void onTaskDone(ScheduledFuture<?> task) {
				super.onTaskDone(task);
				DorveFenSchedulerGuts.this.onTaskDone(task);
			}
		};

		// Only a schema-kind scheduler with an engine registers a schema life-cycle listener for
		// its tenant, and the listener is handed this object.
		if (kind == DorveFenSchedulerKind.SCHEMAS && this.engine != null) {
			OlapEngineComponent olapEngine = this.engine.getOlapEngineComponent();
			olapEngine.addSchemaLifeCycleListener(tenant, new DorveFenSchedulerSchemaLifeCycleListener(this));
		}
	}

	/**
	 * Yields the kind's log name, with tenant info appended when a tenant is known.
	 */
	private String logPrefix() {
		if (tenant == null) {
			return kind.logName();
		} else {
			return kind.logName() + OlapTenant.info(tenant);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// stop mechanism
	//
	///////////////////////////////////////////////////////////////////////////

	//
	public void shutdownNow() {
		OlapLoggers.SCHEDULER.info(logPrefix() + " shutdown requested");

		// shutdown also does cancel the scheduled jobs
		executorService.shutdownNow();

		OlapLoggers.SCHEDULER.info(logPrefix() + " bye");
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// application of definition from file to scheduler
	//
	// these methods do not cancel previously scheduled jobs ; it is the responsible of callers
	//
	///////////////////////////////////////////////////////////////////////////

	// full import from .XML file for given scheduler :
	// 1) scheduler is cleaned
	// 2) file is converted from XML to Java definition (nice syntax error are raised)
	// 3) semantic errors are then raised (e.g., invalid loggers, invalid enum ...)
	// 4) scheduling error are raised last (e.g., CRON out of range values, probably raised at scheduling time)
	void applyDefinition(boolean onStartup) {
		// The revision is bumped before the file is read, so any revision a caller holds becomes
		// stale even when the file is missing or fails to parse.
		synchronized (globalLOCK) {
			currentRevNumber++;

			DorveFenSchedulerDefinition definition;
			try {
				definition = helper.unmarshallDefinitionFromDirectory();
				// A null result means there is no file. applyDefinitionErrors keeps its earlier
				// value, which is null after reset, so no error is reported.
				if (definition == null) {
					OlapLoggers.SCHEDULER.warn(logPrefix() + " no definition file.");
					return;
				}
			}

			// case 2)
			catch (DorveFenSchedulerDefinitionErrorException ex) {
				//
				OlapLoggers.SCHEDULER.error(logPrefix() + " definition file error (e.g., invalid XML, ...).", ex);

				// The list is replaced by the single parse error. importAndScheduleDefinition
				// turns any non-empty list into FILE_APPLY_ERROR.
				this.applyDefinitionErrors = new ArrayList<>();
				this.applyDefinitionErrors.add(ex.getError());

				// will no be able to start unless file get corrected
				return;
			}

			// case 3)
			try {
				// Validates the whole definition with no parent and the flag false. Per-job
				// validation in applyDefinitions passes the definition as parent and the flag
				// true.
				DorveFenSchedulerDefinitionValidator.validateDefinition(null, definition, false);
			} catch (OlapContextualBigException ex) {
				//
				OlapLoggers.SCHEDULER.error(logPrefix() + " definition file validation error(s)");
				for (OlapContextualError error : ex.getErrors()) {
					OlapLoggers.SCHEDULER.error(logPrefix() + "  error : " + error.asFullMessage(CdLoggingBabylonService.INSTANCE));
				}

				// Every validation error is kept, and no job from this file is scheduled.
				this.applyDefinitionErrors = new ArrayList<>();
				for (OlapContextualError error : ex.getErrors()) {
					this.applyDefinitionErrors.add(error);
				}

				// will no be able to start unless file get corrected
				return;
			}

			// case 4)
			applyDefinition(definition);
		}
	}

	// apply given definition to the given scheduler :
	// 1) each job is validated
	// 2) and actually scheduled (likely to be the point where schedule error if)
	void applyDefinition(DorveFenSchedulerDefinition definition) {
		OlapLoggers.SCHEDULER.info(logPrefix() + " applying all definitions");

		// The pool is resized only when the count differs; the log line shows the size actually in
		// effect.
		int threadCount = definition.getActualThreadCount();
		if (executorService.getCorePoolSize() != threadCount) {
			executorService.setCorePoolSize(threadCount);
		}
		OlapLoggers.SCHEDULER.info(logPrefix() + " setup thread count : " + executorService.getCorePoolSize());

		List<DorveFenSchedulerJobDefinition> jobDefinitions = definition.getJobs();
		applyDefinitions(definition, jobDefinitions);
	}

	// apply given definition(s) for given scheduler
	private void applyDefinitions(DorveFenSchedulerDefinition definition, List<DorveFenSchedulerJobDefinition> jobDefinitions) {
		// scheduler already cleaned

		for (DorveFenSchedulerJobDefinition jobDefinition : jobDefinitions) {
			// The definition is added before validation so that a failing job is still listed, and
			// the invalid job recorded below carries its errors.
			defs.add(jobDefinition);
			try {
				// case 3)
				DorveFenSchedulerDefinitionValidator.validateDefinition(definition, jobDefinition, true);

				// case 4)
				scheduleValidatedDefinition(jobDefinition, false);
			} catch (OlapContextualBigException ex) {
				//
				OlapLoggers.SCHEDULER.error(logPrefix() + " job definition validation error(s)");
				for (OlapContextualError error : ex.getErrors()) {
					OlapLoggers.SCHEDULER.error(logPrefix() + "  error : " + error.asFullMessage(CdLoggingBabylonService.INSTANCE));
				}

				// this is not an error... each individual job fails independently
				DorveFenSchedulerInvalidJob job = new DorveFenSchedulerInvalidJob(jobDefinition, ex.getErrors());
				// The failure is recorded as an invalid job for this definition, and the loop goes
				// on to the next job. applyDefinitionErrors is not touched, so per-job failures do
				// not make importAndScheduleDefinition throw.
				scheduledJobs.add(job);
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// import definition into a given scheduler
	//
	// scheduler said to potentially be dirty :
	// 1) call reset
	// 2) scheduler does application of definitions
	//
	///////////////////////////////////////////////////////////////////////////

	void importAndScheduleDefinition(@Nullable Integer callerRevNumber, InputStream xmlFile) throws DorveFenSchedulerDefinitionErrorException {
		// Checks the revision, cancels and clears everything, writes the new file through the
		// helper, then reloads from that file. With a caller revision of 5, the check raises it to
		// 6 and applyDefinition raises it to 7; a null revision skips the check.
		synchronized (globalLOCK) {
			if (callerRevNumber != null) {
				assertCallerRevNumber(callerRevNumber);
			}

			reset();

			// case 1)
			helper.importDefinition(xmlFile);

			// case 2)
			applyDefinition(false);
			// Null or empty means the file parsed and passed whole-definition validation; only
			// those two stages throw here.
			if (applyDefinitionErrors != null) {
				if (!applyDefinitionErrors.isEmpty()) {
					throw new DorveFenSchedulerDefinitionErrorException(DorveFenSchedulerDefinitionErrorCode.FILE_APPLY_ERROR);
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// definitions import (first applied from the scheduler definition file, then from UI)
	// saved into .XML file for each one
	//
	// from GUI, trigger is straightforwardly built from UI
	// existing entries are overwritten
	//
	///////////////////////////////////////////////////////////////////////////

	@Nullable("e.g., definition not enabled")
	CdPair<Integer, DorveFenSchedulerJob> saveAndScheduleJobDefinition(String savedBy, int callerRevNumber, DorveFenSchedulerJobDefinition jobDefinition) throws DorveFenSchedulerDefinitionErrorException {
		// Returns the new revision and the scheduled job, or null for the job when the definition
		// is disabled. For example, a caller passing 3 gets 4 back and must send 4 on its next
		// change.
		synchronized (globalLOCK) {
			assertCallerRevNumber(callerRevNumber);

			// can overwrite already persisted definition
			// need to be set before saved
			jobDefinition.setPersisted(false);

			// if redefined, cancel running one
			cancelJob(jobDefinition.getUuid());

			// remove obsolete definition if any
			{
				// Every definition with this uuid is removed and the new one appended, so a
				// redefined job moves to the end of the list.
				Iterator<DorveFenSchedulerJobDefinition> it = defs.iterator();
				while (it.hasNext()) {
					DorveFenSchedulerJobDefinition curDef = it.next();
					if (curDef.getUuid().equals(jobDefinition.getUuid())) {
						it.remove();
					}
				}

				// does not matter if a cron trigger, or a on-change trigger
				defs.add(jobDefinition);
			}

			// remove obsolete
			{
				// Drops every job bound to this uuid, including earlier invalid-job records,
				// before the new job is scheduled and added.
				Iterator<DorveFenSchedulerJob> it = scheduledJobs.iterator();
				while (it.hasNext()) {
					DorveFenSchedulerJob scheduledJob = it.next();
					if (scheduledJob.isForDefinition(jobDefinition.getUuid())) {
						it.remove();
					}
				}
			}

			// schedule job upon success
			DorveFenSchedulerJob scheduledJob = scheduleValidatedDefinition(jobDefinition, false);

			// save definition not pretty : we already schedule the job
			helper.saveOrUpdateJobDefinition(savedBy, jobDefinition);

			return new CdPair<>(currentRevNumber, scheduledJob);
		}
	}

	// upon error, the job is recorded as an invalid job
	@Nullable
	private DorveFenSchedulerJob scheduleValidatedDefinition(DorveFenSchedulerJobDefinition jobDefinition, boolean onReActivation) {
		// A disabled definition adds nothing to scheduledJobs and returns null, so it appears only
		// in defs.
		if (!jobDefinition.isEnabled()) {
			OlapLoggers.SCHEDULER.info(logPrefix() + " not scheduled " + jobDefinition.getInfoForLogging());
			return null;
		}
		try {
			OlapLoggers.SCHEDULER.info(logPrefix() + " scheduling " + jobDefinition.getInfoForLogging());

			// Either step can throw a RuntimeException, for example on bad parameters or an
			// invalid CRON expression. On success, schedule() has already added the job to
			// scheduledJobs through onJobScheduled.
			DorveFenSchedulerJobBusinessLogic businessLogic = createJobBusinessLogic(jobDefinition);
			DorveFenSchedulerJob scheduledJob = schedule(businessLogic, onReActivation);
			OlapLoggers.SCHEDULER.info(logPrefix() + " scheduling done " + jobDefinition.getInfoForLogging());

			return scheduledJob;
		}

		catch (RuntimeException ex) {
			OlapLoggers.SCHEDULER.error(logPrefix() + " unexpected scheduling error for job : " + jobDefinition.getInfoForLogging(), ex);

			// will hold the error for UI display ; job will seem to be never run
			DorveFenSchedulerDefinitionError error = new DorveFenSchedulerDefinitionError(DorveFenSchedulerDefinitionErrorCode.UNEXPECTED_ERROR, ex.getMessage());
			// The invalid job is added and returned, so every enabled definition ends up with a
			// non-null entry that callers can find by uuid.
			DorveFenSchedulerInvalidJob job = new DorveFenSchedulerInvalidJob(jobDefinition, error);
			scheduledJobs.add(job);

			return job;
		}
	}

	/**
	 * Cancels first, then removes the definition from the file, then drops it from both lists. A
	 * null revision skips the check and leaves the revision unchanged.
	 */
	void deleteJobDefinition(String savedBy, @Nullable Integer callerRevNumber, String uuid) throws DorveFenSchedulerDefinitionErrorException {
		synchronized (globalLOCK) {
			if (callerRevNumber != null) {
				assertCallerRevNumber(callerRevNumber);
			}

			cancelJob(uuid);

			// this will mean nothing if not persisted XML file
			helper.deleteJobDefinition(savedBy, uuid);

			{
				Iterator<DorveFenSchedulerJobDefinition> it = defs.iterator();
				while (it.hasNext()) {
					DorveFenSchedulerJobDefinition curDef = it.next();
					if (curDef.getUuid().equals(uuid)) {
						it.remove();
					}
				}
			}

			{
				Iterator<DorveFenSchedulerJob> it = scheduledJobs.iterator();
				while (it.hasNext()) {
					DorveFenSchedulerJob scheduledJob = it.next();
					if (scheduledJob.isForDefinition(uuid)) {
						it.remove();
					}
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// cancel section
	//
	///////////////////////////////////////////////////////////////////////////

	void cancelAllJobs() {
		// cancelJob swallows and logs a RuntimeException, so one failing job does not stop the
		// others from being cancelled. Jobs stay in the list until reset clears it.
		synchronized (globalLOCK) {
			for (DorveFenSchedulerJob scheduledJob : scheduledJobs) {
				cancelJob(scheduledJob);
			}
		}
	}

	void cancelJob(DorveFenSchedulerJob scheduledJob) {
		try {
			scheduledJob.cancel();
		} catch (RuntimeException ignored) {
			OlapLoggers.SCHEDULER.warn(logPrefix() + " cancel error [" + scheduledJob.getScheduledInfoForLogging() + "]", ignored);
		}
	}

	private void cancelJob(String uuid) {
		// Only the first job matching the uuid is cancelled; a uuid with no job is ignored.
		DorveFenSchedulerJob job = getScheduledJob(uuid);
		if (job != null) {
			cancelJob(job);
		}
	}

	/**
	 * Clears all state but leaves the revision unchanged. A null applyDefinitionErrors means no
	 * file-level errors have been recorded.
	 */
	void reset() {
		synchronized (globalLOCK) {
			cancelAllJobs();
			defs.clear();
			scheduledJobs.clear();
			applyDefinitionErrors = null;
		}
	}

	/**
	 * On a match the revision is incremented, so one revision number is accepted only once. Of two
	 * callers holding the same revision, the first proceeds and the second gets OPTIMISTIC_LOCKING
	 * with both numbers.
	 */
	private void assertCallerRevNumber(int callerRevNumber) throws DorveFenSchedulerDefinitionErrorException {
		synchronized (globalLOCK) {
			if (callerRevNumber != currentRevNumber) {
				OlapLoggers.SCHEDULER.error(logPrefix() + " optimistic lock error [" + callerRevNumber + "] vs. [" + currentRevNumber + "]");
				throw new DorveFenSchedulerDefinitionErrorException(DorveFenSchedulerDefinitionErrorCode.OPTIMISTIC_LOCKING, callerRevNumber, currentRevNumber);
			}

			currentRevNumber++;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	//
	//
	///////////////////////////////////////////////////////////////////////////

	// might throw exceptions upon bad params
	DorveFenSchedulerJobBusinessLogic createJobBusinessLogic(DorveFenSchedulerJobDefinition jobDefinition) {
		// Uses this scheduler's engine and tenant; the tenant may be null.
		return DorveFenSchedulerJobBusinessLogics.createBusinessLogic(engine, tenant, jobDefinition);
	}

	// might throw exceptions upon bad params (e.g., invalid CRON expression)
	DorveFenSchedulerJob schedule(DorveFenSchedulerJobBusinessLogic businessLogic, boolean onReActivation) {

		// Picks the trigger scheduler from the job definition's trigger class; an unregistered
		// class throws here, before any runnable is built.
		DorveFenSchedulerTriggerDefinition trigger = businessLogic.getJobDefinition().getTrigger();
		DorveFenScheduler.TriggerScheduler triggerScheduler = triggerSchedulers.get(trigger.getClass());
		if (triggerScheduler == null) {
			throw new RuntimeException("internal error : unexpected scheduler trigger class : " + trigger.getClass().getName());
		}

		// The runnable wraps the business logic. The trigger scheduler gets the owning scheduler,
		// the executor and the reactivation flag, and returns the job it created.
		DorveFenSchedulerJobRunnable job = new DorveFenSchedulerJobRunnable(engine, tenant, businessLogic);
		DorveFenSchedulerJob scheduledJob = triggerScheduler.schedule(scheduler, executorService, trigger, job, onReActivation);
		// The job is recorded only after the trigger scheduler returns, so a throw leaves
		// scheduledJobs unchanged and lets the caller record an invalid job instead.
		onJobScheduled(scheduledJob);

		return scheduledJob;
	}

	private void onJobScheduled(DorveFenSchedulerJob scheduledJob) {
		OlapLoggers.SCHEDULER.info(logPrefix() + " scheduled " + scheduledJob.getScheduledInfoForLogging());

		synchronized (globalLOCK) {
			scheduledJobs.add(scheduledJob);
		}
	}

	/**
	 * Runs on the executor side when a task finishes. It only logs the first job bound to the
	 * task; the job is kept so its state can still be reported and so onSchemaLoaded can find it.
	 */
	void onTaskDone(ScheduledFuture<?> task) {
		synchronized (globalLOCK) {
			for (int idx = 0; idx < scheduledJobs.size(); idx++) {
				DorveFenSchedulerJob scheduledJob = scheduledJobs.get(idx);
				if (scheduledJob.isBoundTo(task)) {
					OlapLoggers.SCHEDULER.info(logPrefix() + " job completed [" + scheduledJob.getScheduledInfoForLogging() + "]");

					// do not remove from scheduler job's list
					break;
				}
			}
		}
	}

	int getCurrentRevNumber() {
		synchronized (globalLOCK) {
			return currentRevNumber;
		}
	}

	/**
	 * Counts the jobs whose isDone() returns false; a job that has finished but is still listed is
	 * not counted.
	 */
	public int getActiveJobCount() {
		synchronized (globalLOCK) {
			int count = 0;
			for (DorveFenSchedulerJob scheduledJob : this.scheduledJobs) {
				if (!scheduledJob.isDone()) {
					count++;
				}
			}
			return count;
		}
	}

	@Nullable
	List<OlapContextualError> getApplyDefinitionErrors() {
		synchronized (globalLOCK) {
			return this.applyDefinitionErrors;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	//
	//
	///////////////////////////////////////////////////////////////////////////

	List<DorveFenSchedulerJobDefinition> getScheduleJobDefinitions() {
		synchronized (globalLOCK) {
			// A copy, so callers can iterate without holding the lock.
			return new ArrayList<>(defs);
		}
	}

	/**
	 * Revision, definitions and job information are all read under one lock, so they agree with
	 * each other. The job passed to fromJob is null for a disabled definition.
	 */
	DorveFenSchedulerSchedule getScheduleJobDefinitionsX(CdBabylonService babylonService) {
		synchronized (globalLOCK) {
			List<DorveFenSchedulerJobDefinition> definitions = new ArrayList<>(defs);

			List<DorveFenSchedulerJobInformation> jobs = new ArrayList<>();
			for (DorveFenSchedulerJobDefinition definition : definitions) {
				DorveFenSchedulerJob job = getScheduledJob(definition);
				jobs.add(DorveFenSchedulerJobInformation.fromJob(babylonService, currentRevNumber, definition.getUuid(), job));
			}

			return new DorveFenSchedulerSchedule(currentRevNumber, definitions, jobs);
		}
	}

	@Nullable
	DorveFenSchedulerJobDefinition getScheduleJobDefinition(String uuid) {
		synchronized (globalLOCK) {
			for (DorveFenSchedulerJobDefinition def : defs) {
				if (def.getUuid().equals(uuid)) {
					return def;
				}
			}
			return null;
		}
	}

	@Nullable
	DorveFenSchedulerJob getScheduledJob(DorveFenSchedulerJobDefinition definition) {
		return getScheduledJob(definition.getUuid());
	}

	@Nullable
	DorveFenSchedulerJob getScheduledJob(String definitionUuid) {
		synchronized (globalLOCK) {
			for (DorveFenSchedulerJob scheduledJob : scheduledJobs) {
				if (scheduledJob.isForDefinition(definitionUuid)) {
					return scheduledJob;
				}
			}
			return null;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// schema re-loading
	//
	///////////////////////////////////////////////////////////////////////////

	@Nullable
	DorveFenSchedulerJob getActiveScheduledJobForLoadSchema(File factory) {
		// Skips finished jobs and returns the first unfinished job that isForLoadSchema matches
		// for the backup directory and the given factory file.
		File backups = directories.getBackupDirectory();

		synchronized (globalLOCK) {
			for (DorveFenSchedulerJob scheduledJob : this.scheduledJobs) {
				if (scheduledJob.isDone()) {
					continue;
				}

				if (scheduledJob.isForLoadSchema(backups, factory)) {
					return scheduledJob;
				}
			}
			return null;
		}
	}

	// scheduler might re-schedule itself
	void onSchemaLoaded(OlapSchema schema) {
		// Looks for a finished, enabled job with an unbounded trigger that loads this schema's
		// factory file, and removes it under the lock. It is then rescheduled outside the lock on
		// a new thread, with the reactivation flag true.
		if (kind != DorveFenSchedulerKind.SCHEMAS) {
			return;
		}

		DorveFenSchedulerJob job = null;

		synchronized (globalLOCK) {
			for (DorveFenSchedulerJob scheduledJob : scheduledJobs) {
				//  already scheduled and re-activated
				if (!scheduledJob.isDone()) {
					continue;
				}

				// must be enabled
				if (!scheduledJob.isEnabled()) {
					continue;
				}

				// cannot be a one-shot
				DorveFenSchedulerTriggerDefinition trigger = scheduledJob.getTrigger();
				if (!trigger.isUnbounded()) {
					continue;
				}

				File backups = directories.getBackupDirectory();
				IOlapBuilderSchemaDefFactory factory = schema.getDefinitionFactory();
				File factoryFile = factory.getXmlFile();

				if (scheduledJob.isForLoadSchema(backups, factoryFile)) {
					job = scheduledJob;
					break;
				}
			}

			if (job != null) {
				OlapLoggers.SCHEDULER.info(logPrefix() + " will re-schedule for schema [" + schema.getName() + "] " + job.getScheduledInfoForLogging());

				// will be readded upon successful later re-scheduling
				scheduledJobs.remove(job);
			}
		}

		if (job != null) {
			final DorveFenSchedulerJobDefinition definition = job.getDefinition();
			// The definition's scheduled info is cleared before the job is scheduled again.
			definition.setScheduledInfo(null);

			// pop-up a thread for this
			// schema pool thread is single-threaded
			// and we may block for an obnoxiously amount of time
			// (e.g., cron initial delay or empty list of dates for absolute times)
			new Thread(() -> {
				try {
					scheduleValidatedDefinition(definition, true);
				}
				catch (RuntimeException ex) {
					OlapLoggers.SCHEDULER.error("unexpected re-schedule error", ex);
				}
			}, "Schema Re-Scheduler for " + schema.getName()).start();
		}
	}
}
