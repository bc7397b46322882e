package rallemex.dorvefen.gwt.shared.portlets.qeditor.model;

import rallemex.dorvefen.gwt.base.shared.model.mdx.GwtMdxQueryRange;
import rallemex.dorvefen.gwt.base.shared.model.validation.GwtJavaNativeErrors;

import org.jetbrains.annotations.Nullable;

/**
 * An MDX query that failed: the error code, its message and where in the MDX (if known).
 */
public class MdxQueryErrorResult extends MdxQueryResult {
   private static final long serialVersionUID = 8221520616880211418L;

   private String errorCode;
   private String errorMessage;
   @Nullable
   private GwtMdxQueryRange range;
   @Nullable
   private GwtJavaNativeErrors javaNativeErrors;

   protected MdxQueryErrorResult() {
   }

   public MdxQueryErrorResult(String schemaName, String queryId, String errorCode, String errorMessage, @Nullable GwtMdxQueryRange range) {
      super(schemaName, queryId);
      this.errorCode = errorCode;
      this.errorMessage = errorMessage;
      this.range = range;
   }

   /**
    * Sets the field on this instance and returns it, so it can be chained after the constructor.
    * Passing null clears any errors set before.
    */
   public MdxQueryErrorResult withJavaNativeErrors(@Nullable GwtJavaNativeErrors javaNativeErrors) {
      this.javaNativeErrors = javaNativeErrors;
      return this;
   }

   public String getErrorCode() {
      return errorCode;
   }

   public String getErrorMessage() {
      return errorMessage;
   }

   @Nullable
   public GwtMdxQueryRange getRange() {
      return range;
   }

   @Nullable
   public GwtJavaNativeErrors getJavaNativeErrors() {
      return javaNativeErrors;
   }

   @Override
   public void applyOffset(int offset) {
      // Without a range there is nothing to shift, and a zero offset keeps the same range object.
      // Otherwise the range is replaced, not changed: from 3 and to 10 with offset 20 give 23 and
      // 30, and the line number is kept.
      if (range != null && offset != 0) {
         range = new GwtMdxQueryRange(range.getMdxHash(), range.getFrom() + offset, range.getTo() + offset, range.getLineNumber());
      }
   }
}
