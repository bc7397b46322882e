package rallemex.dorvefen.server.scheduler.runtime;

import rallemex.dorvefen.embedded.DorveFenEngine;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;

import java.io.File;

/**
 * What a scheduled job does (evaluate an alert, load a schema).
 */
public interface DorveFenSchedulerJobBusinessLogic<DEFINITION extends DorveFenSchedulerJobDefinition>
{
  DorveFenSchedulerKind kind();

  DEFINITION getJobDefinition();

  /**
   * Whether the job loads the schema of this definition file.
   */
  boolean isLoadingSchema(File backups, File factory);

  /**
   * Runs the job once on the given engine and returns the record of that run.
   */
  DorveFenSchedulerJobRunInfo run(DorveFenEngine engine);
}
