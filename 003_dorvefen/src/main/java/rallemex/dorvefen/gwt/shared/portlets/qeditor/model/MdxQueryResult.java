package rallemex.dorvefen.gwt.shared.portlets.qeditor.model;

import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;

/**
 * The result of an MDX query of the editor.
 */
public abstract class MdxQueryResult implements GwtInfo {
   private static final long serialVersionUID = -6024738153425418106L;

   private String schemaName;
   private String queryId;

   protected MdxQueryResult() {
   }

   /**
    * The base applyOffset does nothing, so a subclass that carries positions in the MDX must
    * override it to shift them.
    */
   protected MdxQueryResult(String schemaName, String queryId) {
      this.schemaName = schemaName;
      this.queryId = queryId;
   }

   public String getSchemaName() {
      return schemaName;
   }

   public String getQueryId() {
      return queryId;
   }

   /**
    * The query was sent without its first offset characters (e.g. the editor runs a selection):
    * the positions of the result are shifted back to the text of the editor.
    */
   public void applyOffset(int offset) {
   }
}
