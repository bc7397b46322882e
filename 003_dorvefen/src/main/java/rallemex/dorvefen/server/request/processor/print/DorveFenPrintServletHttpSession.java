/*
 * Provides an HttpSession for print jobs that works only as a small attribute store created for
 * one principal. Attributes, the validity flag, the report state and the patches all sit behind
 * one lock. Calling invalidate clears the attributes and makes every later attribute read or write
 * throw IllegalStateException. The report state and the patches do not go through that check, so
 * they can still be read and written after invalidation. Most other contract methods throw at
 * once.
 */
package rallemex.dorvefen.server.request.processor.print;

import rallemex.dorvefen.pub.principal.OlapPrincipal;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

import org.jetbrains.annotations.Nullable;

/**
 * Http session implementation used for printing. <br>
 * Most methods are unsupported except the attribute setter and getter.
 */
public class DorveFenPrintServletHttpSession implements HttpSession {

   /**
    * A random UUID identifying this session.
    */
   private final String uuid = UUID.randomUUID()
                                   .toString();

   /**
    * Global lock.
    */
   private final Object globalLOCK = new Object();

   /**
    * The attributes.
    */
   private final Map<String, Object> attributes = new HashMap<>();

   /**
    * TRUE if the session is invalid.
    */
   private boolean invalid = false;

   /**
    * The report state.
    */
   @Nullable
   private DorveFenPrintState reportState;

   /**
    * The report patches.
    */
   @Nullable
   private String reportPatches;

   /**
    * The principal is stored as an attribute at construction, so it is gone once invalidate clears
    * the map.
    */
   public DorveFenPrintServletHttpSession(OlapPrincipal principal) {
      setAttribute("dorveFen.principal", principal);
   }

   // -------------------------------------------------------------------
   // part of HttpSession contract
   // -------------------------------------------------------------------

   public long getCreationTime() {
      // Every HttpSession method not used for printing throws the same runtime exception, so
      // unexpected use fails fast instead of returning made-up values.
      throw new RuntimeException("internal error : unexpected print HTTP session usage");
   }

   public String getId() {
      // The random UUID is fixed for the session's lifetime, and getId still works after
      // invalidation.
      return uuid;
   }

   public long getLastAccessedTime() {
      throw new RuntimeException("internal error : unexpected print HTTP session usage");
   }

   @Nullable
   public DorveFenPrintState getReportState() {
      // Unlike the attribute methods, this accessor and its setter skip checkValid.
      synchronized (globalLOCK) {
         return reportState;
      }
   }

   public void setReportState(DorveFenPrintState reportState) {
      synchronized (globalLOCK) {
         this.reportState = reportState;
      }
   }

   @Nullable
   public String getReportPatches() {
      synchronized (globalLOCK) {
         return reportPatches;
      }
   }

   public void setReportPatches(@Nullable String reportPatches) {
      synchronized (globalLOCK) {
         this.reportPatches = reportPatches;
      }
   }

   public ServletContext getServletContext() {
      throw new RuntimeException("internal error : unexpected print HTTP session usage");
   }

   @SuppressWarnings("all")
   public void setMaxInactiveInterval(int interval) {
      throw new RuntimeException("internal error : unexpected print HTTP session usage");
   }

   public int getMaxInactiveInterval() {
      throw new RuntimeException("internal error : unexpected print HTTP session usage");
   }

   @SuppressWarnings("all")
   public HttpSessionContext getSessionContext() {
      throw new RuntimeException("internal error : unexpected print HTTP session usage");
   }

   @SuppressWarnings("Duplicates")
   public Object getAttribute(String name) {
      synchronized (globalLOCK) {
         // checkValid takes globalLOCK again; Java monitors are reentrant, so the nested lock is
         // allowed.
         checkValid();
         return attributes.get(name);
      }
   }

   @Deprecated
   public Object getValue(String name) {
      throw new RuntimeException("internal error : unexpected print HTTP session usage");
   }

   public Enumeration<String> getAttributeNames() {
      throw new RuntimeException("internal error : unexpected print HTTP session usage");
   }

   @Deprecated
   public String[] getValueNames() {
      throw new RuntimeException("internal error : unexpected print HTTP session usage");
   }

   @SuppressWarnings("Duplicates")
   public void setAttribute(String name, @Nullable Object value) {
      synchronized (globalLOCK) {
         checkValid();
         // A null value removes the key, so setAttribute("x", null) and removeAttribute("x") have
         // the same effect and the map never holds null values.
         if (value == null) {
            attributes.remove(name);
         } else {
            attributes.put(name, value);
         }
      }
   }

   public void removeAttribute(String name) {
      // Goes through setAttribute, so removing from an invalidated session also throws.
      setAttribute(name, null);
   }

   @Deprecated
   public void putValue(String name, @Nullable Object value) {
      // The deprecated value methods just forward to the attribute methods.
      setAttribute(name, value);
   }

   @Deprecated
   public void removeValue(String name) {
      removeAttribute(name);
   }

   public void invalidate() {
      // The clear and the flag change happen under one lock, so no reader can see a cleared map
      // that is still marked valid.
      synchronized (globalLOCK) {
         // remove attributes
         attributes.clear();
         // invalidate
         invalid = true;
      }
   }

   public boolean isNew() {
      throw new RuntimeException("internal error : unexpected print HTTP session usage");
   }

   // -------------------------------------------------------------------
   // common operations
   // -------------------------------------------------------------------

   protected void checkValid() throws IllegalStateException {
      synchronized (globalLOCK) {
         if (invalid) {
            // Thrown with no message; callers can test isValid first to avoid it.
            throw new IllegalStateException();
         }
      }
   }

   public boolean isValid() {
      synchronized (globalLOCK) {
         return !invalid;
      }
   }
}
