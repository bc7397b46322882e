package rallemex.dorvefen.builder.googleapi.analytics.datasource;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumn;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;

/**
 * Column of a predefined table; the one-argument form gives a string dimension.
 */
class OlapBuilderGoogleAnalyticsColumnDef {

    private final boolean measure;
    private OlapBuilderInputType type = OlapBuilderInputType.STRING;
    private String name;

    OlapBuilderGoogleAnalyticsColumnDef(OlapBuilderInputType type, String name, boolean measure) {
        this.type = type;
        this.name = name;
        this.measure = measure;
    }

    OlapBuilderGoogleAnalyticsColumnDef(String name) {
        this.name = name;
        this.measure = false;
    }

    public boolean isMeasure() {
        return measure;
    }

    public OlapBuilderInputType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public IOlapBuilderDataColumnDef asColumn() {
        // The second argument is "String" for every type, including measures.
        return new OlapBuilderDataColumn(type, "String", name);
    }
}
