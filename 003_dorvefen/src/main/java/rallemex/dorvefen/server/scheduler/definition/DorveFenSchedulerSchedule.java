/*
 * Holds a revision number together with the job definitions and the per-job runtime information
 * for that revision, without allowing changes through its own methods. The lists are stored as
 * given, not copied, so a caller that changes them changes this object.
 */
package rallemex.dorvefen.server.scheduler.definition;

import java.util.List;

public class DorveFenSchedulerSchedule {

	private final int revNumber;

	private final List<DorveFenSchedulerJobDefinition> definitions;

	private final List<DorveFenSchedulerJobInformation> jobs;

	public DorveFenSchedulerSchedule(int revNumber, List<DorveFenSchedulerJobDefinition> definitions, List<DorveFenSchedulerJobInformation> jobs) {
		this.revNumber = revNumber;
		this.definitions = definitions;
		this.jobs = jobs;
	}

	public int getRevNumber() {
		return revNumber;
	}

	public List<DorveFenSchedulerJobDefinition> getDefinitions() {
		return definitions;
	}

	public List<DorveFenSchedulerJobInformation> getJobs() {
		return jobs;
	}
}
