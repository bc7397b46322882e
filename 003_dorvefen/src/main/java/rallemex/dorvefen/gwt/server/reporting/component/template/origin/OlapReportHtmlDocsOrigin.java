/*
 * Supplies report page templates from the docs repository. The print variant queries the given
 * repository with a minimal request context built around the caller's principal. The normal
 * variant uses the session's repository and a context derived from the current server request,
 * then rewrites each line's asset paths through fixPath. Both return null when the repository has
 * no template, and the base class turns that into an exception or a null result.
 */
package rallemex.dorvefen.gwt.server.reporting.component.template.origin;

import rallemex.common.version.CdVersion;
import rallemex.dorvefen.gwt.server.reporting.component.OlapReportingComponentConfiguration;
import rallemex.dorvefen.gwt.server.reporting.component.template.OlapReportHtml;
import rallemex.dorvefen.gwt.server.reporting.component.template.OlapReportHtmlInfo;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.requesthandler.reporting.OlapReportRepositoryRequestContext;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.runtime.OlapRuntime;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapReportHtmlDocsOrigin extends OlapReportHtmlOrigin {

  //---------------------------------------------------------------------------------------------------------------
  //---------------------------------------------------------------------------------------------------------------

  private final OlapReportingComponentConfiguration configuration;

  public OlapReportHtmlDocsOrigin(OlapReportingComponentConfiguration configuration) {
    this.configuration = configuration;
  }

  @Override
  @Nullable
  protected OlapReportHtml doCreatePrintHtml(OlapRuntime runtime, OlapDocsRepository repository, OlapPrincipal requestingPrincipal, OlapReportHtmlInfo templateInfo) throws OlapDocsErrorException {
    // This context reports no version, no auto-install, and no administrator, layers, snapshot or
    // app-creator rights; only the user comes from the caller.
    IOlapDocsRequestContext repReqCtxt = new IOlapDocsRequestContext() {

      @Override
      public boolean isWebReportingAutoInstall() {
        return false;
      }

      @Override
      public boolean isWebDashboardsAutoInstall() {
        return false;
      }

      @Override
      @Nullable
      public CdVersion getVersion() {
        return null;
      }

      @Override
      public OlapPrincipal getUser() {
        return requestingPrincipal;
      }

      @Override
      public boolean isAdministrator() {
        return false;
      }

      @Override
      public boolean isDocAdministrator() {
        return false;
      }

      @Override
      public boolean isLayersReader() {
        return false;
      }

      @Override
      public boolean isLayersWriter() {
        return false;
      }

      @Override
      public boolean isSnapshotWriter() {
        return false;
      }

      @Override
      public boolean isAppCreator() {
        return false;
      }
    };

    List<String> html = repository.getReportPrintHtmlTemplate(repReqCtxt, templateInfo.isDev());
    if (html == null) {
      return null;
    }

    return new OlapReportHtml(html);
  }

  /**
   * Unlike the print variant, this takes the repository from the session of the current request
   * instead of receiving it as an argument.
   */
  @Override
  @Nullable
  protected OlapReportHtml doCreateHtml(DorveFenServerRequestContext requestContext, OlapReportHtmlInfo templateInfo)
      throws OlapDocsErrorException {

    OlapDocsRepository repository = requestContext.getSessionContext().getDocsRepository(requestContext.asRuntimeContext());
    IOlapDocsRequestContext repReqCtxt = new OlapReportRepositoryRequestContext(requestContext, null, null);
    List<String> html = repository.getReportHtmlTemplate(repReqCtxt, templateInfo.isDev());
    if (html == null) {
      return null;
    }

    // The repository's list is rewritten in place with set, so it must be modifiable. For each
    // line, fixPath rewrites at most the first pattern it finds.
    for (int ii = 0; ii < html.size(); ii++) {
      final String line = html.get(ii);
      final String fixed = fixPath(templateInfo, line);
      html.set(ii, fixed);
    }

    return new OlapReportHtml(html);
  }
}
