/*
 * Per-request facade over DorveFenGviServerRequestContext that queries receive in execute. Every
 * method delegates to the wrapped context or to objects reached through it, and the class holds no
 * state besides that reference. It implements the cancelling context, so work can check or assert
 * cancellation through it. Two lookups add their own checks: MDX audit counts as active only when
 * an audit manager exists and has listeners, and missing compilation info raises an error instead
 * of returning null.
 */
package rallemex.dorvefen.server.gvi.request.common;

import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.common.IOlapCancellingContext;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.component.mdx.ICompilationInfo;
import rallemex.dorvefen.olap.component.mdx.OlapMdxAuditManager;
import rallemex.dorvefen.olap.service.GviService;
import rallemex.dorvefen.olap.service.manager.GviServiceManager;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.server.configuration.DorveFenServerProperties;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.server.request.request.gvi.DorveFenGviServerRequestContext;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class GviQueryContext implements IOlapCancellingContext {

    private final DorveFenGviServerRequestContext dorveFenServerRequestContext;

    public GviQueryContext(DorveFenGviServerRequestContext dorveFenServerRequestContext) {
        this.dorveFenServerRequestContext = dorveFenServerRequestContext;
    }

    public String getRequestClientUUID() {
        return dorveFenServerRequestContext.getRequestClientUUID();
    }

    public boolean isCancelling() {
        return dorveFenServerRequestContext.isCancelling();
    }

    @Override
    public void assertNotCancelling(String message) {
        // Any failure when a cancel is in progress comes from the wrapped context; nothing is
        // checked here.
        dorveFenServerRequestContext.assertNotCancelling(message);
    }

    public DorveFenGviServerRequestContext getDorveFenServerRequestContext() {
        return dorveFenServerRequestContext;
    }

    public OlapEngineRequestContext getOlapEngineRequestContext() {
        return dorveFenServerRequestContext.getOlapEngineRequestContext();
    }

    public DorveFenRequestStatusManager getRequestStatusManager() {
        // The status manager is reached through the engine request context, not the server
        // context.
        return getOlapEngineRequestContext().getRequestStatusManager();
    }

    public String getUserName() {
        return dorveFenServerRequestContext.getOlapEngineRequestContext().getUserName();
    }

    public Locale getLocaleForFormattingNumeric(Locale locale) {
        return dorveFenServerRequestContext.getLocaleForFormattingNumeric(locale);
    }

    public boolean isReportServerLicensed() {
        return dorveFenServerRequestContext.isReportServerLicensed();
    }

    public boolean isPrintServerLicensed() {
        return dorveFenServerRequestContext.isPrintServerLicensed();
    }

    public boolean isDiscussionsLicensed() {
        return dorveFenServerRequestContext.isDiscussionsLicensed();
    }

    public String getPoweredBy() {
        return dorveFenServerRequestContext.getPoweredBy();
    }

    public boolean isMdxAuditActive() {
        OlapMdxAuditManager audit = dorveFenServerRequestContext.getApplicationContext().getMdxAuditManager();
        // A null audit manager counts as inactive, as does one with no listeners.
        return audit != null && audit.hasListeners();
    }

    public ICompilationInfo getMdxCompilationInfo() {
        ICompilationInfo info = dorveFenServerRequestContext.getMdxCompilationInfo();
        // This throws instead of returning null, so callers may only ask once compilation info has
        // been set on the request.
        if (info == null) {
            throw new RuntimeException("internal error: missing MDX statement compilation information");
        }
        return info;
    }

    public DorveFenServerProperties getServerProperties() {
        return dorveFenServerRequestContext.getServerProperties();
    }

    public GviService getGviService(String serviceName) {
        OlapEngineComponent olapEngine = dorveFenServerRequestContext.getOlapEngineComponent();
        GviServiceManager services = olapEngine.getGviServiceManager();
        // The service is looked up by name in the engine component's GviServiceManager; whatever
        // that lookup returns for an unknown name is passed through.
        return services.getService(serviceName);
    }

    public String getSessionId() {
        DorveFenGviServerRequestContext context = getDorveFenServerRequestContext();
        DorveFenServerSessionContext session = context.getSessionContext();
        // The session id is reached through the request's session context.
        return session.getSessionId();
    }

    public String getRequestId() {
        return dorveFenServerRequestContext.getIc3RequestId();
    }

    public long getElapsedMS() {
        return dorveFenServerRequestContext.getIc3ElapsedMS();
    }

    public OlapBabylonService getBabylonService() {
        return dorveFenServerRequestContext.getBabylonService();
    }

    public OlapRuntimeContext asRuntimeContext() {
        return dorveFenServerRequestContext.asRuntimeContext();
    }

    public boolean isWithMultiTenant() {
        return getDorveFenServerRequestContext().getApplicationContext().isWithMultiTenant();
    }

    @Nullable
    public OlapTenant getUserTenant() {
        return getDorveFenServerRequestContext().getUserTenant();
    }


}
