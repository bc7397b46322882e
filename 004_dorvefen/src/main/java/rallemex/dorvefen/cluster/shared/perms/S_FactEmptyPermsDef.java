/*
 * Permission definition whose createBitmapTor always throws OlapRoleAuthorizationRuntimeException,
 * naming the measure group and the schema given at construction, so it never returns a filter.
 */
package rallemex.dorvefen.cluster.shared.perms;

import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationRuntimeException;
import rallemex.dorvefen.cluster.node.facts.N_FactBitmapContainer;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.dorvefen.olap.index.bitmap.tor.OlapBitmapTor;

import org.jetbrains.annotations.Nullable;

public class S_FactEmptyPermsDef extends S_FactPermsDef {
    private final String schema;

    public S_FactEmptyPermsDef(String schema) {
        this.schema = schema;
    }

    @Nullable
    @Override
    public OlapBitmapTor createBitmapTor(String role, S_MeasureGroupDef measureGroup, N_FactBitmapContainer bitmapContainer) {
        // The role and bitmap container are unused; only the measure group name and the stored
        // schema go into the message.
        throw new OlapRoleAuthorizationRuntimeException("The measure group [" + measureGroup.getMeasureGroupName() + "] in schema [" + schema + "] is authorized");
    }
}
