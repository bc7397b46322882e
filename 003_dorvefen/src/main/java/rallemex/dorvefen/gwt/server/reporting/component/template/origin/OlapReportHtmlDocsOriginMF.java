package rallemex.dorvefen.gwt.server.reporting.component.template.origin;

import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.gwt.server.reporting.component.OlapReportingComponentConfiguration;
import rallemex.dorvefen.gwt.server.reporting.component.template.OlapReportHtml;
import rallemex.dorvefen.gwt.server.reporting.component.template.OlapReportHtmlInfo;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.requesthandler.reporting.OlapReportRepositoryRequestContext;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;

import java.util.List;

/**
 * Loads the (MF) dashboards application template (index.html of the application or of its help)
 * from the docs repository of the request session. The MF templates need no path rewriting.
 */
public class OlapReportHtmlDocsOriginMF extends OlapReportHtmlOriginMF {

    private final OlapReportingComponentConfiguration configuration;

    public OlapReportHtmlDocsOriginMF(OlapReportingComponentConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Held for callers; doCreateHtml does not read it.
     */
    public OlapReportingComponentConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    @Nullable
    protected OlapReportHtml doCreateHtml(DorveFenServerRequestContext requestContext, OlapReportHtmlInfo templateInfo)
            throws OlapDocsErrorException {
        // The repository is the one of the request session, not one taken from the configuration.
        final OlapDocsRepository repository = requestContext.getSessionContext().getDocsRepository(requestContext.asRuntimeContext());
        final IOlapDocsRequestContext repReqCtxt = new OlapReportRepositoryRequestContext(requestContext, null, true);
        // The dev and help flags pick the template variant; a null result gives a null html rather
        // than an error.
        final List<String> html = repository.getReportHtmlTemplateMF(repReqCtxt, templateInfo.isDev(), templateInfo.isHelp());
        if (html == null) {
            return null;
        }
        return new OlapReportHtml(html);
    }
}
