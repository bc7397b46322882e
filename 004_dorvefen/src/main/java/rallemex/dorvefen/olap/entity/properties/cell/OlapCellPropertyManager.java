/*
 * Keeps a static registry of the intrinsic cell properties, keyed by name. The registry is filled
 * once when the class initializes and is only read after that. The class is abstract and its
 * constructor private, so it is never instantiated and is used only through its static lookups.
 */
package rallemex.dorvefen.olap.entity.properties.cell;

import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import gnu.trove.THashMap;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

public abstract class OlapCellPropertyManager {
  private final static THashMap<String, OlapCellProperty> properties;

  static {
    // The map uses the hashing strategy from OlapCaseInsensitiveName, which decides how names are
    // compared for lookup.
    properties = new THashMap<>(OlapCaseInsensitiveName.HASHING_STRATEGY);

    registerProperty(OlapIntrinsicCellProperties.ACTION_TYPE);
    registerProperty(OlapIntrinsicCellProperties.BACK_COLOR);
    registerProperty(OlapIntrinsicCellProperties.CELL_ORDINAL);
    registerProperty(OlapIntrinsicCellProperties.FONT_FLAGS);
    registerProperty(OlapIntrinsicCellProperties.FONT_NAME);
    registerProperty(OlapIntrinsicCellProperties.FONT_SIZE);
    registerProperty(OlapIntrinsicCellProperties.FORE_COLOR);
    registerProperty(OlapIntrinsicCellProperties.FORMAT_STRING);
    registerProperty(OlapIntrinsicCellProperties.FORMATTED_VALUE);
    registerProperty(OlapIntrinsicCellProperties.FORMATTED_VALUE_EX);
    registerProperty(OlapIntrinsicCellProperties.LANGUAGE);
    registerProperty(OlapIntrinsicCellProperties.UPDATEABLE);
    registerProperty(OlapIntrinsicCellProperties.VALUE);
    registerProperty(OlapIntrinsicCellProperties.ICC_STYLE);
    registerProperty(OlapIntrinsicCellProperties.ICC_CLASS_NAME);
  }

  private OlapCellPropertyManager() {
  }

  private static void registerProperty(OlapCellProperty property) {
    // Keyed by getName, not by the XMLA name; a second property with a matching name would replace
    // the first.
    properties.put(property.getName(), property);
  }

  public static Collection<OlapCellProperty> getAllProperties() {
    return properties.values();
  }

  @Nullable
  public static OlapCellProperty getProperty(String name) {
    // Returns null for a name that is not registered.
    return properties.get(name);
  }
}
