/*
 * Collects the display and calculation settings of a cell-level entity, such as caption, display
 * folder, visibility, solve order, caching and aggregation, along with a list of cell property
 * values. The values are kept twice: as a list in insertion order and as a map keyed by property
 * for lookup. The constructor and both add methods update the two together, and the format string
 * is stored as one of those values rather than in a field of its own. Captions are parsed once, at
 * construction, into a default plus per-locale texts.
 */
package rallemex.dorvefen.olap.entity.properties.cell;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.entity.cmember.OlapScopeIsolation;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public class OlapCellProperties {
  @Nullable
  private final OlapLocalizedCaption       caption;
  @Nullable
  private final String                     displayFolder;
  @Nullable
  private final String                     associatedMeasureGroup;
  @Nullable
  private final List<OlapEntityIdentifier> nonEmptyBehavior;
  /**
   * Kept as an int rather than a boolean; the no-argument constructor sets it to 1.
   */
  private final int visible;
  private final int solveOrder;
    
  @Nullable
  private final Boolean isCached;

  @Nullable
  private final OlapScopeIsolation scopeIsolation;
  @Nullable
  private final OlapAggregationType aggregationType;
  
  /**
   * The caller's list is kept as given, not copied, and the add methods append to it, so it must
   * be mutable.
   */
  private final List<OlapCellPropertyValue>          cellPropertyValues;
  private final Map<OlapCellProperty, OlapCellPropertyValue> cellProperties;

  /**
   * Three states: null means not specified, which isEmptyIsZeroDefined tells apart from an
   * explicit false.
   */
  @Nullable
  private Boolean emptyIsZero;

  public OlapCellProperties() {
    // Defaults: no caption, visible 1, solve order 0, and a fresh mutable list so that the add
    // methods can append.
    this(null, null, null, null, 1, 0, null, null, null, null, new ArrayList<>());
  }

  public OlapCellProperties(
      @Nullable String caption,
      @Nullable String displayFolder,
      @Nullable String associatedMeasureGroup,
      @Nullable List<OlapEntityIdentifier> nonEmptyBehavior,
      int visible,
      int solveOrder,
      @Nullable Boolean isCached,
      @Nullable OlapScopeIsolation scopeIsolation,
      @Nullable OlapAggregationType aggregationType,
      @Nullable Boolean emptyIsZero,
      List<OlapCellPropertyValue> cellPropertyValues) {
    // A wrapper is always built, even for a null caption, so getCaption can call it without a null
    // check and then returns null.
    this.caption = new OlapLocalizedCaption(caption);
    this.displayFolder = displayFolder;
    this.associatedMeasureGroup = associatedMeasureGroup;
    this.nonEmptyBehavior = nonEmptyBehavior;
    this.visible = visible;
    this.solveOrder = solveOrder;
    this.isCached = isCached;
    this.scopeIsolation = scopeIsolation;
    this.aggregationType = aggregationType;
    this.emptyIsZero = emptyIsZero;
    this.cellPropertyValues = cellPropertyValues;
    this.cellProperties = new HashMap<>();

    // When two values share a property, the later one wins in the map while both stay in the list.
    for (int idx = 0; idx < cellPropertyValues.size(); idx++) {
      OlapCellPropertyValue cellPropertyValue = cellPropertyValues.get(idx);
      cellProperties.put(cellPropertyValue.getProperty(), cellPropertyValue);
    }
  }

  public List<OlapCellPropertyValue> getCellPropertyValues() {
    return cellPropertyValues;
  }

  @Nullable
  public OlapCellPropertyValue getCellPropertyValue(OlapCellProperty property) {
    return cellProperties.get(property);
  }

  /**
   * Updates the map and the list together; adding a second value for the same property replaces
   * the lookup entry but leaves both in the list.
   */
  public void addCellPropertyValue(OlapStringMdxCellPropertyValue cellPropertyValue) {
    cellProperties.put(cellPropertyValue.getProperty(), cellPropertyValue);
    cellPropertyValues.add(cellPropertyValue);
  }

  @Nullable
  public String getCaption(Locale locale) {
    return caption.get(locale);
  }

  @Nullable
  public String getDisplayFolder() {
    return displayFolder;
  }

  @Nullable
  public String getAssociatedMeasureGroup() {
    return associatedMeasureGroup;
  }

  @Nullable
  public List<OlapEntityIdentifier> getNonEmptyBehavior() {
    return nonEmptyBehavior;
  }

  public int getVisible() {
    return visible;
  }

  public int getSolveOrder() {
    return solveOrder;
  }

  @Nullable
  public OlapScopeIsolation getScopeIsolation() {
    return scopeIsolation;
  }

  @Nullable
  public OlapAggregationType getAggregationType() {
    return aggregationType;
  }

  public boolean isEmptyIsZeroDefined() {
    return emptyIsZero != null;
  }

  public boolean isEmptyIsZero() {
    return emptyIsZero != null && emptyIsZero;
  }

  public void setEmptyIsZero(@Nullable Boolean emptyIsZero) {
    this.emptyIsZero = emptyIsZero;
  }

  public boolean isFormatStringDefined() {
    // True only when a format string value has been stored by the constructor or setFormatString.
    return cellProperties.get(OlapIntrinsicCellProperties.FORMAT_STRING) != null;
  }

  @Nullable
  public OlapCellPropertyValue getFormatString() {
    return cellProperties.get(OlapIntrinsicCellProperties.FORMAT_STRING);
  }

  public void setFormatString(OlapCellPropertyValue value) {
    // Like addCellPropertyValue, a second call replaces the map entry but appends again to the
    // list.
    cellProperties.put(OlapIntrinsicCellProperties.FORMAT_STRING, value);
    cellPropertyValues.add(value);
  }

  @Nullable
  public Boolean isCached() {
    return isCached;
  }

  /**
   * Parses a caption definition into a default caption and captions keyed by locale text. A
   * definition that starts with a backslash is a list of entries separated by backslashes, each
   * written as locale:text or as plain text. Any other definition is used verbatim as the default.
   */
  public static class OlapLocalizedCaption {
    /**
     * Group 1 is an optional prefix up to the first colon, and group 2 is the rest. Because '.'
     * does not match line terminators, an entry that contains a newline fails to match and is
     * skipped.
     */
    private static final Pattern pattern = Pattern.compile("(?:([^:]+):)?(.*)");
    
    /**
     * The raw definition, kept unchanged.
     */
    final String debug;
    @Nullable
    private String defaultCaption;
    private Map<String, String> captions;

    public OlapLocalizedCaption(@Nullable String definition) {
      captions = new HashMap<>();
      debug = definition;

      if (definition == null) {
        return;
      }

      // In the backslash form, the default stays empty unless an entry has no locale.
      defaultCaption = "";
      // A doubled backslash is swapped for a placeholder token so that the split below treats only
      // a single backslash as a separator.
      String replacedDef = definition.replace("\\\\", "FPY%v!aiE");
      if (replacedDef.startsWith("\\")) {
        // Example: "\en:Sales\fr:Ventes" splits into "", "en:Sales" and "fr:Ventes". The leading
        // empty piece is skipped, which gives en→Sales and fr→Ventes with a default of "".
        String[] split = replacedDef.split("\\\\");
        for (String cap : split) {
          if (CdStringUtils.isEmpty(cap))
            continue;

          Matcher match = pattern.matcher(cap);
          if (!match.matches() || match.groupCount() < 2)
            continue;

          String locale = match.group(1);
          // The placeholder is turned back into a single backslash, so "a\\b" in an entry yields
          // the caption a\b.
          String localizedCaption = match.group(2).replace("FPY%v!aiE", "\\");
          if (CdStringUtils.isEmpty(locale))
            defaultCaption = localizedCaption;
          else
            captions.put(locale, localizedCaption);
        }
      } else {
        // The original string is used, so any doubled backslashes remain as written.
        defaultCaption = definition;
      }
    }

    /**
     * Lookup order is the full locale text (for example "en_US"), then the language ("en"), then
     * the default. With no locale entries the default is returned directly, and it is null when
     * the definition was null.
     */
    public String get(Locale locale) {
      if (captions.isEmpty())
        return defaultCaption;

      String caption = captions.get(locale.toString());
      if (caption != null)
        return caption;

      caption = captions.get(locale.getLanguage());
      if (caption != null)
        return caption;

      return defaultCaption;
    }
  }
}
