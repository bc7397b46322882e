package rallemex.dorvefen.collection.olapiterator;

import rallemex.dorvefen.collection.OlapIterable;
import rallemex.dorvefen.collection.OlapIteratorHelper;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Every combination of one element per axis, the last axis moving fastest. The positions of the
 * current combination are written into the given Si array.
 */
public class OlapCombinationIterator<T> implements IOlapCombinationIterator<T> {

  private final Class<T> type;
  private final List<List<T>> axes = new ArrayList<>();
  /**
   * The caller's array is written in place. It must be at least as long as the axis count.
   */
  private final int[] Si;
  private boolean started;
  private boolean done;

  public OlapCombinationIterator(Class<T> type, OlapIterable<T>[] iterables, int[] Si) {
    this.type = type;
    for (OlapIterable<T> iterable : iterables) {
      // The axes are materialized once here; later changes to the iterables are not seen, even
      // after reset.
      axes.add(OlapIteratorHelper.extractTuples(iterable.getIterator(true)));
    }
    this.Si = Si;
  }

  @Override
  public int axisCount() {
    return axes.size();
  }

  @Override
  public List<T> extractAxis(int axis) {
    return axes.get(axis);
  }

  @Override
  public boolean isCombination() {
    return axes.size() > 1;
  }

  @Override
  public void reset() {
    started = false;
    done = false;
    for (int ii = 0; ii < Si.length; ii++) {
      Si[ii] = 0;
    }
  }

  @Nullable
  @Override
  @SuppressWarnings("unchecked")
  public T[] next() {
    // With no axes, no combination is returned at all.
    if (done || axes.isEmpty()) {
      return null;
    }
    if (!started) {
      started = true;
      for (List<T> axis : axes) {
        // The first call reads Si as given, so it must start at all zeros, which reset() ensures.
        // Any empty axis means there is no combination.
        if (axis.isEmpty()) {
          done = true;
          return null;
        }
      }
    } else {
      // Odometer step from the last axis. Example: axes of sizes 2 and 3 give 0,0 0,1 0,2 1,0 1,1
      // 1,2, then end: 6 combinations.
      int ii = axes.size() - 1;
      while (ii >= 0) {
        if (++Si[ii] < axes.get(ii).size()) {
          break;
        }
        Si[ii] = 0;
        ii--;
      }
      if (ii < 0) {
        done = true;
        return null;
      }
    }
    // A new array on each call, so earlier results are not overwritten. Array.newInstance gives it
    // the runtime element type.
    T[] combination = (T[]) Array.newInstance(type, axes.size());
    for (int ii = 0; ii < combination.length; ii++) {
      combination[ii] = axes.get(ii).get(Si[ii]);
    }
    return combination;
  }

  @Nullable
  @Override
  public int[] Si() {
    // Null once the iteration has ended.
    return done ? null : Si;
  }
}
