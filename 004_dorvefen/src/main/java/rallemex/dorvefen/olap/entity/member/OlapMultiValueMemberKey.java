/*
 * Shared behaviour for keys made of several values, where each value is read together with the
 * input type at the same index. Subclasses supply only getValues and getTypes. Every other method
 * derives from those two, turning each part into a scalar entity for string matching, unique
 * names, identifiers, JSON and tidy-table output. Equality, hashing and ordering look at the
 * values alone.
 */
package rallemex.dorvefen.olap.entity.member;

import rallemex.common.collection.CdArrays;
import rallemex.common.collection.CdComparableArray;
import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.common.mdx.CdMdxUtils;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifierMultiValueKeyPart;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

abstract class OlapMultiValueMemberKey extends OlapMemberKey<OlapMultiValueMemberKey> {
  @Override
  public Comparable getValue() {
    // Wraps the parts in CdComparableArray so that the whole key can act as a single Comparable.
    return new CdComparableArray(getValues());
  }

  @Override
  public OlapScalarEntity asScalarEntity(int pos) {
    // An out-of-range position returns the empty entity instead of throwing.
    if ((pos < 0) || (pos >= getValues().length)) {
      return OlapEmptyEntity.INSTANCE;
    }

    return getTypes()[pos].toScalarEntity(getValues()[pos]);
  }

  @Override
  public Object asJavaNativeValue() {
    return getValues();
  }

  @Override
  public boolean isEquals(String value) {
    // A single string never matches a multi-part key.
    return false;
  }

  @Override
  public boolean isEquals(String[] values) {
    // The part counts must match, and each part is then compared through its scalar entity's
    // string form.
    if (getValues().length != values.length) {
      return false;
    }
    for (int idx=0; idx < values.length; idx++) {
      String thisValue = asScalarEntity(idx).asString();
      if (!thisValue.equals(values[idx])) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void appendUniqueName(StringBuilder sb) {
    for (int idx=0; idx < getValues().length; idx++) {
      // Only the first part gets the leading dot. Parts whose escaped strings are X and Y append
      // .&[X]&[Y].
      sb.append((idx == 0) ? ".&[" : "&[").append(CdMdxUtils.escape(asScalarEntity(idx).asString())).append("]");
    }
  }

  @Override
  public OlapEntityIdentifier asIdentifier() {
    String[] keys = new String[getValues().length];
    for (int idx=0; idx < getValues().length; idx++) {
      keys[idx] = CdMdxUtils.escape(asScalarEntity(idx).asString());
    }
    OlapEntityIdentifierMultiValueKeyPart part = new OlapEntityIdentifierMultiValueKeyPart(keys);
    return new OlapEntityIdentifier(part);
  }

  @Override
  public int compareTo(OlapMemberKey o) {
    // The shared no-value key sorts after every multi-value key. Any other key is ordered by
    // CdArrays.compareTo on the value arrays.
    if (o == OlapNoValueMemberKey.INSTANCE) {
      return -1;
    }

    return CdArrays.compareTo(getValues(), o.getValues());
  }

  @Override
  public JsonWriter write(JsonWriter writer) {
    OlapBuilderInputType[] types = getTypes();
    Comparable[] values = getValues();
    // When types are missing, or their count differs from the values, nothing is written and the
    // writer is returned unchanged.
    if ((types != null) && (types.length == values.length)) {
      writer.write("[");
      for (int ii=0; ii < values.length; ii++) {
        if (ii > 0) {
          writer.write(",");
        }
        OlapBuilderInputType type = types[ii];
        Comparable value = values[ii];
        OlapScalarEntity entity = type.toScalarEntity(value);
        entity.write(writer);
      }
      writer.write("]");
      return writer;
    }
    return writer;
  }

  @Override
  @Nullable
  public Object toTidyTableValue() {
    OlapBuilderInputType[] types = getTypes();
    Comparable[] values = getValues();

    // Same guard as write, but here it yields null instead of a list with one tidy value per part.
    if ((types == null) || (types.length != values.length)) {
      return null;
    }

    List<Object> keys = new ArrayList<Object>();
    for (int ii=0; ii < values.length; ii++) {
      OlapBuilderInputType type = types[ii];
      Comparable<?> value = values[ii];
      OlapScalarEntity<?> entity = type.toScalarEntity(value);
      keys.add(entity.toTidyTableValue());
    }
    return keys;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null) {
      return false;
    }
    if (!(o instanceof OlapMultiValueMemberKey)) {
      return false;
    }
    OlapMultiValueMemberKey that = (OlapMultiValueMemberKey)o;

    // Types are ignored, so any two multi-value keys with equal value arrays are equal, whatever
    // their subclass.
    return Arrays.equals(this.getValues(), that.getValues());
  }

  @Override
  public int hashCode() {
    Comparable[] values = getValues();
    // Arrays.hashCode over the same values that equals compares keeps hashing consistent with
    // equality.
    return values != null ? Arrays.hashCode(values) : 0;
  }

  @Override
  public String asStringForDrillthrough() {
    return Arrays.toString(getValues());
  }

  @Override
  public String toString() {
    // Shows the value array and the type array joined by a hyphen.
    return Arrays.toString(getValues()) + "-" + Arrays.toString(getTypes());
  }

  @Override
  public boolean isSingleValue() {
    return false;
  }
}
