/*
 * Base class for print page templates: it holds the runtime, both configurations, the docs
 * repository and the listening URL, and offers the steps that subclasses chain to build a page.
 * Raw HTML comes from the docs-based reporting origin, and each line gets a trailing newline.
 * Later steps rewrite placeholder tokens into per-job URLs or hand body sizing and other changes
 * to the job.
 */
package rallemex.dorvefen.server.request.processor.print;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.gwt.server.reporting.component.OlapReportingComponentConfiguration;
import rallemex.dorvefen.gwt.server.reporting.component.OlapReportingLocation;
import rallemex.dorvefen.gwt.server.reporting.component.template.OlapReportHtml;
import rallemex.dorvefen.gwt.server.reporting.component.template.OlapReportHtmlInfo;
import rallemex.dorvefen.gwt.server.reporting.component.template.origin.OlapReportHtmlDocsOrigin;
import rallemex.dorvefen.gwt.server.reporting.component.template.origin.OlapReportHtmlOrigin;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.runtime.OlapRuntime;
import rallemex.dorvefen.server.print.DorveFenPrintComponentConfiguration;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class DorveFenPrintTemplate {

   // -------------------------------------------------------------------
   // fields
   // -------------------------------------------------------------------

   protected final OlapRuntime runtime;

   protected final DorveFenPrintComponentConfiguration configuration;
   protected final OlapReportingComponentConfiguration reportingConfiguration;

   protected final OlapDocsRepository docs;

   protected final String listeningUrl;

   // -------------------------------------------------------------------
   // constructor
   // -------------------------------------------------------------------

   public DorveFenPrintTemplate(OlapRuntime runtime, DorveFenPrintComponentConfiguration configuration, OlapReportingComponentConfiguration reportingConfiguration, OlapDocsRepository docs, String listeningUrl) {
      this.runtime = runtime;
      this.configuration = configuration;
      this.reportingConfiguration = reportingConfiguration;
      this.docs = docs;
      this.listeningUrl = listeningUrl;
   }

   // -------------------------------------------------------------------
   // create raw HTML
   // -------------------------------------------------------------------

   protected String createRawHtml(DorveFenPrintJob job, boolean test) {
      // Only the DOCS location is handled; any other location throws, so no HTML is produced for
      // it.
      OlapReportingLocation location = reportingConfiguration.getLocation();

      switch (location) {
         case DOCS -> {
            OlapReportHtmlOrigin factory = new OlapReportHtmlDocsOrigin(reportingConfiguration);

            // The test flag goes into the second argument of the info; the first is always false
            // here.
            OlapReportHtmlInfo info = new OlapReportHtmlInfo(false, test);

            OlapReportHtml html = factory.createPrintHtml(runtime, docs, job.getRequestingPrincipal(), info);

            List<String> lines = html.getHtml();
            StringBuilder sb = new StringBuilder();
            // Each line gets its own newline, including the last, so lines "a" and "b" give
            // "a\nb\n".
            for (String line : lines) {
               sb.append(line)
                 .append("\n");
            }
            return sb.toString();
         }
         default -> throw new RuntimeException("internal error: unexpected Web Reporting deployment [" + location + "]");
      }
   }

   protected String processPaths(DorveFenPrintJob job, String html) {
      // register the bootstrap
      String bootstrap = "/dorveFen/print/" + job.getUuid() + "/doc/ic3-report/app/reporting/js/loader/ic3bootstrap.js";
      html = html.replace("_IC3_BOOTSTRAP_", bootstrap);

      // register the local root
      String rootLocal = "/dorveFen/print/" + job.getUuid() + "/doc/ic3-report/app-local/";
      // _IC3_ROOT_LOCAL_ must be replaced before _IC3_ROOT_, since it starts with that token. In
      // the other order it would become the root path followed by "LOCAL_".
      html = html.replace("_IC3_ROOT_LOCAL_", rootLocal);

      // register the root
      String root = "/dorveFen/print/" + job.getUuid() + "/doc/ic3-report/app/";
      html = html.replace("_IC3_ROOT_", root);

      // register the GVI
      String gvi = listeningUrl + job.getUuid() + "/gvi";
      // No separator is added: a listening URL ending in "/print/" with job "abc" gives
      // ".../print/abc/gvi".
      html = html.replace("_IC3_GVI_", gvi);

      if (OlapLoggers.PRINT.isDebugEnabled()) {
         OlapLoggers.PRINT.debug("[printing] _IC3_BOOTSTRAP_  : " + bootstrap);
         OlapLoggers.PRINT.debug("[printing] _IC3_ROOT_       : " + root);
         OlapLoggers.PRINT.debug("[printing] _IC3_ROOT_LOCAL_ : " + rootLocal);
         OlapLoggers.PRINT.debug("[printing] _IC3_GVI_        : " + gvi);
      }

      return html;
   }

   @Nullable
   private String extractVersion(DorveFenPrintJob job) {
      String rootVersion = job.getRootVersion();

      if ("_IC3_ROOT_VERSION_".equals(rootVersion)) {
         rootVersion = null;
      }
      if (CdStringUtils.isEmpty(rootVersion)) {
         rootVersion = null;
      }
      return rootVersion;
   }

   protected String processBodySize(DorveFenPrintJob job, String html) {
      // Sizing the body is left to the job, so each job type can change it.
      return job.processBodySize(html);
   }

   protected String processOthers(DorveFenPrintJob job, String html) {
      return job.processOthers(html);
   }
}
