package rallemex.dorvefen.gwt.server.reporting.component.template.origin;

import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.gwt.server.reporting.component.template.OlapReportHtml;
import rallemex.dorvefen.gwt.server.reporting.component.template.OlapReportHtmlInfo;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;

import java.io.IOException;

/**
 * Template source of the (module federation, i.e. 8.x) dashboards application; failures are
 * logged and give null.
 */
public abstract class OlapReportHtmlOriginMF {

    /**
     * Null both when the template is missing and when loading failed; callers cannot tell the two
     * apart.
     */
    @Nullable
    public OlapReportHtml createHtml(DorveFenServerRequestContext requestContext, OlapReportHtmlInfo templateInfo) {
        // Only docs and IO errors are turned into null; runtime exceptions still reach the caller.
        try {
            return doCreateHtml(requestContext, templateInfo);
        } catch (OlapDocsErrorException | IOException ex) {
            OlapLoggers.DOC_REQUEST.error("[docs] /dorveFen/doc/ic3report (MF) error", ex);
        }
        return null;
    }

    @Nullable
    protected abstract OlapReportHtml doCreateHtml(DorveFenServerRequestContext requestContext, OlapReportHtmlInfo templateInfo)
            throws OlapDocsErrorException, IOException;
}
