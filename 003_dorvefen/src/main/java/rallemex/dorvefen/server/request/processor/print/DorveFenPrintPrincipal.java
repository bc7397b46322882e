package rallemex.dorvefen.server.request.processor.print;

import rallemex.dorvefen.pub.principal.OlapPrincipal;

/**
 * The user the browser printing a report is logged in as: the user who asked for the print, bound
 * to its print job.
 */
public class DorveFenPrintPrincipal extends OlapPrincipal {
   private static final long serialVersionUID = -2153120845316712409L;

   private final String jobUUID;
   private final OlapPrincipal requestingPrincipal;

   public DorveFenPrintPrincipal(String jobUUID, OlapPrincipal requestingPrincipal) {
      // Tenant, name and locale are taken from the requesting principal once, at construction.
      super(requestingPrincipal.getTenant(), requestingPrincipal.getName(), requestingPrincipal.getLocale());
      this.jobUUID = jobUUID;
      this.requestingPrincipal = requestingPrincipal;
   }

   public String getJobUUID() {
      return jobUUID;
   }

   /**
    * The role is read from the requesting principal on every call rather than stored.
    */
   @Override
   public String getRoleName() {
      return requestingPrincipal.getRoleName();
   }
}
