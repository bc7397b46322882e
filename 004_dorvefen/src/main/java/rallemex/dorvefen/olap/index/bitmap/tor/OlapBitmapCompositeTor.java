/*
 * Holds BuilderList, a builder base that records tor and bitmap items in order in one untyped
 * list. It later replays them into a target tor through addAll or addItem, and each subclass
 * decides how the items form its tor.
 */
package rallemex.dorvefen.olap.index.bitmap.tor;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;

import java.util.ArrayList;
import java.util.List;

public abstract class OlapBitmapCompositeTor {

    protected static abstract class BuilderList implements OlapBitmapTor.Builder {

        protected List items = new ArrayList();

        /**
         * By default, a set is built as an OR tor.
         */
        @Override
        public OlapBitmapTor torForSet() {
            return new OlapBitmapTorOr();
        }

        public void add(OlapBitmapTor item) {
            items.add(item);
        }

        public void add(OlapBitmap item) {
            items.add(item);
        }

        protected OlapBitmapTor addAll(final OlapBitmapTor tor) {
            for (Object item : items) {
                addItem(tor, item);
            }
            return tor;
        }

        /**
         * Items are passed to the matching add overload of the target; any item of another type
         * throws.
         */
        protected void addItem(final OlapBitmapTor tor, final Object item) {
            if (item instanceof OlapBitmapTor) {
                tor.add((OlapBitmapTor) item);
            } else if (item instanceof OlapBitmap) {
                tor.add((OlapBitmap) item);
            } else {
                throw new CdShouldNotBeHereProgrammingException();
            }
        }
    }
}
