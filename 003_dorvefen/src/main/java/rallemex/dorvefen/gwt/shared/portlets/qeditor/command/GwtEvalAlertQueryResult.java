package rallemex.dorvefen.gwt.shared.portlets.qeditor.command;

import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;

import org.jetbrains.annotations.Nullable;

/**
 * Result of the evaluation of an alert: whether it fired, or why it could not be evaluated.
 */
public record GwtEvalAlertQueryResult(Kind kind, boolean alerted, @Nullable String error) implements GwtInfo {

   public enum Kind {
      OK,
      SCHEMA_NOT_LOADED,
      MISSING_SCHEMA,
      MISSING_ALERT,
      MISSING_CUBE
   }

   /**
    * True only for Kind.OK. The alerted flag and the error are returned as stored, whatever the
    * kind.
    */
   public boolean isOk() {
      return kind == Kind.OK;
   }

   public boolean isAlerted() {
      return alerted;
   }

   @Nullable
   public String getError() {
      return error;
   }
}
