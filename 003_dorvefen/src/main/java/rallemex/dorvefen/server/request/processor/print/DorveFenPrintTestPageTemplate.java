/*
 * Builds the HTML for a test page. It reuses the base template, with the test flag set when the
 * raw HTML is created, then applies the job's body-size changes and its other changes.
 */
package rallemex.dorvefen.server.request.processor.print;

import rallemex.dorvefen.gwt.server.reporting.component.OlapReportingComponentConfiguration;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.runtime.OlapRuntime;
import rallemex.dorvefen.server.print.DorveFenPrintComponentConfiguration;

public class DorveFenPrintTestPageTemplate extends DorveFenPrintTemplate {

   // -------------------------------------------------------------------
   // constructor
   // -------------------------------------------------------------------

   public DorveFenPrintTestPageTemplate(OlapRuntime runtime, DorveFenPrintComponentConfiguration configuration, OlapReportingComponentConfiguration reportingConfiguration, OlapDocsRepository docs, String listeningUrl) {
      super(runtime, configuration, reportingConfiguration, docs, listeningUrl);
   }

   // -------------------------------------------------------------------
   // create HTML
   // -------------------------------------------------------------------

   public String createHtml(DorveFenPrintTestPageJob job) {
      // Unlike a path-rewriting flow, processPaths is not called here, so placeholder tokens are
      // left as the raw HTML has them.
      String html = createRawHtml(job, true);

      // process
      html = processBodySize(job, html);
      // Body size is handled first, and this step then receives the already resized HTML.
      html = processOthers(job, html);

      return html;
   }
}
