/*
 * Read access to a fact container's bitmap per member, its row count and measure group definition,
 * whether a member or hierarchy index is indexed, and a name for statistics.
 */
package rallemex.dorvefen.cluster.node.facts;

import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.dorvefen.cluster.shared.schema.S_MemberDef;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;

import org.jetbrains.annotations.Nullable;

public interface N_FactBitmapContainer {
    String getNameForStats();

    S_MeasureGroupDef getMeasureGroupDef();

    @Nullable
    OlapBitmap getForRead(S_MemberDef memberDef);

    int getNumberOfRows();

    boolean isIndexing(S_MemberDef memberDef);

    boolean isIndexingHierarchy(int h);
}
