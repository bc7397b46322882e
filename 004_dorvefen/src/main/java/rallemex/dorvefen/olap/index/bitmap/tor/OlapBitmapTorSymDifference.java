/*
 * Supplies only a static builder that turns one or two items into a tor tree for their symmetric
 * difference. A single item gives a one-item AND node built with addItem, and more than two items
 * throw with the count in the message.
 */
package rallemex.dorvefen.olap.index.bitmap.tor;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;

public abstract class OlapBitmapTorSymDifference extends OlapBitmapCompositeTor {

    public static OlapBitmapTor.Builder newBuilder() {
        return new Builder();
    }

    private static class Builder extends BuilderList {
        @Override
        public OlapBitmapTor asTor() {
            final int size = items.size();
            if ( size > 2 ) {
                throw new CdShouldNotBeHereProgrammingException( "" + size );
            }
            if ( size == 1 ) {
                final OlapBitmapTorAnd and = new OlapBitmapTorAnd();
                addItem( and, items.get( 0 ) );
                return and;
            }
            // A ^ B = (A OR B) AND NOT (A AND B)
            final Object a = items.get( 0 );
            final Object b = items.get( 1 );
            final OlapBitmapTorOr or = new OlapBitmapTorOr();
            final OlapBitmapTorNot not = new OlapBitmapTorNot();
            final OlapBitmapTorAnd and = new OlapBitmapTorAnd();
            addItem( or, a );
            addItem( or, b );
            final OlapBitmapTorAnd and1 = new OlapBitmapTorAnd();
            addItem( and1, a );
            addItem( and1, b );
            addItem( not, and1 );
            addItem( and, or );
            addItem( and, not );
            return and;
        }
    }
}
