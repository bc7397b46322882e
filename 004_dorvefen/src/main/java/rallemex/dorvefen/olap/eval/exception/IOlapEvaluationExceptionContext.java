/*
 * Supplies the locale, naming context, optional error location and dimensionality-check flag that
 * are used when evaluation errors are built. snapshotForError copies the four values, as read at
 * call time, into a fixed anonymous context, so an error keeps them even if the live context
 * changes later. NULL supplies fixed defaults. Both implementations defined here return themselves
 * from snapshotForError, since their values cannot change.
 */
package rallemex.dorvefen.olap.eval.exception;

import rallemex.dorvefen.olap.component.naming.OlapDefaultNamesContext;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public interface IOlapEvaluationExceptionContext {
  /**
   * Reads each getter once and captures the results in locals. A null error location is captured
   * as null.
   */
  static IOlapEvaluationExceptionContext snapshotForError(IOlapEvaluationExceptionContext context) {
    Locale sLocale = context.getLocale();
    OlapNameContext sNameContext = context.getNameContext();
    OlapInstrLocationRange sErrorLocation = context.getErrorLocation();
    boolean sIsDimensionalityCheck = context.isDimensionalityCheck();
    return new IOlapEvaluationExceptionContext() {
      @Override
      public Locale getLocale() {
        return sLocale;
      }

      @Override
      public OlapNameContext getNameContext() {
        return sNameContext;
      }

      @Nullable
      @Override
      public OlapInstrLocationRange getErrorLocation() {
        return sErrorLocation;
      }

      @Override
      public boolean isDimensionalityCheck() {
        return sIsDimensionalityCheck;
      }

      @Override
      public IOlapEvaluationExceptionContext snapshotForError() {
        return this;
      }
    };
  }

  /**
   * Default context: English locale, the default names singleton, no error location, and the
   * dimensionality check turned on.
   */
  IOlapEvaluationExceptionContext NULL = new IOlapEvaluationExceptionContext() {
    @Override
    public Locale getLocale() {
      return Locale.ENGLISH;
    }

    @Override
    public OlapNameContext getNameContext() {
      return OlapDefaultNamesContext.SINGLETON;
    }

    @Nullable
    @Override
    public OlapInstrLocationRange getErrorLocation() {
      return null;
    }

    @Override
    public boolean isDimensionalityCheck() {
      return true;
    }

    @Override
    public IOlapEvaluationExceptionContext snapshotForError() {
      return this;
    }
  };

  Locale getLocale();

  OlapNameContext getNameContext();

  @Nullable
  OlapInstrLocationRange getErrorLocation();

  boolean isDimensionalityCheck();

  IOlapEvaluationExceptionContext snapshotForError();
}
