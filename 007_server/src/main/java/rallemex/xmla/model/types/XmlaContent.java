package rallemex.xmla.model.types;

/**
 * The Content property of a request: which of the schema and the data the response holds.
 */
public enum XmlaContent {
    /**
     * Each constant sets the two flags; None asks for neither schema nor data, SchemaData for
     * both.
     */
    None(false, false),
    Schema(true, false),
    Data(false, true),
    SchemaData(true, true);

    private final boolean schemaRequired;
    private final boolean dataRequired;

    XmlaContent(boolean schemaRequired, boolean dataRequired) {
        this.schemaRequired = schemaRequired;
        this.dataRequired = dataRequired;
    }

    public boolean isSchemaRequired() {
        return schemaRequired;
    }

    public boolean isDataRequired() {
        return dataRequired;
    }
}
