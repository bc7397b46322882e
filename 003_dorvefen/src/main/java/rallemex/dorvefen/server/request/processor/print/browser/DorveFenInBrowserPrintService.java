package rallemex.dorvefen.server.request.processor.print.browser;

import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.http.DorveFenHttpComponent;
import rallemex.dorvefen.server.print.DorveFenPrintComponent;
import rallemex.dorvefen.server.request.processor.print.DorveFenErrorPrintJobResult;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintJob;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintJobResult;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintService;

/**
 * Printing in the browser of the user only (no printing on the server: not licensed or not
 * configured).
 */
public class DorveFenInBrowserPrintService extends DorveFenPrintService {

   public DorveFenInBrowserPrintService(DorveFenHttpComponent httpComponent, DorveFenPrintComponent printComponent) {
      // Passes false where the Chrome service passes true; this service does no printing on the
      // server.
      super(httpComponent, printComponent, false);
   }

   @Override
   public void setUp() {
      OlapLoggers.PRINT.info("[printing] in-browser printing only");
   }

   @Override
   public void shutdownNow() {
      // no printing process
   }

   @Override
   protected DorveFenPrintJobResult doExecutePrintJob(OlapBabylonService babylon, DorveFenPrintJob job) {
      // Every server print job ends in an error result rather than an exception, so the caller
      // still gets a result for each job.
      return new DorveFenErrorPrintJobResult(job, "Printing on the server is not available (in-browser printing only).");
   }
}
