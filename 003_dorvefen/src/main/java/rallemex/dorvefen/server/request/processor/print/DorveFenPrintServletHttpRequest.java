package rallemex.dorvefen.server.request.processor.print;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

/**
 * A request of the browser printing a report, run in the session of the user who asked for the
 * print (the session of its print job).
 */
public class DorveFenPrintServletHttpRequest extends HttpServletRequestWrapper {

   private final DorveFenPrintJob printingJob;

   public DorveFenPrintServletHttpRequest(HttpServletRequest request, DorveFenPrintJob printingJob) {
      super(request);
      this.printingJob = printingJob;
   }

   public DorveFenPrintJob getPrintingJob() {
      return printingJob;
   }

   /**
    * The id of the requesting user's session, not of the wrapped request's session.
    */
   public String getSessionId() {
      return printingJob.getRequestingPrincipalHttpSession().getId();
   }

   @Override
   public HttpSession getSession() {
      return printingJob.getRequestingPrincipalHttpSession();
   }

   /**
    * The create flag is ignored. The print job's session is always returned, so no session is ever
    * created for the printing browser.
    */
   @Override
   public HttpSession getSession(boolean create) {
      return printingJob.getRequestingPrincipalHttpSession();
   }
}
