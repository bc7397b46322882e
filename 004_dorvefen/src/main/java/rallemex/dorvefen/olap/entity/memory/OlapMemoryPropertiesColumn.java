package rallemex.dorvefen.olap.entity.memory;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.OlapScalarEntityFactory;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.properties.OlapMemberPropertiesValues;
import rallemex.dorvefen.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The property values of the members of a level, by data handler index.
 */
class OlapMemoryPropertiesColumn {
  private final OlapLevel level;
  private final ArrayList<OlapMemberPropertiesValues> values = new ArrayList<>();

  OlapMemoryPropertiesColumn(IOlapFactListFactory listFactory, OlapLevel level) {
    this.level = level;
  }

  /**
   * Appended in data handler index order, so the list index is the data handler index.
   */
  void add(OlapMemberPropertiesValues propertiesValues) {
    values.add(propertiesValues);
  }

  boolean isSamePropertyValue(int dataHandlerIdx, OlapUserDefinedMemberProperty property, Object value) {
    // Unlike getValue, an index past the end throws. An absent property and a stored null both
    // match a null value.
    return Objects.equals(values.get(dataHandlerIdx).get(property), value);
  }

  OlapScalarEntity getValue(int dataHandlerIdx, OlapUserDefinedMemberProperty property) {
    // An index past the end or a missing value gives the empty entity, never null.
    Object value = dataHandlerIdx < values.size() ? values.get(dataHandlerIdx).get(property) : null;
    return value == null ? OlapEmptyEntity.INSTANCE : OlapScalarEntityFactory.create(value);
  }

  /**
   * The value of the property of that name (ignoring case); null when the member has no such
   * property.
   */
  OlapScalarEntity getFallbackValue(int dataHandlerIdx, String propertyName) {
    // Here an index past the end gives null, not the empty entity.
    if (dataHandlerIdx >= values.size()) {
      return null;
    }
    OlapUserDefinedMemberProperty property = values.get(dataHandlerIdx).getProperty(propertyName);
    return property == null ? null : getValue(dataHandlerIdx, property);
  }

  void trimToSize() {
    values.trimToSize();
  }

  long sizeOf() {
    long size = 16L + 8L * values.size();
    for (OlapMemberPropertiesValues memberValues : values) {
      // E.g. 10 members with 3 properties each: 16 + 80 + 10 * (32 + 144) = 1,856 bytes.
      size += 32L + 48L * memberValues.size();
    }
    return size;
  }

  @Override
  public String toString() {
    return "properties(" + level.getNameX() + ")";
  }
}
