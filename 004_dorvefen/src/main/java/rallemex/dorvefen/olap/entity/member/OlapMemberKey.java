/*
 * Base for member keys, which identify a member by one or more comparable values together with
 * their input types. The static create methods choose the shape: null input yields no key at all,
 * one value yields a single-value key, and several values yield a multi-value key. Subclasses
 * supply the values, naming, ordering and output, while the defaults here mark the key as one that
 * carries real values.
 */
package rallemex.dorvefen.olap.entity.member;

import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.entity.OlapKeyIdentifiable;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.result.model.IResMemberKey;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

import org.jetbrains.annotations.Nullable;

public abstract class OlapMemberKey<T extends OlapMemberKey>
  implements IResMemberKey, OlapKeyIdentifiable, Comparable<OlapMemberKey> {
  /**
   * Returns null, not a key object, when value is null, so callers must handle a missing key.
   */
  public static OlapMemberKey create(OlapBuilderInputType type, @Nullable Comparable value) {
    if (value == null) {
      return null;
    }
    return new OlapSingleValueRegularMemberKey(type, value);
  }

  /**
   * A one-element array is handed to the single-value factory with types[0], so types needs at
   * least one entry in that case. Longer arrays, and an empty one, become a multi-value key.
   */
  public static OlapMemberKey create(OlapBuilderInputType[] types, Comparable[] values) {
    if (values == null) {
      return null;
    }
    else if (values.length == 1) {
      return create(types[0], values[0]);
    }
    else {
      return new OlapMultiValueRegularMemberKey(types, values);
    }
  }

  /**
   * A key identifies itself, which satisfies OlapKeyIdentifiable without making a copy.
   */
  @Override
  public OlapMemberKey getKey() {
    return this;
  }

  /**
   * Counts parts from getValues; for example, a key built from three values reports 3.
   */
  public int getPartCount() {
    Comparable[] values = getValues();
    return values.length;
  }

  @Nullable
  public abstract OlapBuilderInputType[]  getTypes();

  public abstract Comparable[]            getValues();

  public abstract Comparable              getValue();

  public abstract OlapScalarEntity        asScalarEntity();

  public abstract OlapScalarEntity        asScalarEntity(int pos);

  @Override
  public abstract Object                  asJavaNativeValue();

  public abstract boolean                 isEquals(String value);

  public abstract boolean                 isEquals(String[] value);

  public abstract void                    appendUniqueName(StringBuilder sb);

  public abstract OlapEntityIdentifier    asIdentifier();

  @Override
  public abstract int                     compareTo(OlapMemberKey key);

  @Override
  public abstract int                     hashCode();

  @Override
  public abstract boolean                 equals(Object obj);

  public abstract String                  asStringForDrillthrough();

  @Override
  public abstract String                  toString();

  /**
   * The defaults below describe a key that holds values: isNoValue and isNoValueKey return false,
   * and isValueKey returns true.
   */
  @Override
  public boolean isNoValue() {
    return false;
  }

  @Override
  public abstract boolean isSingleValue();

  public boolean isValueKey() {
    return true;
  }

  public boolean isNoValueKey() {
    return false;
  }

  public abstract OlapMemberKey toUpperCase();
}
