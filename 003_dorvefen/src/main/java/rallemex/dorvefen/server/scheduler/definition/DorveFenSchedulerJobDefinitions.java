/*
 * Keeps the list of job definitions under the XML root element jobs and uses the uuid as the key
 * for removing or replacing an entry. Only the alert and load-schema job types are listed as
 * element refs, so those are the kinds JAXB reads into the list.
 */
package rallemex.dorvefen.server.scheduler.definition;

import rallemex.common.utils.CdStringUtils;

import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "jobs")
public class DorveFenSchedulerJobDefinitions {

	@XmlElementRefs(value = {
		@XmlElementRef(type = DorveFenSchedulerAlertJobDefinition.class),
		@XmlElementRef(type = DorveFenSchedulerLoadSchemaJobDefinition.class)
	})
	private List<DorveFenSchedulerJobDefinition> jobs = new ArrayList<DorveFenSchedulerJobDefinition>();

	/**
	 * Returns the live list, so changes made by the caller change this object.
	 */
	public List<DorveFenSchedulerJobDefinition> getJobs() {
		return jobs;
	}

	public void addJob(DorveFenSchedulerJobDefinition job) {
		jobs.add(job);
	}

	/**
	 * Removes the first job whose uuid matches. It returns that job's description, or the uuid
	 * when the description is empty. A null result means no job matched.
	 */
	@Nullable
	public String deleteJob(String uuid) {
		if (jobs != null) {
			Iterator<DorveFenSchedulerJobDefinition> allJobs = jobs.iterator();
			while (allJobs.hasNext()) {
				DorveFenSchedulerJobDefinition job = allJobs.next();
				if (job.getUuid().equals(uuid)) {
					allJobs.remove();
					String info = job.getDescription();
					if (CdStringUtils.isEmpty(info)) {
						info = uuid;
					}
					return info;
				}
			}
		}
		return null;
	}

	/**
	 * Replacing a job keeps its old position in the list, and an unknown uuid is appended at the
	 * end. The result is always true.
	 */
	public boolean addOrReplaceJob(DorveFenSchedulerJobDefinition job) {
		if (jobs == null) {
			jobs = new ArrayList<DorveFenSchedulerJobDefinition>();
		}

		int pos = -1;
		for (int idx = 0; idx < jobs.size(); idx++) {
			if (job.getUuid().equals(jobs.get(idx).getUuid())) {
				pos = idx;
				break;
			}
		}

		if (pos != -1) {
			jobs.set(pos, job);
		} else {
			jobs.add(job);
		}

		return true;
	}

}
