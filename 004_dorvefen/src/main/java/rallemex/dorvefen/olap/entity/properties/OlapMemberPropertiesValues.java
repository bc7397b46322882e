package rallemex.dorvefen.olap.entity.properties;

import rallemex.dorvefen.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The values (as loaded, Java objects) of the user defined properties of a member.
 */
public class OlapMemberPropertiesValues {
  /**
   * LinkedHashMap keeps insertion order, so getProperty returns the first match when two names
   * differ only by case.
   */
  private final Map<OlapUserDefinedMemberProperty, Object> values = new LinkedHashMap<>();

  public void put(OlapUserDefinedMemberProperty property, @Nullable Object value) {
    values.put(property, value);
  }

  @Nullable
  public Object get(@Nullable OlapUserDefinedMemberProperty property) {
    // A null property gives null without a lookup. A property put with a null value also gives
    // null, so the two cases are not told apart.
    return property == null ? null : values.get(property);
  }

  /**
   * The property of that name (ignoring case); null when the member has no such property.
   */
  @Nullable
  public OlapUserDefinedMemberProperty getProperty(String name) {
    // Linear scan on each call; the cost grows with the number of properties.
    for (OlapUserDefinedMemberProperty property : values.keySet()) {
      if (OlapCaseInsensitiveName.equals(name, property.getName())) {
        return property;
      }
    }
    return null;
  }

  public int size() {
    return values.size();
  }
}
