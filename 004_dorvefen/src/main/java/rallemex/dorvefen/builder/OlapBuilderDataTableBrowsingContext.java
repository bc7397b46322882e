package rallemex.dorvefen.builder;

import rallemex.dorvefen.olap.component.command.builtin.OlapEngineLoadSchemaParams;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineOfflineMode;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.goodies.incrload.IncrLoadPhase;

public class OlapBuilderDataTableBrowsingContext extends OlapBuilderContext {

    public OlapBuilderDataTableBrowsingContext(OlapEngineRequestContext requestContext) {
        // Table browsing always uses a full-load phase and fixed load parameters.
        super(requestContext, createLoadParams(), OlapBuilderContextMode.TABLE_BROWSING, IncrLoadPhase.FULL_LOAD, null);
    }

    private static OlapEngineLoadSchemaParams createLoadParams() {
        // Fixed parameters for browsing: no schema-level options, both limits at -1 and offline
        // mode off.
        OlapEngineLoadSchemaParams params = new OlapEngineLoadSchemaParams(
                null,
                false,
                -1,
                -1,
                OlapEngineOfflineMode.OFF,
                null,
                false
        );
        return params;
    }

    @Override
    public boolean isForDataTableBrowsing() {
        return true;
    }
}
