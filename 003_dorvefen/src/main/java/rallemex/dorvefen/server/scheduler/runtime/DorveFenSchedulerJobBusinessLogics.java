package rallemex.dorvefen.server.scheduler.runtime;

import rallemex.dorvefen.embedded.DorveFenEngine;
import rallemex.dorvefen.gwt.base.shared.comm.GwtExceptionReply;
import rallemex.dorvefen.gwt.base.shared.comm.GwtReply;
import rallemex.dorvefen.gwt.base.shared.comm.request.GwtQuery;
import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtFullReloadSchemaQuery;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtLoadOfflineSchemaQuery;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtLoadSchemaQuery;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtSchemaLifeCycleReply;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtSchemaLoadStatus;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerAlertJobDefinition;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerLoadSchemaJobDefinition;
import rallemex.dorvefen.server.scheduler.runtime.businesslogic.DorveFenSchedulerAlertJobBusinessLogic;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * The business logic of the jobs of a scheduler definition.
 */
public final class DorveFenSchedulerJobBusinessLogics
{
  private DorveFenSchedulerJobBusinessLogics()
  {
  }

  /**
   * Picks the logic by the definition's concrete type. A new job definition type needs a branch
   * here, or this throws at run time.
   */
  public static DorveFenSchedulerJobBusinessLogic createBusinessLogic(DorveFenEngine engine, @Nullable OlapTenant tenant, DorveFenSchedulerJobDefinition jobDefinition)
  {
    if (jobDefinition instanceof DorveFenSchedulerAlertJobDefinition alert) {
      return new DorveFenSchedulerAlertJobBusinessLogic(engine, tenant, alert);
    }
    if (jobDefinition instanceof DorveFenSchedulerLoadSchemaJobDefinition load) {
      return new LoadSchema(tenant, load);
    }
    throw new RuntimeException("internal error : unexpected scheduler job definition : " + jobDefinition.getClass().getName());
  }

  /**
   * (Re)loads a schema: a regular load (incremental when active), a full reload or a load from an
   * offline snapshot.
   */
  static final class LoadSchema implements DorveFenSchedulerJobBusinessLogic<DorveFenSchedulerLoadSchemaJobDefinition>
  {
    @Nullable
    private final OlapTenant tenant;
    private final DorveFenSchedulerLoadSchemaJobDefinition jobDefinition;

    LoadSchema(@Nullable OlapTenant tenant, DorveFenSchedulerLoadSchemaJobDefinition jobDefinition)
    {
      this.tenant = tenant;
      this.jobDefinition = jobDefinition;
    }

    @Override
    public DorveFenSchedulerKind kind()
    {
      return DorveFenSchedulerKind.SCHEMAS;
    }

    @Override
    public DorveFenSchedulerLoadSchemaJobDefinition getJobDefinition()
    {
      return jobDefinition;
    }

    @Override
    public boolean isLoadingSchema(File backups, File factory)
    {
      final String fileName = jobDefinition.getSchemaFactoryFileName();
      // Absolute paths are compared, so a relative name resolves against the working directory. A
      // job with no factory file matches nothing.
      return fileName != null && new File(fileName).getAbsoluteFile().equals(factory.getAbsoluteFile());
    }

    @Override
    public DorveFenSchedulerJobRunInfo run(DorveFenEngine engine)
    {
      // Taken before the request is built, so the recorded duration covers the whole load.
      final long startTimeMs = System.currentTimeMillis();
      final String factory = jobDefinition.getSchemaFactoryFileName();
      final GwtQuery query;
      // An offline snapshot wins over a full load. The keep-MDX-cache flag reaches only the two
      // online loads.
      if (jobDefinition.getOfflineSnapshot() != null) {
        query = new GwtLoadOfflineSchemaQuery(factory, jobDefinition.getOfflineSnapshot());
      } else if (jobDefinition.isFullLoad()) {
        query = new GwtFullReloadSchemaQuery(factory, jobDefinition.isKeepMdxResultCache());
      } else {
        query = new GwtLoadSchemaQuery(factory, jobDefinition.isKeepMdxResultCache());
      }
      // Blocks until the engine replies.
      final GwtReply<? extends GwtInfo> reply = engine.submitAndWaitGwtRequest(query, tenant);
      final GwtInfo payload = reply.getPayload();
      // A life-cycle reply is recorded with its own status, whatever it is. Any other payload
      // counts as LOAD_ERROR.
      if (payload instanceof GwtSchemaLifeCycleReply lifeCycle) {
        return new DorveFenSchedulerLoadSchemaJobRunInfo(startTimeMs, query.getClientUUID(), lifeCycle.getStatus());
      }
      // Only an exception reply is logged. Other replies without a life-cycle payload become
      // LOAD_ERROR with no log line.
      if (reply instanceof GwtExceptionReply error) {
        OlapLoggers.SCHEDULER.error(kind().logName() + " " + jobDefinition.getInfoForLogging() + " load error \n" + error.getInfo());
      }
      return new DorveFenSchedulerLoadSchemaJobRunInfo(startTimeMs, query.getClientUUID(), GwtSchemaLoadStatus.LOAD_ERROR);
    }
  }
}
