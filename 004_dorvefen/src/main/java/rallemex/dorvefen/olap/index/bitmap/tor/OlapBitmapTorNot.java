/*
 * Computes the complement of the union of its operands, NOT ( A OR B OR ... ), over a range of
 * numberOfBits bits. Direct bitmaps and nested tors sit in the bitmaps and algebras lists
 * inherited from OlapBitmapBrickTor. solve delegates to doDoSolve and then intersects the result
 * with the column filter, but only if addGlobalFilter stored one first.
 */
package rallemex.dorvefen.olap.index.bitmap.tor;

import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapAggregation;

import org.jetbrains.annotations.Nullable;

public class OlapBitmapTorNot extends OlapBitmapBrickTor {

    /**
     * Stays null until addGlobalFilter runs, and solve intersects with it only when it is set.
     */
    @Nullable
    private OlapBitmap filter; // Global filter for column

    public OlapBitmapTorNot() {
    }

    public OlapBitmapTorNot( OlapBitmap bitmap ) {
        add( bitmap );
    }

    public static OlapBitmapTor.Builder newBuilder() {
        return new OlapBitmapTorNot();
    }

    @Override
    public OlapBitmap solve( int numberOfBits ) {
        // Filtering the operands is not enough, because the complement also sets bits outside the
        // filter, so the filter is applied again. With 4 bits, filter {1,2} and operand {1}, NOT
        // gives {0,2,3} and the AND with the filter leaves {2}.
        final OlapBitmap bitmap = doDoSolve( numberOfBits );
        if ( filter == null ) {
            return bitmap;
        }
        // Must apply global filter for column
        return bitmap.and( filter );
    }

    protected OlapBitmap doDoSolve( int numberOfBits ) {
        // Every path ends with not( numberOfBits - 1 ), which receives 99 when numberOfBits is
        // 100; the two shortcuts skip only the OR aggregator.
        if ( algebras.isEmpty() && bitmaps.size() == 1 ) {
            // No need of 'or'. We can do the 'not' directly on the only item available
            return bitmaps.get( 0 ).not( numberOfBits - 1 );
        }
        if ( bitmaps.isEmpty() && algebras.size() == 1 ) {
            // No need of 'or'. We can do the 'not' directly on the only item available
            return algebras.get( 0 ).solve( numberOfBits ).not( numberOfBits - 1 );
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
        return orTor.asBitmap().not( numberOfBits - 1 );
    }

    @Override
    public void addGlobalFilter( OlapBitmap filter ) {
        // Direct bitmaps are replaced in place by their filtered versions, and nested tors receive
        // the filter as well. Bitmaps added after this call are left unfiltered here and are
        // limited only by the final AND in solve.
        this.filter = filter;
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
    protected boolean isSimpleBitmap() {
        return isEmpty();
    }

    @Override
    public OlapBitmapTor torForSet() {
        return new OlapBitmapTorOr();
    }
}
