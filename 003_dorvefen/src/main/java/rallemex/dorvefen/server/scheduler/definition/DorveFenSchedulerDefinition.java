package rallemex.dorvefen.server.scheduler.definition;

import rallemex.dorvefen.server.scheduler.validation.DorveFenSchedulerDefinitionValidationContext;
import rallemex.dorvefen.server.scheduler.validation.DorveFenSchedulerDefinitionValidationEnabled;
import rallemex.dorvefen.server.scheduler.validation.DorveFenSchedulerDefinitionValidator;
import rallemex.dorvefen.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * A scheduler definition file: its thread count (-1 for the default) and its jobs.
 */
@XmlRootElement(name = "schedulerDefinition")
public class DorveFenSchedulerDefinition
	implements DorveFenSchedulerDefinitionValidationEnabled<DorveFenSchedulerDefinitionValidationEnabled, DorveFenSchedulerDefinition> {

	public static final int DEFAULT_THREAD_COUNT = 1;

	/**
	 * Stays -1 when the element is absent from the file. getActualThreadCount maps that value to
	 * DEFAULT_THREAD_COUNT.
	 */
	@XmlElement(name = "threadCount", required = false)
	private int threadCount = -1;

	/**
	 * A file without a jobs element keeps this initial instance, so the field is not left null.
	 */
	@XmlElement(name = "jobs", required = false)
	private DorveFenSchedulerJobDefinitions jobs = new DorveFenSchedulerJobDefinitions();

	public DorveFenSchedulerDefinition() {
	}

	public int getThreadCount() {
		return threadCount;
	}

	public int getActualThreadCount() {
		// Only -1 is mapped: -1 gives 1, 4 gives 4, and 0 or other negative values are returned
		// unchanged.
		return threadCount == -1 ? DEFAULT_THREAD_COUNT : threadCount;
	}

	public List<DorveFenSchedulerJobDefinition> getJobs() {
		return jobs.getJobs();
	}

	public DorveFenSchedulerJobDefinitions getJobDefinitions() {
		return jobs;
	}

	@Override
	public OlapValidator<DorveFenSchedulerDefinitionValidationContext, DorveFenSchedulerDefinitionValidationEnabled, DorveFenSchedulerDefinition> getValidator() {
		return new DorveFenSchedulerDefinitionValidator();
	}
}
