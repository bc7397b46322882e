/*
 * Print job for the test page: the browser is sent to the "printTestPage" action for this job's
 * UUID, and the output gets one fixed PDF file name.
 */
package rallemex.dorvefen.server.request.processor.print;

import rallemex.dorvefen.pub.principal.OlapPrincipal;

import org.jetbrains.annotations.Nullable;

public class DorveFenPrintTestPageJob extends DorveFenPrintJob {

   public DorveFenPrintTestPageJob(DorveFenPrintService printService, String requestUUID, OlapPrincipal principal, @Nullable String rootVersion, int timeout, DorveFenPrintJobCommandLine commandLine) {
      super(printService, requestUUID, principal, rootVersion, timeout, commandLine);
   }

   @Override
   public String getChromeNavigateURL(String listeningUrl) {
      return commandLine.getChromeNavigateURL(listeningUrl, uuid, "printTestPage");
   }

   @Override
   public String getUniquePdfFileName() {
      // The same name is returned for every test-page job.
      return "ic3report-test.pdf";
   }
}
