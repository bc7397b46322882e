/*
 * Abstract node of a bitmap expression tree. Each node holds plain bitmap operands in insertion
 * order and child expressions in a list sorted by compareTo, and subclasses define how solve
 * combines them. add flattens a child when its basic form has this node's class or holds a single
 * operand, pulling that child's children and bitmaps up into this node; any other child is kept as
 * a node. compareTo orders nodes by class, operand counts and then operands, and equals follows
 * compareTo.
 */
package rallemex.dorvefen.olap.index.bitmap.tor;

import rallemex.common.collection.CdSortedList;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapAggregation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBitmapTor implements Comparable<OlapBitmapTor> {

    private static final Comparator<OlapBitmap> bitmapComparator = OlapBitmapAggregation.COMPARATOR_4_FACTS;

    protected static Comparator<OlapBitmapTor> COMPARATOR = OlapBitmapTor::compareTo;
    protected List<OlapBitmap> bitmaps = new ArrayList<OlapBitmap>();
    protected CdSortedList<OlapBitmapTor> algebras = new CdSortedList<OlapBitmapTor>(COMPARATOR);

    protected OlapBitmapTor() {
    }

    public interface Builder {

        public OlapBitmapTor torForSet();

        public OlapBitmapTor asTor();

        public void add(OlapBitmapTor tor);

        public void add(@Nullable OlapBitmap bitmap);
    }

    protected OlapBitmapTor asBasicOperation() {
        return this;
    }

    public boolean isEmpty() {
        return bitmaps.isEmpty() && algebras.isEmpty();
    }

    protected boolean isSimpleBitmap() {
        // True for zero operands, or exactly one operand of either kind.
        return isEmpty() || bitmaps.size() + algebras.size() == 1;
    }

    private boolean addBitmap(final OlapBitmap bitmap) {
        return bitmaps.add(bitmap);
    }

    private boolean addAlgebra(final OlapBitmapTor algebra) {
        return algebras.addIfMissing(algebra);
    }

    public void add(@Nullable OlapBitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        addBitmap(bitmap);
    }

    public void add(OlapBitmapTor algebra) {
        if (algebra.isEmpty()) {
            return;
        }
        final OlapBitmapTor representation = algebra.asBasicOperation();
        // Example: adding an AND of A and B to an AND copies A and B into it; adding that AND to
        // an OR keeps it as a child, while an AND holding only A adds just A.
        if ((representation.getClass() != this.getClass()) && (!representation.isSimpleBitmap())) {
            addAlgebra(algebra);
        } else {
            if (!representation.algebras.isEmpty()) {
                for (final OlapBitmapTor tor : representation.algebras) {
                    // Children go back through add, so the same flattening rule applies to each.
                    add(tor);
                }
            }
            if (!representation.bitmaps.isEmpty()) {
                for (final OlapBitmap bitmap : representation.bitmaps) {
                    addBitmap(bitmap);
                }
            }
        }
    }

    abstract public OlapBitmap solve(int numberOfBits);

    @Override
    public int compareTo(OlapBitmapTor o) {
        if (this == o) return 0;
        if (o == null) {
            throw new NullPointerException();
        }
        if (getClass() != o.getClass()) {
            // Different classes are ordered by their class hash codes, and sizes then decide
            // before any content is compared.
            return Integer.compare(getClass().hashCode(), o.getClass().hashCode());
        }
        if (bitmaps.size() != o.bitmaps.size()) {
            return Integer.compare(bitmaps.size(), o.bitmaps.size());
        }
        if (algebras.size() != o.algebras.size()) {
            return Integer.compare(algebras.size(), o.algebras.size());
        }

        for (int i = 0; i < bitmaps.size(); i++) {
            // Bitmaps are compared position by position, so their insertion order matters, while
            // children are already kept in sorted order; identical references skip the comparator.
            if (bitmaps.get(i) != o.bitmaps.get(i)) {
                int compare = bitmapComparator.compare(bitmaps.get(i), o.bitmaps.get(i));
                if (compare != 0) {
                    return compare;
                }
            }
        }

        for (int i = 0; i < algebras.size(); i++) {
            int compareTo = algebras.get(i).compareTo(o.algebras.get(i));
            if (compareTo != 0) {
                return compareTo;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }

        if (o instanceof OlapBitmapTor) {
            OlapBitmapTor other = (OlapBitmapTor) o;
            return compareTo(other) == 0;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses only the class and the counts, so nodes that compare equal always share a hash
        // code.
        int result = getClass().hashCode() + bitmaps.size() + 31 * algebras.size();
        return result;
    }

    public abstract void addGlobalFilter(OlapBitmap filter);
}
