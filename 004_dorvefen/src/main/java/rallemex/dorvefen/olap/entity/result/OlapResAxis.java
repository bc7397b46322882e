package rallemex.dorvefen.olap.entity.result;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.properties.member.OlapMemberPropertyValues;
import rallemex.dorvefen.olap.entity.result.model.IResAxis;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntityTidyType;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * An axis of a result: its tuples, the requested member properties and their values.
 */
public class OlapResAxis implements IResAxis {
  private final OlapResAxisName name;
  private final List<OlapTuple> tuples;
  private final boolean nonEmptyKeyword;
  private final List<OlapResScopedDimensionProperty> requestedProperties;
  private final Map<OlapMember, OlapMemberPropertyValues> propertyValues;
  private final boolean tidyPaging;

  public OlapResAxis(OlapResAxisName name, List<OlapTuple> tuples, boolean nonEmptyKeyword, List<OlapResScopedDimensionProperty> requestedProperties, Map<OlapMember, OlapMemberPropertyValues> propertyValues, boolean tidyPaging) {
    this.name = name;
    this.tuples = tuples;
    this.nonEmptyKeyword = nonEmptyKeyword;
    this.requestedProperties = requestedProperties;
    this.propertyValues = propertyValues;
    this.tidyPaging = tidyPaging;
  }

  @Override
  public OlapResAxisName getName() {
    return name;
  }

  @Override
  public List<OlapTuple> getTuples() {
    return tuples;
  }

  @Override
  public int getTupleCount() {
    return tuples.size();
  }

  @Override
  @Nullable
  public OlapTuple getAnyTuple() {
    // Null for an empty axis.
    return tuples.isEmpty() ? null : tuples.get(0);
  }

  /**
   * The number of hierarchies (members per tuple); 0 for an empty axis.
   */
  public int getHierarchyCount() {
    // Assumes every tuple has as many members as the first one.
    OlapTuple tuple = getAnyTuple();
    return tuple == null ? 0 : tuple.getMemberCount();
  }

  public boolean hasNonEmptyKeyword() {
    return nonEmptyKeyword;
  }

  /**
   * The axis is the paging axis of a tidy table (only part of its tuples are returned).
   */
  public boolean isTidyPaging() {
    return tidyPaging;
  }

  @Override
  public List<OlapResScopedDimensionProperty> getRequestedProperties() {
    return requestedProperties;
  }

  @Override
  public Map<OlapMember, OlapMemberPropertyValues> getPropertyValues() {
    return propertyValues;
  }

  /**
   * Adds the (tidy) values of the properties of the member to the columns of the properties; a
   * column holding several types is MIXED.
   */
  public void memberProperties(Map<String, List<Object>> dpValues, Map<String, OlapScalarEntityTidyType> dpTypes, OlapMember member, List<OlapResScopedDimensionProperty> properties) {
    // A member absent from the map gives the empty value for every property.
    OlapMemberPropertyValues values = propertyValues.get(member);
    for (OlapResScopedDimensionProperty property : properties) {
      OlapScalarEntity value = null;
      if (values != null) {
        // Looked up by index because the member's lists hold only the properties scoping it, not
        // all requested ones.
        int idx = values.getProperties().indexOf(property);
        if (idx != -1) {
          value = values.getValues().get(idx);
        }
      }
      // One value is appended per property and call, so all columns keep the same length across
      // members.
      if (value == null) {
        value = OlapEmptyEntity.INSTANCE;
      }
      String propertyName = property.getName();
      // Columns are keyed by property name: two properties with the same name share one column.
      dpValues.computeIfAbsent(propertyName, k -> new ArrayList<>()).add(value.toTidyTableValue());
      OlapScalarEntityTidyType type = value.toTidyTableValueType();
      OlapScalarEntityTidyType existing = dpTypes.get(propertyName);
      // The first non-NULL type is kept, and NULL never changes a set type. E.g. A, NULL, A stays
      // A, while A, NULL, B becomes MIXED and then stays MIXED.
      if (existing == null || existing == OlapScalarEntityTidyType.NULL) {
        dpTypes.put(propertyName, type);
      } else if (type != OlapScalarEntityTidyType.NULL && type != existing) {
        dpTypes.put(propertyName, OlapScalarEntityTidyType.MIXED);
      }
    }
  }

  @Override
  public String toString() {
    return name + "(" + tuples.size() + ")";
  }
}
