package rallemex.dorvefen.olap.eval.script;

/**
 * What a script statement changed once applied, as told to the schema listeners.
 */
public class OlapScriptInformation {
    private final String statementType;
    /**
     * Only shown by toString(); true reads "(schema)", false reads "(session)".
     */
    private final boolean schemaScoped;

    /**
     * @param statementType e.g. "CREATE SET"
     * @param schemaScoped  true when the schema itself changed, false for a session change
     */
    public OlapScriptInformation(String statementType, boolean schemaScoped) {
        this.statementType = statementType;
        this.schemaScoped = schemaScoped;
    }

    public String getStatementType() {
        return statementType;
    }

    @Override
    public String toString() {
        return statementType + (schemaScoped ? " (schema)" : " (session)");
    }
}
