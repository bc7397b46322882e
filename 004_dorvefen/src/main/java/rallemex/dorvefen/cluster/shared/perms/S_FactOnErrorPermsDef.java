/*
 * Permission definition for the on-error state. createBitmapTor always throws a plain
 * RuntimeException naming the role and the measure group's string form, so any fact access through
 * it fails.
 */
package rallemex.dorvefen.cluster.shared.perms;

import rallemex.dorvefen.cluster.node.facts.N_FactBitmapContainer;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.dorvefen.olap.index.bitmap.tor.OlapBitmapTor;

import org.jetbrains.annotations.Nullable;

public class S_FactOnErrorPermsDef extends S_FactPermsDef {
    @Nullable
    @Override
    public OlapBitmapTor createBitmapTor(String role, S_MeasureGroupDef measureGroup, N_FactBitmapContainer bitmapContainer) {
        throw new RuntimeException("security error: permissions on-error : " +
                "role (" + role + ") facts (" + measureGroup + ")");
    }
}
