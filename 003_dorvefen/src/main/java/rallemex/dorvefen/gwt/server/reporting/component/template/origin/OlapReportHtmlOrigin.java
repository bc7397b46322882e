/*
 * Wraps the two template-building steps that subclasses implement, doCreatePrintHtml and
 * doCreateHtml, with shared error handling. The public methods call them, log
 * OlapDocsErrorException and IOException to the doc-request logger, and return null in that case.
 * fixPath is a shared helper that rewrites relative asset references in one template line to paths
 * under ic3-report/app or ic3-report/app-local.
 */
package rallemex.dorvefen.gwt.server.reporting.component.template.origin;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.gwt.server.reporting.component.template.OlapReportHtml;
import rallemex.dorvefen.gwt.server.reporting.component.template.OlapReportHtmlInfo;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.runtime.OlapRuntime;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public abstract class OlapReportHtmlOrigin {

  //---------------------------------------------------------------------------------------------------------------
  //---------------------------------------------------------------------------------------------------------------

  public OlapReportHtml createPrintHtml(OlapRuntime runtime, OlapDocsRepository repository,
      OlapPrincipal requestingPrincipal, OlapReportHtmlInfo templateInfo
  ) {
    // A missing print template becomes a RuntimeException, which this catch does not handle, so it
    // reaches the caller instead of a null result. Only OlapDocsErrorException and IOException are
    // logged and turned into null.
    try {
      OlapReportHtml html = doCreatePrintHtml(runtime, repository, requestingPrincipal, templateInfo);
      if (html == null) {
        throw new RuntimeException("missing ic3report-print.html");
      }

      return html;
    } catch (OlapDocsErrorException | IOException ex) {
      OlapLoggers.DOC_REQUEST.error("[docs] ic3report-print.html error", ex);
    }

    return null;
  }

  @Nullable
  protected abstract OlapReportHtml doCreatePrintHtml(OlapRuntime runtime, OlapDocsRepository repository,
      OlapPrincipal requestingPrincipal, OlapReportHtmlInfo templateInfo) throws OlapDocsErrorException, IOException;

  /**
   * Here a missing template is not an error, so the null from doCreateHtml is returned as is, just
   * like the null after a logged failure.
   */
  @Nullable
  public OlapReportHtml createHtml(DorveFenServerRequestContext requestContext, OlapReportHtmlInfo templateInfo) {
    try {
      return doCreateHtml(requestContext, templateInfo);
    } catch (OlapDocsErrorException | IOException ex) {
      OlapLoggers.DOC_REQUEST.error("[docs] /dorveFen/doc/ic3report error", ex);
    }

    return null;
  }

  @Nullable
  protected abstract OlapReportHtml doCreateHtml(DorveFenServerRequestContext requestContext, OlapReportHtmlInfo templateInfo)
      throws OlapDocsErrorException, IOException;

  //---------------------------------------------------------------------------------------------------------------
  //---------------------------------------------------------------------------------------------------------------

  protected String fixPath(OlapReportHtmlInfo templateInfo, String line) {
    // Because version is empty, the root-version marker is deleted rather than replaced by a slash
    // and version.
    String version = "";

    if (line.contains("_IC3_ROOT_VERSION_")) {
      return line.replace("_IC3_ROOT_VERSION_", CdStringUtils.isNotEmpty(version) ? ("/" + version) : "");
    }
    if (line.contains("\"images/favicon.png\"")) {
      return line.replace("\"images/favicon.png\"", "\"ic3-report/app/reporting/images/favicon.png\"");
    }
    if (line.contains("'images/ic3report-loadmask.gif'")) {
      return line.replace("'images/ic3report-loadmask.gif'", "'ic3-report/app/reporting/images/ic3report-loadmask.gif'");
    }
    // The closing quote is not part of the match, so anything after the file name, such as a query
    // string, is kept.
    if (line.contains("\"js/loader/ic3bootstrap.js")) {
      return line.replace("\"js/loader/ic3bootstrap.js", "\"ic3-report/app/reporting/js/loader/ic3bootstrap.js");
    }
    if (line.contains("\"js/loader/ic3bootstrap-dev.js")) {
      return line.replace("\"js/loader/ic3bootstrap-dev.js", "\"ic3-report/app/reporting/js/loader/ic3bootstrap-dev.js");
    }
    // The ic3root and ic3rootLocal assignments must match exactly, including the trailing comment,
    // or they are left unchanged.
    if (line.contains("var ic3root = \"../\" /* DO NOT CHANGE - JCR SETUP */;")) {
      return line.replace("var ic3root = \"../\" /* DO NOT CHANGE - JCR SETUP */;", "var ic3root = \"ic3-report/app/\";");
    }
    if (line.contains("var ic3rootLocal = \"../\" /* DO NOT CHANGE - JCR SETUP */;")) {
      return line.replace("var ic3rootLocal = \"../\" /* DO NOT CHANGE - JCR SETUP */;", "var ic3rootLocal = \"ic3-report/app-local/\";");
    }
    if (line.contains("\"../reporting/images/favicon.png\"")) {
      return line.replace("\"../reporting/images/favicon.png\"", "\"ic3-report/app/reporting/images/favicon.png\"");
    }
    return line;
  }

  //---------------------------------------------------------------------------------------------------------------
  //---------------------------------------------------------------------------------------------------------------
}
