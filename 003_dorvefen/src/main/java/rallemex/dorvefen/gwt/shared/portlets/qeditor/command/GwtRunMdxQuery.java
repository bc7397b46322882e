/*
 * Command object for running an MDX query. It adds no state of its own: it hands schema, query id,
 * query text and offset to GwtAbstractMdxQuery, and only supplies the display name and the title
 * and tooltip tags that label it.
 */
package rallemex.dorvefen.gwt.shared.portlets.qeditor.command;

import rallemex.dorvefen.gwt.shared.portlets.common.command.GwtAbstractMdxQuery;

/**
 * A command to run an MDX query
 */
public class GwtRunMdxQuery extends GwtAbstractMdxQuery
{
   private final static long serialVersionUID = -604158001407969985L;

   @Override
   public String getUserFriendlyTypeName()
   {
      return "Execute MDX";
   }

   @Override
   public String getTitleTag()
   {
      return "executeMdxQuery";
   }

   @Override
   public String getTooltipTag()
   {
      return "executeMdxQueryTooltip";
   }

   public GwtRunMdxQuery()
   {
   }

   public GwtRunMdxQuery(String schema,
      String queryId,
      String query,
      int offset)
   {
      super(schema,
         queryId,
         query,
         offset);
   }
}
