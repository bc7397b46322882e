/*
 * Caches the scalar results of one calculated member, keyed by tuple, in a concurrent map. When
 * values are stored it also remembers one non-empty list of cell property values, so that a later
 * cache hit can put those properties back into the context. That list is shared by every key in
 * the cache rather than kept per tuple. The get and miss counters change only when callers invoke
 * onGetValue and onMissValue; getValue itself never touches them.
 */
package rallemex.dorvefen.olap.eval.execinstr.gf.context.calccache;

import rallemex.dorvefen.olap.entity.member.OlapCalculatedMember;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellPropertyValue;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

public class GFCalcTupleCache {

    private final OlapCalculatedMember calcMember;
    /**
     * ConcurrentHashMap rejects null keys and values, so a stored value is never null and a null
     * from getValue always means the key is absent.
     */
    private final Map<GFCalcTupleCacheKey, OlapScalarEntity> cache = new ConcurrentHashMap<>();
    /**
     * Written only while still null, by a store whose context reports a non-empty list; the check
     * and the set are separate steps, so concurrent first stores may each write it.
     */
    private final AtomicReference<List<OlapCellPropertyValue>> cellProperties = new AtomicReference<>();
    private final AtomicLong get = new AtomicLong();
    private final AtomicLong miss = new AtomicLong();

    public GFCalcTupleCache(OlapCalculatedMember calcMember) {
        this.calcMember = calcMember;
    }

    public OlapCalculatedMember calcMember() {
        return calcMember;
    }

    public long size() {
        return cache.size();
    }

    public long get() {
        return get.get();
    }

    public long miss() {
        return miss.get();
    }

    public void onGetValue() {
        get.incrementAndGet();
    }

    public void onMissValue() {
        miss.incrementAndGet();
    }

    @Nullable
    public OlapScalarEntity getValue(GFContext context, GFCalcTupleCacheKey tupleKey) {
        OlapScalarEntity value = cache.get(tupleKey);
        // Properties are restored only on a hit, and only once some store has captured them; on a
        // miss the context is left unchanged.
        if (value != null) {
            List<OlapCellPropertyValue> properties = cellProperties.get();
            if (properties != null) {
                context.setCalcMemberCellPropertyValues(properties);
            }
        }
        return value;
    }

    public void putValue(GFContext context, GFCalcTupleCacheKey tupleKey, OlapScalarEntity value) {
        // Whatever list the context returns is kept as is; an empty list is not kept, so a later
        // store can still capture a non-empty one.
        if (cellProperties.get() == null) {
            List<OlapCellPropertyValue> properties = context.getCalcMemberCellPropertyValues();
            if (!properties.isEmpty()) {
                cellProperties.set(properties);
            }
        }
        cache.put(tupleKey, value);
    }

    @Nullable
    public OlapScalarEntity putValueIfAbsent(GFContext context, GFCalcTupleCacheKey tupleKey, OlapScalarEntity value) {
        // Unlike putValue, properties are captured only when this call actually inserted the
        // value; if a value already existed it is returned so the caller can use it instead of its
        // own.
        OlapScalarEntity prevValue = cache.putIfAbsent(tupleKey, value);
        if (prevValue == null && cellProperties.get() == null) {
            List<OlapCellPropertyValue> properties = context.getCalcMemberCellPropertyValues();
            if (!properties.isEmpty()) {
                cellProperties.set(properties);
            }
        }
        return prevValue;
    }
    
}
