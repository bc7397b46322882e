/*
 * Holds a bridge in memory as a map from a key to a list of distinct values, fills it row by row,
 * and writes it to or reads it back from a backup stream. addRow locks the map and hands the row
 * to the subclass's doAddRow, which can append values without duplicates through addKeyVal. Lookup
 * through getValues is left to subclasses, and logErrorOnMissingKey is the helper for an absent
 * key. save writes the definition, a subclass tag and every entry. The static restore reads the
 * tag back to pick the subclass, and restoreMap rebuilds entries from the same layout.
 */
package rallemex.dorvefen.builder.model.builders.bridge;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.collection.CdComparableList;
import rallemex.common.collection.CdIComparableList;
import rallemex.common.collection.CdMultiColumnValue;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.system.CdVirtualMachine;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.builders.facts.OlapBuilderFactSolveRowError;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.offline.common.OlapBuilderOfflineSerializer;
import rallemex.dorvefen.cluster.master.backup.restore.M_RestoreContext;
import rallemex.dorvefen.cluster.master.backup.save.M_BackupContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public abstract class OlapSingleBridgeBaseMap<T> implements IOlapBridgeResolver {

    /**
     * Shallow size of this object, cached once for the whole class, with -1 meaning not yet
     * measured. The first instance of any subclass to call sizeOf sets it for all.
     */
    private static long SHALLOW_SIZE_OF = -1;
    /**
     * Maps each key to its values; it is also the lock that addRow holds while a subclass adds a
     * row.
     */
    protected final Map<T, CdComparableList> map;

    private final OlapSingleBridgeDef definition;

    public OlapSingleBridgeBaseMap(
            OlapSingleBridgeDef definition
    ) {
        this.definition = definition;
        this.map = new HashMap<>();
    }

    /**
     * Adopts the given map object itself rather than building a new one, so later additions land
     * in the caller's map.
     */
    protected OlapSingleBridgeBaseMap(
            OlapSingleBridgeDef definition,
            Map<T, CdComparableList> map
    ) {
        this.definition = definition;
        this.map = map;
    }

    /**
     * Estimates memory from one sampled entry instead of walking every object. Keys cost the
     * sampled key's shallow size times the key count. Each stored value costs the sampled list's
     * first element plus one reference, and each list adds the sampled list's shallow size. For 3
     * keys with lists of 2, 1 and 4 values, that is 3 key sizes, 7 element-plus-reference sizes
     * and 3 list sizes, added to the cached shallow size.
     */
    public long sizeOf() {
        long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));

        // An empty map adds nothing beyond the shallow size.
        final Optional<Map.Entry<T, CdComparableList>> any = map.entrySet().stream().findAny();
        if (any.isPresent()) {
            final long keySize = CdRamUsageEstimator.shallowSizeOf(any.get().getKey()) * map.size();

            final long countTotalListSize = map.values().stream().mapToLong(List::size).sum();
            final long valueSize = countTotalListSize * (CdRamUsageEstimator.shallowSizeOf(any.get().getValue().get(0)) + CdVirtualMachine.NUM_BYTES_OBJECT_REF)
                                   + map.size() * CdRamUsageEstimator.shallowSizeOf(any.get().getValue());

            size += keySize + valueSize;
        }
        return size;
    }

    /**
     * Measures a value by the size its offline serializer reports. An array adds its own shallow
     * size to each element's size, and an element whose serializer throws IOException counts as
     * zero. Any object that is not a Comparable counts as zero.
     */
    private static long sizeOf(Object value) {
        if (value instanceof Comparable[] array) {
            long size = CdRamUsageEstimator.shallowSizeOf(array);
            for (final Comparable obj : array) {
                try {
                    final OlapBuilderOfflineSerializer.Serializer serializer = OlapBuilderOfflineSerializer.getSerializerForNativeValue(obj);
                    size += serializer.sizeOf(obj);
                } catch (IOException ignored) {
                }
            }
            return size;
        } else if (value instanceof Comparable) {
            try {
                final Comparable comparable = (Comparable) value;
                final OlapBuilderOfflineSerializer.Serializer serializer = OlapBuilderOfflineSerializer.getSerializerForNativeValue(comparable);
                return serializer.sizeOf(comparable);
            } catch (IOException e) {
                // do nothing
                return 0L;
            }
        } else {
            return 0L;
        }
    }

    public OlapSingleBridgeDef getDefinition() {
        return this.definition;
    }


    public void addRow(
            IOlapBuilderTableRow row,
            List<IOlapBuilderDataColumnDef> keyCols,
            List<IOlapBuilderDataColumnDef> valCols
    ) {
        // Each row's changes are made under the map's lock, so concurrent calls to addRow on one
        // bridge never interleave inside doAddRow.
        synchronized (this.map) {
            doAddRow(row, keyCols, valCols);
        }
    }

    protected abstract void doAddRow(
            IOlapBuilderTableRow row,
            List<IOlapBuilderDataColumnDef> keyCols,
            List<IOlapBuilderDataColumnDef> valCols
    );

    @Override
    public abstract Comparable getValues(
            OlapDimension keyDim,
            Comparable key,
            boolean isKeyValueAllNull
    ) throws OlapBuilderFactSolveRowError;

    /**
     * Returns the live internal map, not a copy, so changes made through it affect the bridge.
     */
    public Map<T, CdComparableList> _map4Test() {
        return this.map;
    }

    void addKeyVal(T key, Comparable value) {
        final CdComparableList list = this.map.computeIfAbsent(key, k -> new CdComparableList(1));

        // A list value is flattened, and each element is added on its own unless already present.
        // Adding [a, b] and then [b, c] to one key leaves [a, b, c].
        if (value instanceof CdIComparableList compList) {
            for (int i = 0; i < compList.size(); i++) {
                list.addIfNotPresent(compList.get(i));
            }
        } else {
            // A plain value is added once; repeating a value already in the key's list has no
            // effect.
            list.addIfNotPresent(value);
        }
    }

    /**
     * Returns null when unknown members are allowed, leaving the absent key to the caller.
     * Otherwise it never returns and throws a row error naming the dimension and the key, with a
     * null key shown as NULL.
     */
    @Nullable
    Comparable logErrorOnMissingKey(OlapDimension dimension, Object key, boolean useUnknownMembers) throws OlapBuilderFactSolveRowError {
        if (useUnknownMembers) {
            return null;
        }
        final OlapBuilderErrorException userError = new OlapBuilderErrorException(
                OlapBuilderErrorCode.FACTS_MEMBER_KEY_BRIDGE_KEY_NOT_FOUND,
                dimension.getName(OlapNameContext.DEFAULT_VALUES),
                key == null ? "NULL" : key.toString()
        );
        throw new OlapBuilderFactSolveRowError(userError, dimension);
    }

    abstract void commitDiff(
            OlapSingleBridgeBaseMap<T> diffBridge
    );

    /**
     * Layout: the definition, an int tag (1 single key, 2 multiple key), the entry count, then for
     * each entry its key, its value count and each value. restore reads the definition and tag in
     * this order, and restoreMap reads entries in this layout, so any change here must be mirrored
     * there.
     */
    void save(M_BackupContext context, S_BackupOutputStream out) throws IOException {
        OlapLoggers.BACKUP.info("[backup] saving bridge for schema [" + context.getSchemaName() + "] [" + definition.getTableId() + "]");
        this.definition.save(out);

        if (this instanceof OlapSingleBridgeSingleKeyMap) {
            out.writeInt(1);
        } else if (this instanceof OlapSingleBridgeMultipleKeyMap) {
            out.writeInt(2);
        } else {
            throw new RuntimeException("internal error: unexpected bridge type [" + this.getClass().getSimpleName() + "]");
        }

        out.writeInt(this.map.size());
        for (final Map.Entry<T, CdComparableList> entry : this.map.entrySet()) {
            T key = entry.getKey();
            save(out, key);
            final CdComparableList value = entry.getValue();
            out.writeInt(value.size());
            for (int ii = 0; ii < value.size(); ++ii) {
                final Object item = value.get(ii);
                save(out, item);
            }
        }
    }

    /**
     * Wraps out in a fresh DataOutputStream for each value and flushes it before returning, so
     * each value's bytes reach out before the next write.
     */
    private void save(S_BackupOutputStream out, @Nullable Object value) throws IOException {
        final DataOutputStream dOut = new DataOutputStream(out);
        if (value instanceof Comparable[]) {
            // restoreMapValue reads a leading -1 as this array marker, followed by the length and
            // then each element; any other leading byte is taken as a serializer type.
            dOut.writeByte(-1);
            final Comparable[] array = (Comparable[]) value;
            dOut.writeInt(array.length);
            for (final Comparable comparable : array) {
                OlapBuilderOfflineSerializer.Serializer serializer = OlapBuilderOfflineSerializer.getSerializerForNativeValue(comparable);
                serializer.write(dOut, comparable);
            }
        } else if (value instanceof Comparable) {
            final Comparable comparable = (Comparable) value;
            OlapBuilderOfflineSerializer.Serializer serializer = OlapBuilderOfflineSerializer.getSerializerForNativeValue(comparable);
            serializer.write(dOut, comparable);
        } else if (null == value) {
            // A null still gets a serializer from the null lookup, so a null key or value is
            // written rather than skipped.
            OlapBuilderOfflineSerializer.Serializer serializer = OlapBuilderOfflineSerializer.getSerializerForNativeValue(null);
            serializer.write(dOut, null);
        } else {
            throw new RuntimeException("internal error: unsupported type [" + value.getClass().getName() + "]");
        }
        dOut.flush();
    }

    /**
     * Reads the definition first, then the int tag written by save: 1 restores a single-key map, 2
     * a multiple-key map, and any other value fails.
     */
    public static OlapSingleBridgeBaseMap restore(
            M_RestoreContext context,
            S_BackupInputStream in
    ) throws IOException {
        final OlapSingleBridgeDef definition = OlapSingleBridgeDef.restore(context, in);
        final DataInputStream dIn = new DataInputStream(in);
        final int type = dIn.readInt();
        if (type == 1) {
            return OlapSingleBridgeSingleKeyMap.restore(context, dIn, definition);
        } else if (type == 2) {
            return OlapSingleBridgeMultipleKeyMap.restore(context, dIn, definition);
        }
        throw new RuntimeException("internal error: unexpected bridge type [" + type + "]");
    }

    protected static <T> Map<T, CdComparableList> restoreMap(
            M_RestoreContext context,
            DataInputStream in
    ) throws IOException {
        final Map<T, CdComparableList> map = new HashMap<>();
        final int size = in.readInt();
        for (int ii = 0; ii < size; ++ii) {
            T key = restoreMapValue(in);
            // A key that its serializer reads back as a CdComparableArray is rebuilt as a
            // CdMultiColumnValue over the same array before it is used as a map key.
            if (key instanceof CdComparableArray) {
                final CdComparableArray array = (CdComparableArray) key;
                key = (T) new CdMultiColumnValue(array.getArray());
            }
            final int valueSize = in.readInt();
            // Values are added with plain add, with no duplicate check, so the saved order and
            // entries come back unchanged.
            final CdComparableList value = new CdComparableList(valueSize);
            for (int vv = 0; vv < valueSize; ++vv) {
                final Object item = restoreMapValue(in);
                value.add(item);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Returns whatever the serializer produced, cast unchecked to the caller's type, so a wrong
     * type shows up only later where the value is used.
     */
    private static <T> T restoreMapValue(DataInputStream in) throws IOException {
        byte type = in.readByte();
        if (type == -1) {
            // an array
            final Comparable value[] = new Comparable[in.readInt()];
            for (int ii = 0; ii < value.length; ++ii) {
                type = in.readByte();
                OlapBuilderOfflineSerializer.Serializer serializer = OlapBuilderOfflineSerializer.getSerializerForType(type);
                final Comparable itemValue = serializer.read(in);
                value[ii] = itemValue;
            }
            return (T) value;
        } else {
            final OlapBuilderOfflineSerializer.Serializer serializer = OlapBuilderOfflineSerializer.getSerializerForType(type);
            final Comparable value = serializer.read(in);
            return (T) value;
        }
    }

    /**
     * The number of distinct keys in the bridge.
     */
    int getKeySize() {
        return this.map.size();
    }
}
