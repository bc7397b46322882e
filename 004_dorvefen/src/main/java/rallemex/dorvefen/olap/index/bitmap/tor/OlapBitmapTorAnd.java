/*
 * AND node of the expression tree, and also its own builder: solve intersects its bitmaps and its
 * solved children through an AND accumulator.
 */
package rallemex.dorvefen.olap.index.bitmap.tor;

import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapAggregation;

public class OlapBitmapTorAnd extends OlapBitmapBrickTor {

    public static OlapBitmapTor.Builder newBuilder() {
        return new OlapBitmapTorAnd();
    }

    @Override
    public OlapBitmap solve(int numberOfBits) {
        // A single bitmap with no children is returned as is, without building an accumulator.
        if (algebras.isEmpty() && bitmaps.size() == 1) {
            return bitmaps.get(0);
        }
        final IBitmapAndTor andTor = OlapBitmapAggregation.createOlapBitmapAndtor();
        for (int i = 0; i < bitmaps.size(); i++) {
            andTor.addForAnd(bitmaps.get(i));
        }
        for (int i = 0; i < algebras.size(); i++) {
            OlapBitmapTor tor = algebras.get(i);
            final OlapBitmap bitmap = tor.solve(numberOfBits);
            andTor.addForAnd(bitmap);
        }
        return andTor.asBitmap();
    }

    @Override
    public void addGlobalFilter(OlapBitmap filter) {
        // The filter is added as another operand only when plain bitmaps exist; it is always
        // passed down to the children, so a node with only children is filtered through them.
        if (!bitmaps.isEmpty()) {
            bitmaps.add(filter);
        }
        for (int i = 0; i < algebras.size(); i++) {
            OlapBitmapTor bitmapTor = algebras.get(i);
            bitmapTor.addGlobalFilter(filter);
        }
    }

    @Override
    public OlapBitmapTor torForSet() {
        return new OlapBitmapTorAnd();
    }
}
