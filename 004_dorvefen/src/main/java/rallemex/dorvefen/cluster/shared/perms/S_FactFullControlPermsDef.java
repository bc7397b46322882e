/*
 * Grants unrestricted fact access: createBitmapTor returns null for every role and measure group,
 * the same value a fully authorized group gets in the per-group definition.
 */
package rallemex.dorvefen.cluster.shared.perms;

import rallemex.dorvefen.cluster.node.facts.N_FactBitmapContainer;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.dorvefen.olap.index.bitmap.tor.OlapBitmapTor;

import org.jetbrains.annotations.Nullable;

public class S_FactFullControlPermsDef extends S_FactPermsDef {
    @Nullable
    @Override
    public OlapBitmapTor createBitmapTor(String role, S_MeasureGroupDef measureGroup, N_FactBitmapContainer bitmapContainer) {
        return null;
    }
}
