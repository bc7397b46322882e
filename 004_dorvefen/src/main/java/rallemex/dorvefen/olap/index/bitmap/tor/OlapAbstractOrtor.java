/*
 * Accumulates the operands of an OR: whole bitmaps go into a list and single bits into a
 * RoaringBitmap point collector. asBitmap builds the union lazily and caches it until the next add
 * marks it stale. An all-ones operand becomes the cached result at once, clears the list and makes
 * later addForOr calls return immediately. Subclasses provide doApply for several operands, or a
 * list plus points, and can use getBitmapsForApply to get the points turned into one extra bitmap.
 */
package rallemex.dorvefen.olap.index.bitmap.tor;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.utils.CdTimeUtils;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapFactory;
import rallemex.dorvefen.olap.index.bitmap.OlapOneBitmap;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.IntConsumer;
import org.roaringbitmap.RoaringBitmap;

public abstract class OlapAbstractOrtor implements IBitmapOrTor {

    // Shallow size of instance + instance fields

    private static long SHALLOW_SIZE_OF = -1;

    @Nullable
    private ArrayList<OlapBitmap> bitmaps;

    @Nullable
    private RoaringBitmap singlePointCollector;

    @Nullable
    private OlapBitmap asBitMap;

    /**
     * Starts true so that the first asBitmap call builds a result.
     */
    private boolean needsRebuild = true;
    private boolean noAdds = true;
    /**
     * Set by an all-ones operand; after that addForOr ignores its input.
     */
    private boolean isOne;

    protected OlapAbstractOrtor() {
    }

    @Override
    public long sizeOf(boolean withBitmaps) {
        // shallow size
        long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        // mutable fields
        if (bitmaps != null) {
            size += CdRamUsageEstimator.shallowSizeOfEx(bitmaps);
            if (withBitmaps) {
                for (OlapBitmap bitmap : bitmaps) {
                    if (bitmap != null) {
                        size += bitmap.sizeOf();
                    }
                }
            }
        }
        // Each field is read into a local once, so the null check and the size call see the same
        // object.
        RoaringBitmap spc = singlePointCollector;
        if (spc != null) {
            size += spc.getSizeInBytes();
        }
        OlapBitmap bitmap = asBitMap;
        if (bitmap != null) {
            size += bitmap.sizeOf();
        }
        return size;
    }

    /**
     * Builds a new list each call, leaving the stored list unchanged; when points exist, they
     * arrive as one extra bitmap at the end.
     */
    protected List<OlapBitmap> getBitmapsForApply() {

        List<OlapBitmap> allBitmaps = new ArrayList<OlapBitmap>();

        if (bitmaps != null) {
            allBitmaps.addAll(bitmaps);
        }
        if (singlePointCollector != null) {
            OlapBitmap singlePoint = asOlapBitmap(singlePointCollector);
            allBitmaps.add(singlePoint);
        }

        return allBitmaps;
    }

    private static OlapBitmap asOlapBitmap(RoaringBitmap pointCollector) {
        OlapBitmap singlePoint = OlapBitmapFactory.createBitmap();
        if (pointCollector != null) {
            // Points are set on a fresh bitmap in ascending order, which is the order
            // RoaringBitmap iterates in.
            pointCollector.forEach((IntConsumer) singlePoint::setBit);
        }
        return singlePoint;
    }

    @Override
    public void addPoint(int position) {
        if (singlePointCollector == null) {
            singlePointCollector = new RoaringBitmap();
        }
        singlePointCollector.add(position);
        noAdds = false;
        needsRebuild = true;
    }

    public void addForOr(@Nullable OlapBitmap bitmap) {
        if (bitmap == null || isOne) {
            return;
        }
        noAdds = false;

        // An empty operand counts as an add but changes nothing else, so a cached result stays
        // valid.
        if (bitmap.isNoEmpty()) {
            if (OlapOneBitmap.isOneBitmap(bitmap)) {
                isOne = true;
                asBitMap = bitmap;
                if (bitmaps != null) {
                    bitmaps.clear();
                }
                // The all-ones bitmap already is the union, so no rebuild is needed.
                needsRebuild = false;
            } else {
                if (bitmap.isReadOnlySingleton()) {
                    // A single-bit operand is queued as a point, also when a cached result exists:
                    // that result may be a caller's bitmap, so it is not changed in place.
                    addPoint(bitmap.getLastBitPos());
                } else {
                    if (bitmaps == null) {
                        bitmaps = new ArrayList<OlapBitmap>();
                    }
                    // Duplicates by equals are skipped while fewer than 64 bitmaps are stored;
                    // after that, the linear contains check is dropped and repeats can be stored.
                    if (bitmaps.size() < 64) {
                        if (!bitmaps.contains(bitmap)) {
                            bitmaps.add(bitmap);
                            needsRebuild = true;
                        }
                    } else {
                        bitmaps.add(bitmap);
                        needsRebuild = true;
                    }
                }
            }
        }
    }

    public boolean noAdds() {
        return noAdds;
    }

    public OlapBitmap asBitmap() {
        // Checked without the lock first; buildBitMap checks again under the lock.
        if (needsRebuild || asBitMap == null) {
            buildBitMap();
        }
        if (asBitMap == null) {
            throw new CdProgrammingException("internal error : bitmap inconsistency");
        }
        return asBitMap;
    }

    private synchronized void buildBitMap() {
        if (needsRebuild || asBitMap == null) {
            asBitMap = applyOr();
            // The collector is kept so that later rebuilds still include the points.
            needsRebuild = false;
        }
    }

    private OlapBitmap applyOr() {
        long start = System.currentTimeMillis();

        OlapBitmap res;
        // With no list, the result comes from the points alone, or is an empty bitmap if there are
        // none; one bitmap without points is returned as is; anything else goes to the subclass.
        if (bitmaps == null || bitmaps.isEmpty()) {
            OlapBitmap singlePoint = asOlapBitmap(singlePointCollector);
            singlePoint.compact();
            res = singlePoint;
        } else if (bitmaps.size() == 1 && singlePointCollector == null) {
            res = bitmaps.get(0);
        } else {
            res = doApply();
        }

        CdTimeUtils.formatMillisEx(start);

        return res;
    }

    protected abstract OlapBitmap doApply();

    @Override
    public long _getBitmapCountForTest() {
        // Throws once a result is cached; otherwise it counts stored bitmaps plus single points,
        // so 2 bitmaps and 3 points give 5.
        if (asBitMap != null) {
            throw new CdDoNotCallMeProgrammingException();
        }
        int bitmapsCount = bitmaps == null ? 0 : bitmaps.size();
        long count = bitmapsCount + (singlePointCollector != null ? singlePointCollector.getCardinality() : 0);
        return count;
    }

    @Override
    public boolean isEmpty() {
        // With only empty bitmaps added, noAdds is false but the cache, list and points are all
        // absent or empty, so this still returns true.
        return noAdds ||
            (asBitMap == null || asBitMap.isEmpty()) && (bitmaps == null || bitmaps.isEmpty()) && (singlePointCollector == null || singlePointCollector.isEmpty());
    }
}
