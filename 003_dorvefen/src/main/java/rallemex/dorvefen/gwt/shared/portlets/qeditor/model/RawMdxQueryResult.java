/*
 * Query result that carries the response as an unparsed JSON string, together with the MDX text it
 * belongs to and a Kind marking it as select, drillthrough or script. Schema name and query id go
 * to MdxQueryResult.
 */
package rallemex.dorvefen.gwt.shared.portlets.qeditor.model;

/**
 * A simple raw query result.
 */
public class RawMdxQueryResult extends MdxQueryResult
{
   private static final long serialVersionUID = -3999412506222628124L;

   public enum Kind
   {
      SELECT,
      DRILLTHROUGH,
      SCRIPT
   }

   private Kind kind;

   private String gviJsonResponse;
   private String mdx;

   @SuppressWarnings({"UnusedDeclaration"})
   protected RawMdxQueryResult()
   {
   }

   public RawMdxQueryResult(String schemaName,
      Kind kind,
      String gviJsonResponse,
      String queryId,
      String mdx)
   {
      super(schemaName,
         queryId);
      this.kind = kind;
      this.mdx = mdx;
      this.gviJsonResponse = gviJsonResponse;
   }

   public Kind getKind()
   {
      return kind;
   }

   public String getMdx()
   {
      return mdx;
   }

   public String getGviJsonResponse()
   {
      return gviJsonResponse;
   }
}
