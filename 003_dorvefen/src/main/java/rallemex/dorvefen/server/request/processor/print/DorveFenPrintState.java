package rallemex.dorvefen.server.request.processor.print;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * The state of a report (JSON, e.g. the current filters) the printed report is opened with.
 */
public class DorveFenPrintState implements Serializable {
   private static final long serialVersionUID = 7790417425303212740L;

   @Nullable
   private final String state;

   /**
    * May be null; the string is neither parsed nor checked here.
    */
   public DorveFenPrintState(@Nullable String state) {
      this.state = state;
   }

   @Nullable
   public String getAsString() {
      return state;
   }
}
