/*
 * Supplies only a static builder, whose asTor turns an item list into a tree that keeps what the
 * first item has and none of the rest. For example, items [A, B, C] give And[ A, Not[ Or[ B, C ] ]
 * ].
 */
package rallemex.dorvefen.olap.index.bitmap.tor;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;

public abstract class OlapBitmapTorOthers extends OlapBitmapCompositeTor {

    public static OlapBitmapTor.Builder newBuilder() {
        return new Builder();
    }

    private static class Builder extends BuilderList {
        @Override
        public OlapBitmapTor asTor() {
            final OlapBitmapTorAnd and = new OlapBitmapTorAnd();
            final int size = items.size();
            if ( size == 0 ) {
                // Cannot happen! Safety code!
                return and;
            }
            if ( size == 1 ) {
                throw new CdShouldNotBeHereProgrammingException();
            }
            // 'others': first item AND NOT ( OR of all other items )
            OlapBitmapTorNot not = new OlapBitmapTorNot();
            OlapBitmapTorOr or = new OlapBitmapTorOr();
            for ( int i = 1; i < size; i++ ) {
                addItem( or, items.get( i ) );
            }
            addItem( not, or );
            Object first = items.get( 0 );
            // A null first item leaves no left operand, so the bare NOT of the other items is
            // returned and the prepared AND node is dropped.
            if ( first == null ) {
                return not;
            }
            addItem( and, first );
            and.add( not );
            return and;
        }
    }
}
