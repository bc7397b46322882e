package rallemex.dorvefen.cluster.shared.perms;

import rallemex.dorvefen.cluster.node.facts.N_FactBitmapContainer;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.dorvefen.olap.index.bitmap.tor.OlapBitmapTor;

import org.jetbrains.annotations.Nullable;

/**
 * The facts a role may see in the measure groups of a schema, as sent to the nodes.
 */
public abstract class S_FactPermsDef {

    /**
     * The expression of the fact rows of the container the role may see; null for no restriction.
     */
    @Nullable
    public abstract OlapBitmapTor createBitmapTor(String role, S_MeasureGroupDef measureGroup, N_FactBitmapContainer bitmapContainer);
}
