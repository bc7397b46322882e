/*
 * Contract for a store that creates guts objects, registers them against row-id ranges, looks them
 * up for statistics, copies one range onto another and compacts itself.
 */
package rallemex.dorvefen.olap.index.bitmap.guts;

import org.jetbrains.annotations.Nullable;

public interface IOlapBitmapGutsContainer<GUTS extends IOlapBitmapGuts> {

    GUTS createGuts();

    @Nullable
    GUTS getGutsForStats(int fromRowId, int toRowId);

    void register(int fromRowId, int toRowId, GUTS guts);

    void duplicate(int fromRowId, int toRowId, int targetFromRowId, int targetToRowId);

    void compact();
}
