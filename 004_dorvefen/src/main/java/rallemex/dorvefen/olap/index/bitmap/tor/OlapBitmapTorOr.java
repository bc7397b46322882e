/*
 * Unions its direct bitmaps with the solved results of its nested tors through the OR aggregator
 * from OlapBitmapAggregation, and addGlobalFilter pushes a filter down into every operand.
 */
package rallemex.dorvefen.olap.index.bitmap.tor;

import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapAggregation;

public class OlapBitmapTorOr extends OlapBitmapBrickTor {

    public static OlapBitmapTor.Builder newBuilder() {
        return new OlapBitmapTorOr();
    }

    @Override
    public OlapBitmap solve( int numberOfBits ) {
        if ( algebras.isEmpty() && bitmaps.size() == 1 ) {
            // The stored bitmap instance itself is returned without aggregation; a lone nested tor
            // still goes through the aggregator.
            return bitmaps.get( 0 );
        }
        final IBitmapOrTor orTor = OlapBitmapAggregation.createOlapBitmapOrtor();
        for ( int i = 0; i < bitmaps.size(); i++ ) {
            OlapBitmap bitmap = bitmaps.get( i );
            orTor.addForOr( bitmap );
        }
        for ( int i = 0; i < algebras.size(); i++ ) {
            OlapBitmapTor bitmapTor = algebras.get( i );
            final OlapBitmap bitmap = bitmapTor.solve( numberOfBits );
            orTor.addForOr( bitmap );
        }
        return orTor.asBitmap();
    }

    @Override
    public void addGlobalFilter( OlapBitmap filter ) {
        // Unlike the NOT node, no filter is kept for later: if every operand is a subset of the
        // filter, so is their union.
        for ( int i = 0; i < bitmaps.size(); i++ ) {
            OlapBitmap bitmap = bitmaps.get( i );
            bitmaps.set( i, bitmap.and( filter ) );
        }
        for ( int i = 0; i < algebras.size(); i++ ) {
            OlapBitmapTor bitmapTor = algebras.get( i );
            bitmapTor.addGlobalFilter( filter );
        }
    }

    @Override
    public OlapBitmapTor torForSet() {
        return new OlapBitmapTorOr();
    }
}
