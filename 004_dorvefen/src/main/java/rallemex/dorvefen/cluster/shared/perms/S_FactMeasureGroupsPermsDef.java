/*
 * Chooses a measure group's filter by its name. Fully authorized names get null, names mapped to a
 * sub-cube get that sub-cube's bitmap tor, and any other name also gets null.
 */
package rallemex.dorvefen.cluster.shared.perms;

import rallemex.dorvefen.cluster.node.facts.N_FactBitmapContainer;
import rallemex.dorvefen.cluster.shared.schema.S_BitSetTupleDimensionality;
import rallemex.dorvefen.cluster.shared.schema.S_FactSubCube;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.dorvefen.olap.index.bitmap.tor.OlapBitmapTor;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class S_FactMeasureGroupsPermsDef extends S_FactPermsDef {
    private final Set<String> fullyAuthorized;
    private final Map<String, S_FactSubCube> partiallyAuthorized;

    public S_FactMeasureGroupsPermsDef(Set<String> fullyAuthorized, Map<String, S_FactSubCube> partiallyAuthorized) {
        this.fullyAuthorized = fullyAuthorized;
        this.partiallyAuthorized = partiallyAuthorized;
    }

    @Nullable
    @Override
    public OlapBitmapTor createBitmapTor(String role, S_MeasureGroupDef measureGroup, N_FactBitmapContainer bitmapContainer) {
        final String measureGroupName = measureGroup.getName();
        // Checked before the partial map, so a name that appears in both is treated as fully
        // authorized.
        if (fullyAuthorized.contains(measureGroupName)) {
            // mg is fully authorized
            return null;
        }
        S_FactSubCube subCube = partiallyAuthorized.get(measureGroupName);
        if (subCube != null) {
            return subCube.createBitmapTor(null, bitmapContainer, S_BitSetTupleDimensionality.ZERO);
        } else {
            // A name in neither collection also gets null, the same result as full authorization.
            return null;
        }
    }
}
