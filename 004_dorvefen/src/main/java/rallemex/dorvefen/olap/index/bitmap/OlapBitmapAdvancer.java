/*
 * Answers whether bit pos is set for rising positions: nextBit holds the iterator's next set bit,
 * and get moves the iterator forward only as far as needed.
 */
package rallemex.dorvefen.olap.index.bitmap;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;

public final class OlapBitmapAdvancer {
    final OlapBitmapIterator iter;
    private final int        delta;

    private int nextBit;
    private int formerPos;


    public OlapBitmapAdvancer(final OlapBitmap bitmap) {
        this(bitmap, 0);
    }

    private OlapBitmapAdvancer(final OlapBitmap bitmap, final int delta) {
        this.iter = bitmap.getIterator();
        this.delta = delta;
        reset();
    }

    public void reset() {
        iter.reset();
        this.nextBit = this.iter.next();
        this.formerPos = 0;
    }

    public boolean get(final int pos) {

        // The iterator only moves forward, so a smaller pos than last time throws; call reset to
        // start over.
        if ( pos < formerPos ) {
            throw new CdShouldNotBeHereProgrammingException();
        }
        this.formerPos = pos;

        final int position = pos + delta;

        while ( nextBit != -1 && position >= nextBit ) {
            if ( position == nextBit ) {
                return true;
            }

            // delta is 0 through the public constructor, so this skips to pos itself.
            nextBit = iter.moveTo(pos);
        }
        return false;
    }
}
