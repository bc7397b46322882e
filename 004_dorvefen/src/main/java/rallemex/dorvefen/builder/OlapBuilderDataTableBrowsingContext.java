/*
 * Builder context for browsing a data table, fixed to table-browsing mode and a full-load phase.
 * Its load parameters read from an offline snapshot when one is named.
 */
package rallemex.dorvefen.builder;

import rallemex.dorvefen.olap.component.command.builtin.OlapEngineLoadSchemaParams;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineOfflineMode;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.goodies.incrload.IncrLoadPhase;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderDataTableBrowsingContext extends OlapBuilderContext {

    /**
     * offlineSnapshot may be null, which switches offline mode off.
     */
    public OlapBuilderDataTableBrowsingContext(OlapEngineRequestContext requestContext, @Nullable String offlineSnapshot) {
        // The last constructor argument is always null for a browsing context.
        super(requestContext, createLoadParams(offlineSnapshot), OlapBuilderContextMode.TABLE_BROWSING, IncrLoadPhase.FULL_LOAD, null);
    }

    private static OlapEngineLoadSchemaParams createLoadParams(@Nullable String offlineSnapshot) {
        // Fixed parameters for browsing: no schema-level options and both limits at -1; the rows
        // are read from the offline snapshot when one is given.
        OlapEngineLoadSchemaParams params = new OlapEngineLoadSchemaParams(
                null,
                false,
                -1,
                -1,
                offlineSnapshot != null ? OlapEngineOfflineMode.READ : OlapEngineOfflineMode.OFF,
                offlineSnapshot,
                false
        );
        return params;
    }

    @Override
    public boolean isForDataTableBrowsing() {
        return true;
    }
}
