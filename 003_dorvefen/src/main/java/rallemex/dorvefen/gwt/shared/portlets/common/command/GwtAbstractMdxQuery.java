package rallemex.dorvefen.gwt.shared.portlets.common.command;

import rallemex.dorvefen.gwt.base.shared.comm.request.GwtAbstractOlapEngineQuery;
import rallemex.dorvefen.gwt.shared.portlets.qeditor.model.MdxQueryResult;

/**
 * A query running an MDX text (or a part of it starting at offset) on a schema.
 */
public abstract class GwtAbstractMdxQuery extends GwtAbstractOlapEngineQuery<MdxQueryResult> {
   private static final long serialVersionUID = 2915364733271009214L;

   /**
    * Fields stay non-final and the protected no-argument constructor exists because GWT
    * serialization builds the object empty and then sets each field.
    */
   private String schema;
   private String queryId;
   private String query;
   /**
    * Position in the query text where the run starts; zero when built through the no-argument
    * constructor.
    */
   private int queryOffset;

   protected GwtAbstractMdxQuery() {
   }

   protected GwtAbstractMdxQuery(String schema, String queryId, String query, int queryOffset) {
      this.schema = schema;
      this.queryId = queryId;
      this.query = query;
      this.queryOffset = queryOffset;
   }

   @Override
   public String getSchema() {
      return schema;
   }

   public String getQueryId() {
      return queryId;
   }

   public String getQuery() {
      return query;
   }

   public int getQueryOffset() {
      return queryOffset;
   }

   public abstract String getTitleTag();

   public abstract String getTooltipTag();
}
