/*
 * Walks every combination of tuples across all axes of a result data set. It builds one iterable
 * per axis and hands them to an OlapCombinationIterator. Every interface method forwards to that
 * iterator unchanged, so position tracking, reset and axis extraction behave exactly as the
 * underlying iterator defines them.
 */
package rallemex.dorvefen.tidytable;

import rallemex.dorvefen.collection.OlapIterable;
import rallemex.dorvefen.collection.olapiterator.IOlapCombinationIterator;
import rallemex.dorvefen.collection.olapiterator.OlapCombinationIterator;
import rallemex.dorvefen.olap.entity.result.OlapResAxis;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxTidyTableCellIterator implements IOlapCombinationIterator<OlapTuple> {

    private final IOlapCombinationIterator<OlapTuple> underlying;


    @SuppressWarnings("unchecked")
    public MdxTidyTableCellIterator(OlapResSelectStatementDataSet data) {
        OlapResAxis[] axes = data.getAxes();
        // Generic arrays cannot be created directly, hence the raw OlapIterable array and the
        // unchecked suppression; index ii matches axis ii.
        OlapIterable<OlapTuple>[] iterables = new OlapIterable[axes.length];
        for (int ii = 0; ii < axes.length; ii++) {
            OlapResAxis axis = axes[ii];
            List<OlapTuple> tuples = axis.getTuples();
            iterables[ii] = OlapSetFactory.instance(tuples);
        }

        // One position slot per axis, all zero at the start; Si() reports the underlying
        // iterator's positions.
        int[] Si = new int[axes.length];
        underlying = new OlapCombinationIterator<>(OlapTuple.class, iterables, Si);
    }

    @Override
    public int axisCount() {
        return underlying.axisCount();
    }

    @Override
    public List<OlapTuple> extractAxis(int axis) {
        return underlying.extractAxis(axis);
    }

    @Override
    public boolean isCombination() {
        return underlying.isCombination();
    }

    @Override
    public void reset() {
        underlying.reset();
    }

    @Override
    @Nullable
    public OlapTuple[] next() {
        return underlying.next();
    }

    @Override
    @Nullable
    public int[] Si() {
        return underlying.Si();
    }
}
