package rallemex.dorvefen.server.request.processor.print;

import rallemex.dorvefen.pub.principal.OlapPrincipal;

/**
 * A print job being executed (as listed by the monitoring).
 */
public class DorveFenPrintJobStatus {

   private final String uuid;
   private final OlapPrincipal principal;
   private final long startTimeMS;
   private final String requestUUID;

   /**
    * The values are kept as given; nothing is checked here.
    */
   public DorveFenPrintJobStatus(String uuid, OlapPrincipal principal, long startTimeMS, String requestUUID) {
      this.uuid = uuid;
      this.principal = principal;
      this.startTimeMS = startTimeMS;
      this.requestUUID = requestUUID;
   }

   public String getUuid() {
      return uuid;
   }

   public OlapPrincipal getPrincipal() {
      return principal;
   }

   public long getStartTimeMS() {
      return startTimeMS;
   }

   public String getRequestUUID() {
      return requestUUID;
   }
}
