package rallemex.dorvefen.gwt.shared.portlets.qeditor.command;

import rallemex.dorvefen.gwt.base.shared.comm.request.GwtAbstractOlapEngineQuery;

import org.jetbrains.annotations.Nullable;

/**
 * Evaluates an alert of a schema (scheduler) with the permissions of a role.
 */
public class GwtEvalAlertQuery extends GwtAbstractOlapEngineQuery<GwtEvalAlertQueryResult> {
   private static final long serialVersionUID = -8336590715713424417L;

   @Nullable
   private String roleName;
   @Nullable
   private String localeName;
   private String schemaName;
   private String alertName;
   @Nullable
   private String alertStatement;
   @Nullable
   private String alertCubeName;

   protected GwtEvalAlertQuery() {
   }

   /**
    * roleName, localeName, alertStatement and alertCubeName may be null; schemaName and alertName
    * are not annotated so and appear in the label.
    */
   public GwtEvalAlertQuery(@Nullable String roleName, @Nullable String localeName, String schemaName, String alertName, @Nullable String alertStatement, @Nullable String alertCubeName) {
      this.roleName = roleName;
      this.localeName = localeName;
      this.schemaName = schemaName;
      this.alertName = alertName;
      this.alertStatement = alertStatement;
      this.alertCubeName = alertCubeName;
   }

   @Override
   public String getUserFriendlyTypeName() {
      // A null schema or alert name appears as the text null in this label.
      return "Eval Alert [" + schemaName + "] [" + alertName + "]";
   }

   /**
    * Returns schemaName, so getSchemaName gives the same value.
    */
   @Override
   public String getSchema() {
      return schemaName;
   }

   @Nullable
   public String getRoleName() {
      return roleName;
   }

   @Nullable
   public String getLocaleName() {
      return localeName;
   }

   public String getSchemaName() {
      return schemaName;
   }

   public String getAlertName() {
      return alertName;
   }

   @Nullable
   public String getAlertStatement() {
      return alertStatement;
   }

   @Nullable
   public String getAlertCubeName() {
      return alertCubeName;
   }
}
