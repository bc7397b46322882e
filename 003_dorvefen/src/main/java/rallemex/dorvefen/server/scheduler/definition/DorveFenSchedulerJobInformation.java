/*
 * Takes a snapshot of one job's runtime state: fromJob builds it from a running
 * DorveFenSchedulerJob, and write emits it as a JSON object. fromJob treats a missing job as
 * finished. It turns the job's errors into full message strings through the babylon service, so
 * the JSON carries text rather than error objects. Every field is final and set once in the
 * constructor.
 */
package rallemex.dorvefen.server.scheduler.definition;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.gvi.json.serializer.JsonWriteable;
import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.dorvefen.contextual.OlapContextualError;
import rallemex.dorvefen.server.gvi.utils.GviGoogleVizJsonHelper;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenSchedulerJob;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class DorveFenSchedulerJobInformation implements JsonWriteable {

	private final int revNumber;

	private final String uuid;

	private final boolean terminated;

	private final String nextTriggerTime;

	@Nullable
	private final String latestRequestUuid;

	private final boolean done;

	private final boolean onError;

	private final List<String> errors;

	public DorveFenSchedulerJobInformation(int revNumber, String uuid, boolean terminated, String nextTriggerTime, @Nullable String latestRequestUuid, boolean done, boolean onError, List<String> errors) {
		this.revNumber = revNumber;
		this.uuid = uuid;
		this.terminated = terminated;
		this.nextTriggerTime = nextTriggerTime;
		this.latestRequestUuid = latestRequestUuid;
		this.done = done;
		this.onError = onError;
		this.errors = errors;
	}

	/**
	 * A null job counts as terminated and done, with an empty next trigger time and an empty
	 * latest request uuid. A finished job also gets an empty next trigger time. terminated and
	 * done are computed the same way.
	 */
	public static DorveFenSchedulerJobInformation fromJob(CdBabylonService babylonService, int revNumber, String uuid, @Nullable DorveFenSchedulerJob job) {
		boolean terminated = job == null || job.isDone();
		String nextTriggerTime = job == null || job.isDone() ? "" : job.getNextScheduledTime();
		String latestRequestUuid = job == null ? "" : job.getLatestRequestUuid();
		boolean done = job == null || job.isDone();
		boolean onError = job != null && job.isOnError();

		List<String> errors_;
		// errors stays null unless the job reports an error, and write then leaves out the errors
		// key.
		if (onError) {
			errors_ = setupErrors(babylonService, job.getErrors());
		} else {
			errors_ = null;
		}
		return new DorveFenSchedulerJobInformation(revNumber, uuid, terminated, nextTriggerTime, latestRequestUuid, done, onError, errors_);
	}

	/**
	 * Converts each error with asFullMessage and keeps the order. An empty input yields an empty
	 * list.
	 */
	public static List<String> setupErrors(CdBabylonService babylonService, List<? extends OlapContextualError> errors) {
		List<String> errors_ = new ArrayList<String>();
		for (OlapContextualError error : errors) {
			errors_.add(error.asFullMessage(babylonService));
		}
		return errors_;
	}

	@Override
	public void write(JsonWriter writer) {
		writer.write("revNumber", revNumber).write(",")
				.write("uuid", uuid).write(",")
				.write("terminated", terminated).write(",")
				.write("nextTriggerTime", nextTriggerTime).write(",")
				.write("latestRequestUuid", latestRequestUuid).write(",")
				.write("done", done).write(",")
				.write("onError", onError);

		// Writes the errors array by hand: a comma, the key, then each string with commas between
		// them. With two errors, only the second gets a leading comma, because needComma is set
		// after the first. A null or empty list writes nothing, so the object ends at onError.
		if (errors != null && !errors.isEmpty()) {
			writer.write(",")
					.write(GviGoogleVizJsonHelper.key("errors")).write(":[");
			boolean needComma = false;
			for (String error : errors) {
				if (needComma) {
					writer.write(",");
				}
				writer.write(GviGoogleVizJsonHelper.str(error));
				needComma = true;
			}
			writer.write("]");
		}
	}

}
