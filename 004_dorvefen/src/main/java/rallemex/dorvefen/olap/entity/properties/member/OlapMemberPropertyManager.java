/*
 * Keeps the user-defined member properties of each level in a map keyed by level, with an inner
 * map keyed by property name and built with a case-insensitive hashing strategy. It also keeps a
 * cache, per locale and per level, of the properties that give a member's caption. Every lookup
 * that reads userDefinedProperties, and every change to it, synchronizes on that map, so
 * registration, merging and lookups from several threads do not interleave. Intrinsic properties
 * are resolved by a separate static registry and are checked before the user-defined map.
 * Registration rejects intrinsic names, duplicates within a level and XMLA type conflicts between
 * levels of one hierarchy.
 */
package rallemex.dorvefen.olap.entity.properties.member;

import rallemex.common.utils.CdLocaleUtils;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.olap.component.naming.ONames;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.permissions.IOlapHierarchyPermission;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import gnu.trove.THashMap;
import gnu.trove.TObjectObjectProcedure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class OlapMemberPropertyManager {

  public static final String MEMBER_COLOR = "@Ic3Color";

  public static final String MEMBER_LATITUDE = "@Ic3Lat";

  public static final String MEMBER_LONGITUDE = "@Ic3Long";

  public static final String MEMBER_ISO2 = "@Ic3iso2";

  /**
   * The same four names are copied into a HashSet below for membership tests.
   */
  public static final String[] IC3_PROPERTY_NAMES = {MEMBER_COLOR, MEMBER_LATITUDE, MEMBER_LONGITUDE, MEMBER_ISO2 };

  public static final Set<String> IC3_PROPERTY_NAMES_EX = Arrays.stream(IC3_PROPERTY_NAMES).collect(Collectors.toCollection(HashSet::new));

  /**
   * For ranking
   */
  public static final String MEMBER_RANKING = "IcMemberRanking";

  /**
   * getUnaryOperatorProperty looks up a user-defined property with exactly this name on a level.
   */
  public static final String PROPERTY_UNARY_OPERATOR = "@UO";

  /**
   * A prefix, not a full name: a caption property is looked up as this prefix followed by a locale
   * name.
   */
  public static final String PROPERTY_MEMBER_CAPTION = "@MC_";

  /**
   * Used only when the requested locale yields no caption properties; null turns that second
   * lookup off.
   */
  @Nullable
  private final Locale fallbackLocale;

  /**
   * Level to (name to property). An inner map is created lazily by registerUserDefinedProperty and
   * keeps one property per case-insensitive name.
   */
  private final THashMap<OlapLevel, THashMap<String, OlapUserDefinedMemberProperty>> userDefinedProperties = new THashMap<>();

  /**
   * Locale to level to caption properties, filled lazily by getMemberCaptionProperty. An empty
   * list is stored as well, so a level without captions is not searched again for that locale.
   */
  private final Map<Locale, Map<OlapLevel, List<OlapUserDefinedMemberProperty>>> memberCaptionCache = new ConcurrentHashMap<>();

  public OlapMemberPropertyManager(@Nullable final Locale fallbackLocale) {
    this.fallbackLocale = fallbackLocale;
  }

  public void validateForMergeWithSchemaForConsistency(final OlapSchema otherSchema) {
    // nothing to do here
  }

  /**
   * Throws PROPERTY_NAME_DUPLICATED as soon as a level of the other manager already has an entry
   * here, whatever the property names are. Otherwise the other manager's inner map object itself
   * is put under that level, not a copy. Only this manager's map is locked while the other's is
   * iterated.
   */
  public void mergeWithSchema(final OlapMemberPropertyManager other) {
    synchronized (userDefinedProperties) {
      // merge local properties
      other.userDefinedProperties.forEachEntry(new TObjectObjectProcedure<OlapLevel, THashMap<String, OlapUserDefinedMemberProperty>>() {

        @Override
        public boolean execute(OlapLevel otherLevel, THashMap<String, OlapUserDefinedMemberProperty> otherProperties) {
          if (userDefinedProperties.get(otherLevel) != null) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.PROPERTY_NAME_DUPLICATED, "level " + ONames.uname4Log(otherLevel));
          }
          userDefinedProperties.put(otherLevel, otherProperties);
          return true;
        }
      });
    }
  }

  /**
   * Throws MERGE_CONSISTENCY_ERROR on the first property of the other schema that has no entry
   * here under the same level and name. The call to getUserDefinedProperty takes the same monitor
   * again, which Java allows because the lock is reentrant.
   */
  public void validateForMergedSchema(final OlapSchema mergedSchema, final OlapSchema otherSchema) {
    synchronized (userDefinedProperties) {
      final OlapMemberPropertyManager other = otherSchema.getMemberPropertyManager();
      // check that every property of the other schema is available here
      other.userDefinedProperties.forEachEntry(new TObjectObjectProcedure<OlapLevel, THashMap<String, OlapUserDefinedMemberProperty>>() {

        @Override
        public boolean execute(OlapLevel otherLevel, THashMap<String, OlapUserDefinedMemberProperty> otherProperties) {
          for (final OlapUserDefinedMemberProperty otherProperty : otherProperties.values()) {
            if (getUserDefinedProperty(otherLevel, otherProperty.getName()) == null) {
              throw new OlapBuilderErrorException(OlapBuilderErrorCode.MERGE_CONSISTENCY_ERROR, mergedSchema.getName(), "missing member custom property '" + ONames.uname4Log(otherLevel) + "." + otherProperty.getName() + "'");
            }
          }
          return true;
        }
      });
    }
  }

  /**
   * Counts user-defined properties only, summed over all levels. Intrinsic properties are not
   * included.
   */
  public int size() {
    synchronized (userDefinedProperties) {
      int count = 0;
      for (final THashMap<String, OlapUserDefinedMemberProperty> values : userDefinedProperties.values()) {
        count += values.size();
      }
      return count;
    }
  }

  /**
   * Intrinsic properties are checked first. A name such as an intrinsic one is therefore resolved
   * without looking at the level, and the level may have no entry at all.
   */
  @Nullable
  public OlapMemberProperty getProperty(final OlapLevel level, final String name) {
    final OlapIntrinsicMemberProperty property = getIntrinsicProperty(name);
    if (property != null) {
      return property;
    }
    synchronized (userDefinedProperties) {
      final THashMap<String, OlapUserDefinedMemberProperty> levelProperties = userDefinedProperties.get(level);
      if (levelProperties == null) {
        return null;
      }
      return levelProperties.get(name);
    }
  }

  @Nullable
  public OlapUserDefinedMemberProperty getUserDefinedProperty(final OlapLevel level, final String name) {
    synchronized (userDefinedProperties) {
      final THashMap<String, OlapUserDefinedMemberProperty> levelProperties = userDefinedProperties.get(level);
      if (levelProperties == null) {
        return null;
      }
      return levelProperties.get(name);
    }
  }

  /**
   * Walks the hierarchy's levels as returned under the given permissions and collects, in that
   * order, each level's property with this name. Returns null, not an empty list, when no level
   * has it.
   */
  @Nullable
  public List<OlapUserDefinedMemberProperty> getUserDefinedProperties(final IOlapHierarchyPermission permissions, final OlapHierarchy hierarchy, final String name) {
    synchronized (userDefinedProperties) {
      List<OlapUserDefinedMemberProperty> properties = null;
      for (final OlapLevel level : hierarchy.getLevels(permissions)) {
        final THashMap<String, OlapUserDefinedMemberProperty> levelProperties = userDefinedProperties.get(level);
        if (levelProperties != null) {
          final OlapUserDefinedMemberProperty property = levelProperties.get(name);
          if (property != null) {
            if (properties == null) {
              properties = new ArrayList<>();
            }
            properties.add(property);
          }
        }
      }
      return properties;
    }
  }

  public void registerUserDefinedProperty(final OlapNameContext nameContext, final OlapUserDefinedMemberProperty property) {
    // Checked before taking the lock because it does not read the map.
    if (isIntrinsicProperty(property.getName())) {
      final String qualifiedName = property.getLevel().getUniqueName(nameContext) + "." + property.getName();
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.PROPERTY_NAME_INTRINSIC_ONE, qualifiedName);
    }
    synchronized (userDefinedProperties) {
      // Validate unique name
      final OlapLevel level = property.getLevel();
      THashMap<String, OlapUserDefinedMemberProperty> levelProperties = userDefinedProperties.get(level);
      if (levelProperties == null) {
        levelProperties = new THashMap<>(OlapCaseInsensitiveName.HASHING_STRATEGY);
        userDefinedProperties.put(level, levelProperties);
      }
      // put both stores the property and reports an earlier entry, so when the duplicate exception
      // is thrown the new property is already in the map in place of the old one.
      if (levelProperties.put(property.getName(), property) != null) {
        final String qualifiedName = property.getLevel().getUniqueName(nameContext) + "." + property.getName();
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.PROPERTY_NAME_DUPLICATED, qualifiedName);
      }

      // Validate XMLA type consistency
      final List<OlapLevel> hierarchyLevels = level.getHierarchy().getLevels();
      for (final OlapLevel hierarchyLevel : hierarchyLevels) {
        final OlapUserDefinedMemberProperty existing = getUserDefinedProperty(hierarchyLevel, property.getName());
        if (existing != null && existing.getXmlaType() != property.getXmlaType()) {
          final String propertyUniqueName = property.getLevel().getUniqueName(nameContext) + "." + property.getName();
          final String existingUniqueName = existing.getLevel().getUniqueName(nameContext) + "." + existing.getName();
          throw new OlapBuilderErrorException(OlapBuilderErrorCode.PROPERTY_TYPE_MISMATCH, propertyUniqueName, property.getXmlaType(), existingUniqueName, existing.getXmlaType());
        }
      }
    }
  }

  public boolean isIntrinsicProperty(final String name) {
    return getIntrinsicProperty(name) != null;
  }

  /**
   * Delegates to a static registry, so the result does not depend on this instance.
   */
  @Nullable
  public OlapIntrinsicMemberProperty getIntrinsicProperty(final String name) {
    return OlapIntrinsicMemberProperties.getIntrinsicProperty(name);
  }

  @Nullable
  public OlapUserDefinedMemberProperty getUnaryOperatorProperty(final OlapLevel level) {
    return getUserDefinedProperty(level, OlapMemberPropertyManager.PROPERTY_UNARY_OPERATOR);
  }

  /**
   * Returns the cached list for this locale and level when there is one. Otherwise it builds the
   * list and stores it.
   */
  public List<OlapUserDefinedMemberProperty> getMemberCaptionProperty(final OlapLevel level, final Locale locale) {
    final Map<OlapLevel, List<OlapUserDefinedMemberProperty>> localeCachedProperties = memberCaptionCache.get(locale);
    if (localeCachedProperties != null) {
      final List<OlapUserDefinedMemberProperty> levelCachedProperties = localeCachedProperties.get(level);
      if (levelCachedProperties != null) {
        return levelCachedProperties;
      }
    }
    return createAndCacheMemberCaptionProperties(level, locale);
  }

  private List<OlapUserDefinedMemberProperty> createAndCacheMemberCaptionProperties(final OlapLevel level, final Locale locale) {
    Map<OlapLevel, List<OlapUserDefinedMemberProperty>> localeProperties = memberCaptionCache.get(locale);
    if (localeProperties == null) {
      localeProperties = new ConcurrentHashMap<>();
      memberCaptionCache.put(locale, localeProperties);
    }
    final List<OlapUserDefinedMemberProperty> levelProperties = new ArrayList<>();
    doCreateAndCacheMemberCaptionProperties(levelProperties, level, locale);
    // The fallback locale is tried only when the requested locale found nothing, a fallback exists
    // and CdLocaleUtils.isNotFallback is true for the pair. Its result is cached under the
    // requested locale, so later calls for that locale skip both lookups.
    if (levelProperties.isEmpty() && fallbackLocale != null && CdLocaleUtils.isNotFallback(fallbackLocale, locale)) {
      doCreateAndCacheMemberCaptionProperties(levelProperties, level, fallbackLocale);
    }
    localeProperties.put(level, levelProperties);
    return levelProperties;
  }

  private void doCreateAndCacheMemberCaptionProperties(final List<OlapUserDefinedMemberProperty> levelProperties, final OlapLevel level, final Locale locale) {
    final List<String> localeNames = CdLocaleUtils.resolveNameForLocalizationLookup(locale);
    if (!localeNames.isEmpty()) {
      for (int ii = 0; ii < localeNames.size(); ii++) {
        final String localeName = localeNames.get(ii);
        final OlapUserDefinedMemberProperty property = getUserDefinedProperty(level, PROPERTY_MEMBER_CAPTION + localeName);
        if (property != null) {
          levelProperties.add(property);
        }
      }
    }
  }

}
