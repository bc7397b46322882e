package rallemex.dorvefen.server.request.request.other;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatusPhase;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.request.DorveFenRequestCategory;
import rallemex.dorvefen.request.request.DorveFenRequestKind;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequest;
import rallemex.dorvefen.server.request.task.DorveFenServerTask;

import java.util.List;

/**
 * A request handled directly by its servlet (e.g., a document of the docs repository being
 * served): it only provides the request context (user, permissions, repositories) and is never
 * scheduled as tasks nor shown in the monitoring.
 */
public class DorveFenOtherServerRequest extends DorveFenServerRequest<DorveFenOtherServerRequest,
        DorveFenOtherServerRequestReply,
        DorveFenOtherServerRequestContext> {

    public DorveFenOtherServerRequest(OlapRequestId requestId) {
        super(requestId);
    }

    @Override
    public boolean isSchemaLifeCycle() {
        return false;
    }

    @Override
    @Nullable
    protected String getSchemaLifeCycleName() {
        return null;
    }

    @Override
    @Nullable
    protected OlapSchemaLifeCycleStatus getSchemaLifeCycleStatus(DorveFenOtherServerRequestContext requestContext) {
        return null;
    }

    @Override
    @Nullable
    protected OlapSchemaLifeCycleStatusPhase getSchemaLifeCycleStatusPhase(DorveFenOtherServerRequestContext requestContext) {
        return null;
    }

    /**
     * Nothing to schedule: the servlet does the work in its own thread.
     */
    @Override
    protected boolean unsafeSetupTaskSchedulingInfo(DorveFenOtherServerRequestContext requestContext) {
        // False means nothing to schedule, which matches the empty setupTasks.
        return false;
    }

    @Override
    protected void setupTasks(List<DorveFenServerTask> tasks, DorveFenOtherServerRequestContext requestContext) {
        // no task: the servlet does the work in its own thread
    }

    @Override
    @Nullable
    public String getSchema() {
        return null;
    }

    @Override
    @Nullable
    public String getMdxForCancelReport() {
        return null;
    }

    @Override
    public boolean isUiMonitored() {
        // Not UI monitored, in line with the rule that this request never shows in the monitoring.
        return false;
    }

    @Override
    public DorveFenRequestCategory getCategory() {
        return DorveFenRequestCategory.OTHER;
    }

    @Override
    public DorveFenRequestKind getKind() {
        return DorveFenRequestKind.OTHER;
    }

    @Override
    public String getInternalTypeName() {
        // Uses the runtime class, so a subclass reports its own simple name.
        return getClass().getSimpleName();
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "Other";
    }

    @Override
    public Logger getLogger() {
        return OlapLoggers.DOC_REQUEST;
    }

    @Override
    public String getLoggerInfo() {
        // A fixed tag: nothing about the served resource goes into the log prefix.
        return "[other]";
    }
}
