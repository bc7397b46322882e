package rallemex.dorvefen.olap.entity.memory;

import rallemex.common.collection.CdPaginatedIntList;
import rallemex.common.collection.CdArrays;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMemberKey;
import rallemex.dorvefen.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;

import java.util.ArrayList;
import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

/**
 * The keys of the members of a level, by data handler index; key values are compared in their
 * natural order (composite keys value by value, no key first).
 */
class OlapMemoryKeyColumn {
  private final OlapLevel level;
  private final ArrayList<OlapMemberKey> keys = new ArrayList<>();
  @Nullable
  private OlapBuilderInputType[] types;

  OlapMemoryKeyColumn(IOlapFactListFactory listFactory, OlapLevel level) {
    this.level = level;
  }

  void init(OlapBuilderInputType[] types) {
    this.types = types;
  }

  /**
   * Keys are appended in data handler index order, so the list index is the data handler index,
   * and null keys take a slot too. Without init, the types come from the first value key added,
   * and later keys never change them.
   */
  void addValue(@Nullable OlapMemberKey key) {
    keys.add(key);
    if (types == null && key != null && key.isValueKey()) {
      types = key.getTypes();
    }
  }

  int size() {
    return keys.size();
  }

  /**
   * Null for the members whose key is not stored (e.g. keys given by the name column).
   */
  @Nullable
  OlapMemberKey getValue(int dataHandlerIdx) {
    // Out-of-range indexes, negative ones included, give null instead of throwing.
    return dataHandlerIdx >= 0 && dataHandlerIdx < keys.size() ? keys.get(dataHandlerIdx) : null;
  }

  /**
   * The Java value of the key (an array for a composite key); null for no key.
   */
  @Nullable
  Object getKeyValue(int dataHandlerIdx) {
    OlapMemberKey key = getValue(dataHandlerIdx);
    return key == null || !key.isValueKey() ? null : key.asJavaNativeValue();
  }

  /**
   * The key value usable for hashing and equality (composite keys are compared by content).
   */
  @Nullable
  Comparable getComparableKey(int dataHandlerIdx) {
    OlapMemberKey key = getValue(dataHandlerIdx);
    return key == null || !key.isValueKey() ? null : key.getValue();
  }

  @Nullable
  OlapBuilderInputType getKeyType(int dataHandlerIdx) {
    OlapMemberKey key = getValue(dataHandlerIdx);
    OlapBuilderInputType[] keyTypes = key == null ? null : key.getTypes();
    // Only the type of the first key part; null when the key has no types or an empty type array.
    return keyTypes == null || keyTypes.length == 0 ? null : keyTypes[0];
  }

  @Nullable
  Comparable getKeySingleValue(int dataHandlerIdx) {
    OlapMemberKey key = getValue(dataHandlerIdx);
    // Unlike getComparableKey, this does not check isValueKey.
    return key == null ? null : key.getValue();
  }

  @Nullable
  OlapBuilderInputType[] getTypes() {
    return types;
  }

  boolean isType(Class<?> clazz) {
    // False for composite keys, even when every part has that type.
    return types != null && types.length == 1 && clazz.equals(types[0].getJavaNativeValueType());
  }

  /**
   * The value converted to the type(s) of the keys, as compared by naturalCompareWithKeyForCompare;
   * unchanged when it can not be converted.
   */
  Object transformKeyValueForCompare(Object keyValue) {
    // Before any type is known, the value is compared as given.
    if (types == null) {
      return keyValue;
    }
    try {
      // A composite value is converted part by part only when it has as many parts as there are
      // key types; e.g. a 2-element array against 3 types stays unchanged.
      if (keyValue instanceof Object[] values && values.length == types.length) {
        Comparable[] converted = new Comparable[values.length];
        for (int i = 0; i < values.length; i++) {
          converted[i] = types[i].toJavaNativeValue(null, values[i]);
        }
        return converted;
      }
      if (types.length == 1 && !(keyValue instanceof Object[])) {
        Comparable converted = types[0].toJavaNativeValue(null, keyValue);
        // A conversion to null keeps the original value, so null never replaces a given key.
        return converted == null ? keyValue : converted;
      }
    } catch (RuntimeException ex) {
      // A failed conversion is not an error here: the raw value is compared instead.
      return keyValue;
    }
    return keyValue;
  }

  int naturalCompareWithKeyForCompare(int dataHandlerIdx, Object keyForCompare) {
    return compare(getKeyValue(dataHandlerIdx), keyForCompare);
  }

  /**
   * Binary search of the key value among the positions sorted by key: its index in sorted, else
   * -(insertion point) - 1.
   */
  int binarySearchByKeyValues(@Nullable IOlapEvaluationExceptionContext context, CdPaginatedIntList sorted, Object keyValue) {
    int low = 0;
    int high = sorted.size() - 1;
    while (low <= high) {
      // The unsigned shift keeps the midpoint non-negative even if low + high overflows int.
      int mid = (low + high) >>> 1;
      // sorted holds data handler indexes, not keys, and must be in ascending order by this same
      // compare.
      int cmp = compare(getKeyValue(sorted.get(mid)), keyValue);
      if (cmp < 0) {
        low = mid + 1;
      } else if (cmp > 0) {
        high = mid - 1;
      } else {
        return mid;
      }
    }
    // E.g. a key greater than all 3 sorted keys gives -(3 + 1) = -4.
    return -(low + 1);
  }

  /**
   * The positions (data handler indexes) sorted by key.
   */
  Integer[] sort(boolean asc) {
    Integer[] positions = new Integer[keys.size()];
    for (int i = 0; i < positions.length; i++) {
      positions[i] = i;
    }
    // Descending swaps the arguments rather than negating the result, so nulls come first
    // ascending and last descending. Arrays.sort on objects is stable, so equal keys keep their
    // index order.
    Arrays.sort(positions, (p1, p2) -> asc ? compare(getKeyValue(p1), getKeyValue(p2)) : compare(getKeyValue(p2), getKeyValue(p1)));
    return positions;
  }

  @SuppressWarnings("unchecked")
  private static int compare(@Nullable Object value1, @Nullable Object value2) {
    // Also covers both values being null.
    if (value1 == value2) {
      return 0;
    }
    if (value1 == null) {
      return -1;
    }
    if (value2 == null) {
      return 1;
    }
    // Composite keys compare part by part.
    if (value1 instanceof Comparable[] array1 && value2 instanceof Comparable[] array2) {
      return CdArrays.compareTo(array1, array2);
    }
    try {
      return ((Comparable<Object>) value1).compareTo(value2);
    } catch (ClassCastException ex) {
      // Values of unrelated types compare by their string forms, so a mixed column still sorts
      // instead of throwing.
      return value1.toString().compareTo(value2.toString());
    }
  }

  void trimToSize() {
    keys.trimToSize();
  }

  long sizeOf() {
    // Estimated bytes: 16 plus 40 per key; e.g. 1,000 keys give 40,016.
    return 16L + 40L * keys.size();
  }

  @Override
  public String toString() {
    return "keys(" + level.getNameX() + ")";
  }
}
