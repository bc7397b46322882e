/*
 * Builds A minus B as AND(A, NOT(B)) from at most two recorded items, the first taken as A and the
 * second as B.
 */
package rallemex.dorvefen.olap.index.bitmap.tor;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;

public abstract class OlapBitmapTorMinus extends OlapBitmapCompositeTor {

    public static OlapBitmapTor.Builder newBuilder() {
        return new Builder();
    }

    private static class Builder extends BuilderList {

        @Override
        public OlapBitmapTor asTor() {
            OlapBitmapTorAnd and = new OlapBitmapTorAnd();
            int size = items.size();
            // More than two items throw; one item gives an AND of that item alone, and no items
            // give an empty AND.
            if (size > 2) {
                throw new CdShouldNotBeHereProgrammingException("" + size);
            }
            if (size > 0) {
                addItem(and, items.get(0));
            }
            if (size > 1) {
                OlapBitmapTorNot not = new OlapBitmapTorNot();
                addItem(not, items.get(1));
                and.add(not);
            }
            return and;
        }
    }
}
