/*
 * Stores schema translations as per-locale maps from MDX-style keys to captions, and answers
 * caption lookups for cubes, dimensions, hierarchies, levels, members, measures, measure groups
 * and named sets. addLocalization collects the raw strings. resolveLocalisationKeys then parses
 * each key as an MDX identifier, finds the matching schema entities and builds per-locale maps
 * from entity to caption. The entity-based getters read those resolved maps, while cube,
 * measure-group, display-folder and set captions are found by rebuilding key strings and looking
 * them up in the raw maps. Each lookup tries the locale names derived from the requested locale in
 * order, then the fallback locale.
 */
package rallemex.dorvefen.olap.schema.localization;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.common.utils.CdLocaleUtils;
import rallemex.dorvefen.mdx.parser.MdxParserIdentifierHelper;
import rallemex.dorvefen.olap.component.naming.OlapDefaultNamesContext;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.cmember.OlapCubeCalculatedMemberManager;
import rallemex.dorvefen.olap.entity.cmember.OlapSchemaCalculatedMemberManager;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifierPart;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapDefaultStatsMember;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.member.OlapSchemaCalculatedMember;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.eval.set.OlapSetDeclaration;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class OlapDefaultSchemaLocalization extends OlapSchemaLocalization {
    /**
     * Naming context used to build cube unique names and to look up calculated members while
     * resolving keys.
     */
    private static final OlapNameContext NC = OlapNameContext.DEFAULT_VALUES;
    /**
     * Locale tried after a miss on the requested one; null disables the second lookup.
     */
    @Nullable
    private final Locale fallbackLocale;

    /**
     * Union of keys over all locales, so each key is parsed and resolved once however many locales
     * use it.
     */
    private final Set<String> allLocalizationKeys = new HashSet<>();

    /**
     * Raw translations: locale name, then key, then caption.
     */
    private final Map<String, Map<String, String>> allLocalizationValues = new HashMap<>();
    /**
     * Filled by resolveLocalisationKeys: locale name, then resolved entity, then caption.
     * Entity-based captions stay null until that has run.
     */
    private final Map<String, Map<OlapEntity, String>> allLocalizationEntityValues = new HashMap<>();

    public OlapDefaultSchemaLocalization(@Nullable Locale fallbackLocale) {
        this.fallbackLocale = fallbackLocale;
    }

    @Override
    public void onProcessingStarted() {
        // Only the raw values are cleared; the key set and the resolved entity maps are left as
        // they are.
        allLocalizationValues.clear();
    }

    @Override
    public void addLocalization(String locale,
                                String keyAsString,
                                String valueAsString) {
        // Entries whose locale is NAME, in any letter case, are dropped and never become locales
        // or keys.
        if ("NAME".equalsIgnoreCase(locale)) {
            return;
        }
        Map<String, String> localeValues = allLocalizationValues.get(locale);
        if (localeValues == null) {
            localeValues = new HashMap<>();
            allLocalizationValues.put(locale, localeValues);
        }
        // A repeated key for the same locale overwrites the earlier caption.
        localeValues.put(keyAsString, valueAsString);
        allLocalizationKeys.add(keyAsString);
    }

    @Override
    public void onProcessingDone() {
    }

    @Override
    public void resolveLocalisationKeys(Logger logger,
                                        OlapSchema schema) {
        // A runtime failure during resolution is logged as a warning and not rethrown, so the
        // caller carries on; entity captions may then be missing or only partly built.
        try {
            unsafeResolveLocalisationKeys(schema);
        } catch (RuntimeException ex) {
            logger.warn("[schema] schema [" + schema.getName() + "] localization post-processing error: ", ex);
        }
    }

    private void unsafeResolveLocalisationKeys(OlapSchema schema) {
        Map<String, List<OlapEntity>> allEntities = new HashMap<>();
        // First pass resolves each distinct key to entities, leaving out keys that match nothing.
        for (String localizationKey : allLocalizationKeys) {
            List<OlapEntity> entities = resolveLocalisationKey(schema, localizationKey);
            if (!entities.isEmpty()) {
                allEntities.put(localizationKey, entities);
            }
        }
        // Second pass maps each locale's captions onto the resolved entities. One key can reach
        // several entities, and each gets the same caption; if two keys reach the same entity, the
        // one iterated last in the HashMap wins.
        for (Map.Entry<String, Map<String, String>> entry : allLocalizationValues.entrySet()) {
            String locale = entry.getKey();
            Map<String, String> localeValues = entry.getValue();
            Map<OlapEntity, String> entityValues = new HashMap<>();
            for (Map.Entry<String, String> localizationEntry : localeValues.entrySet()) {
                String localizationKey = localizationEntry.getKey();
                String caption = localizationEntry.getValue();
                List<OlapEntity> entities = allEntities.get(localizationKey);
                if (entities != null) {
                    for (OlapEntity entity : entities) {
                        entityValues.put(entity, caption);
                    }
                }
            }
            allLocalizationEntityValues.put(locale, entityValues);
        }
    }

    private static List<OlapEntity> resolveLocalisationKey(OlapSchema schema,
                                                           String localizationKey) {
        // A key that cannot be parsed yields no entities instead of failing.
        OlapEntityIdentifier identifier = MdxParserIdentifierHelper.parseIdentifier(localizationKey,
                "localization key [" + localizationKey + "]");
        if (identifier == null) {
            return Collections.emptyList();
        }

        OlapEntityIdentifierPart part0 = identifier.getPart(0);
        // A key whose first part is an All or key-form part is ignored.
        if (part0.isAll() || part0.isKey()) {
            return Collections.emptyList();
        }
        String part0asName = part0.asName();
        if (part0asName == null) {
            return Collections.emptyList();
        }
        // Three shapes are handled. [Measures].x is looked up in every cube. [Cube].[Measures].x
        // is looked up only in that cube, with the cube part removed by subIdentifier(1). Anything
        // else is looked up among schema dimensions and schema calculated members. Example:
        // [Sales].[Measures].[Amount] gives cube name Sales and identifier [Measures].[Amount].
        boolean isMeasures = OlapCaseInsensitiveName.equals("Measures", part0asName);
        if (isMeasures) {
            return resolveMeasureLocalisationKey(schema, localizationKey, null, identifier);
        } else if (identifier.getPartCount() > 1) {
            OlapEntityIdentifierPart part1 = identifier.getPart(1);
            if (part1.isAll() || part1.isKey()) {
                // not a cube-qualified measures key
            } else {
                String part1asName = part1.asName();
                if (part1asName != null) {
                    boolean isMeasures_ = OlapCaseInsensitiveName.equals("Measures", part1asName);
                    if (isMeasures_) {
                        return resolveMeasureLocalisationKey(schema, localizationKey, part0asName, identifier.subIdentifier(1));
                    }
                }
            }
        }
        return resolveOtherLocalisationKey(schema, localizationKey, identifier);
    }

    private static List<OlapEntity> resolveMeasureLocalisationKey(OlapSchema schema,
                                                                  String localizationKey,
                                                                  @Nullable String cubeName,
                                                                  OlapEntityIdentifier identifier) {
        IOlapDimensionsPermission permissions = schema.getFullControlPermissions();
        List<OlapEntity> entities = new ArrayList<>();
        List<OlapRegularCube> cubes = schema.getCubes();
        // Collects matches cube by cube, so a measure found in several cubes is captioned in each
        // of them. The loop stops at the first cube where the lookup returns a dimension,
        // hierarchy or level.
        for (OlapRegularCube cube : cubes) {
            // Cube names compare case-insensitively; a null cube name accepts every cube.
            if (cubeName != null && !OlapCaseInsensitiveName.equals(cubeName, cube.getNameX())) {
                continue; // skip non-matching cubes if user wants to specify some
            }
            OlapCubeCalculatedMemberManager calcMeasures = cube.getCalcMemberManager();
            // A cube calculated member with this identifier is added alongside any regular match
            // from the measures dimension.
            OlapMember calcMeasure = calcMeasures.lookupCalculatedMember(NC,
                    identifier);
            if (calcMeasure != null) {
                entities.add(calcMeasure);
            }
            if (isMeasures(resolve(entities, permissions, cube, identifier))) {
                break; // user has found the cube - stop
            }
        }
        return entities;
    }

    /**
     * Looks the identifier up in a list that holds only the cube's measures dimension. The match
     * is added to entities unless it is the MDX null entity, and it is returned either way so the
     * caller can test its type.
     */
    private static OlapNonScalarEntity resolve(List<OlapEntity> entities,
                                               IOlapDimensionsPermission permissions,
                                               OlapRegularCube cube,
                                               OlapEntityIdentifier identifier) {
        OlapMeasuresDimension measures = cube.getMeasuresDimension();
        List<OlapDimension> dimensions = new ArrayList<>();
        dimensions.add(measures);
        OlapNonScalarEntity entity = OlapCube.lookupEntityByMdxIdentifier(OlapNameContext.DEFAULT_VALUES,
                permissions,
                null,
                null,
                dimensions,
                dimensions,
                identifier);
        if (!entity.isMdxNull()) {
            entities.add(entity);
        }
        return entity;
    }

    /**
     * True for dimension, hierarchy and level results; any other result keeps the cube loop going.
     */
    private static boolean isMeasures(OlapNonScalarEntity entity) {
        return entity instanceof OlapDimension || entity instanceof OlapHierarchy || entity instanceof OlapLevel;
    }

    private static List<OlapEntity> resolveOtherLocalisationKey(OlapSchema schema,
                                                                String localizationKey,
                                                                OlapEntityIdentifier identifier) {
        // Both schema-level calculated members and schema dimensions are searched, so one key may
        // yield two entities.
        List<OlapEntity> entities = new ArrayList<>();
        OlapSchemaCalculatedMemberManager calcMembers = schema.getCalcMemberManager();
        OlapMember calcMember = calcMembers.lookupCalculatedMember(NC, identifier);
        if (calcMember != null) {
            entities.add(calcMember);
        }
        IOlapDimensionsPermission permissions = schema.getFullControlPermissions();
        List<OlapDimension> dimensions = schema.getDimensions();
        OlapNonScalarEntity entity = OlapCube.lookupEntityByMdxIdentifier(OlapNameContext.DEFAULT_VALUES,
                permissions,
                null,
                null,
                dimensions,
                dimensions,
                identifier);
        if (!entity.isMdxNull()) {
            entities.add(entity);
        }
        return entities;
    }

    @Override
    public Set<String> getLocaleNames() {
        // Returns the key-set view of the raw map, so it reflects later additions and clearing.
        return allLocalizationValues.keySet();
    }

    @Override
    public Set<String> getTags(String locale) {
        // Expects a locale listed by getLocaleNames; for any other locale the map is null and the
        // call throws NullPointerException, as does getValue below.
        Map<String, String> values = allLocalizationValues.get(locale);
        return values.keySet();
    }

    @Nullable
    @Override
    public String getValue(String locale, String name) {
        Map<String, String> values = allLocalizationValues.get(locale);
        return values.get(name);
    }

    @Nullable
    @Override
    public String getDimensionCaption(Locale locale, OlapDimension dimension) {
        // Dimension, hierarchy, level and member captions all go through the entity maps, so they
        // are found only for keys that resolveLocalisationKeys resolved.
        return getCaption(locale, dimension);
    }

    @Nullable
    @Override
    public String getHierarchyCaption(Locale locale, OlapHierarchy hierarchy) {
        return getCaption(locale, hierarchy);
    }

    @Nullable
    @Override
    public String getLevelCaption(Locale locale, OlapLevel level) {
        return getCaption(locale, level);
    }

    @Nullable
    @Override
    public String getAllMemberCaption(Locale locale, OlapMember member) {
        return getCaption(locale, member);
    }

    @Nullable
    @Override
    public String getMemberCaption(Locale locale, OlapMember member) {
        return getCaption(locale, member);
    }

    @Nullable
    @Override
    public String getAllLevelCaption(Locale locale, OlapLevel level) {
        return getCaption(locale, level);
    }

    @Nullable
    @Override
    public String getCubeCaption(Locale locale, OlapCube cube) {
        // Cubes are not resolved as entities; the cube's unique name is used directly as the raw
        // key.
        String un = cube.getUniqueName(NC);
        return getCaption(locale, un);
    }

    @Nullable
    @Override
    public String getMeasureCaption(Locale locale, OlapMeasureMember measure) {
        return getCaption(locale, measure);
    }

    @Nullable
    @Override
    public String getMeasureDisplayFolder(Locale locale, OlapMember measure) {
        // Non-measure members have no display folder.
        if (!measure.isMeasure()) {
            return null;
        }
        // Keys are tried in order, each with .[DISPLAY_FOLDER] appended: cube unique name plus
        // measure unique name, then the measure unique name alone, then the measure name escaped
        // and bracketed.
        try {
            OlapCube cube = measure.getCube();
            String cubeUN = cube.getUniqueName(NC);
            String un = cubeUN + "." + measure.getUniqueName(OlapDefaultNamesContext.DEFAULT_VALUES);
            String caption = getMeasureDisplayFolder(locale, un);
            if (caption != null) {
                return caption;
            }
            String un1 = measure.getUniqueName(OlapDefaultNamesContext.DEFAULT_VALUES);
            String caption1 = getMeasureDisplayFolder(locale, un1);
            if (caption1 != null) {
                return caption1;
            }
            return getMeasureDisplayFolder(locale, "[" + CdMdxUtils.escape(measure.getNameX()) + "]");
        } catch (RuntimeException ex) {
            OlapLoggers.GENERAL.warn("DISPLAY_FOLDER retrieval error", ex);
            return null;
        }
    }

    @Nullable
    private String getMeasureDisplayFolder(Locale locale, String key) {
        return getCaption(locale, key + ".[DISPLAY_FOLDER]");
    }

    @Nullable
    @Override
    public String getMeasureGroupCaption(Locale locale, OlapCube cube, String measureGroupName) {
        String cubeUN = cube.getUniqueName(NC);
        // Tries the cube-qualified group key first, then the group name alone, escaped and
        // bracketed.
        String un = cubeUN + ".[" + CdMdxUtils.escape(measureGroupName) + "]";
        String caption = getCaption(locale, un);
        if (caption != null) {
            return caption;
        }
        String un1 = "[" + CdMdxUtils.escape(measureGroupName) + "]";
        return getCaption(locale, un1);
    }

    @Nullable
    @Override
    public String getSchemaCalculatedMemberCaption(Locale locale, OlapSchemaCalculatedMember member) {
        return getCaption(locale, member);
    }

    @Nullable
    @Override
    public String getSchemaStatsMemberCaption(Locale locale, OlapDefaultStatsMember member) {
        return getCaption(locale, member);
    }

    @Nullable
    @Override
    public String getSchemaSetCaption(Locale locale, OlapSetDeclaration set) {
        // Named sets use the escaped, bracketed set name as key, with no cube prefix.
        String un = "[" + CdMdxUtils.escape(set.getSetName()) + "]";
        return getCaption(locale, un);
    }

    @Nullable
    @Override
    public String getCaption(Locale locale, String key) {
        String caption = doGetCaption(locale, key);
        // The fallback locale is consulted only after a miss, and only when
        // CdLocaleUtils.isNotFallback accepts the pair of locales.
        if (caption == null && fallbackLocale != null && CdLocaleUtils.isNotFallback(fallbackLocale, locale)) {
            caption = doGetCaption(fallbackLocale, key);
        }
        return caption;
    }

    @Nullable
    private String doGetCaption(Locale locale, String key) {
        // The helper supplies the locale names to try, in order. The first name that has a caption
        // for the key wins, and an empty list means no caption.
        List<String> localeNames = CdLocaleUtils.resolveNameForLocalizationLookup(locale);
        if (localeNames.isEmpty()) {
            return null;
        }
        for (int ii = 0; ii < localeNames.size(); ii++) {
            String localeName = localeNames.get(ii);
            Map<String, String> values = allLocalizationValues.get(localeName);
            if (values != null) {
                String value = values.get(key);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    @Nullable
    private String getCaption(Locale locale, OlapEntity entity) {
        // Same fallback rule as the string-key variant, but applied to the resolved entity maps.
        String caption = doGetCaption(locale, entity);
        if (caption == null && fallbackLocale != null && CdLocaleUtils.isNotFallback(fallbackLocale, locale)) {
            caption = doGetCaption(fallbackLocale, entity);
        }
        return caption;
    }

    /**
     * Entities are matched through their own equals and hashCode, because the maps are HashMaps.
     */
    private String doGetCaption(Locale locale, OlapEntity entity) {
        List<String> localeNames = CdLocaleUtils.resolveNameForLocalizationLookup(locale);
        if (localeNames.isEmpty()) {
            return null;
        }
        for (int ii = 0; ii < localeNames.size(); ii++) {
            String localeName = localeNames.get(ii);
            Map<OlapEntity, String> values = allLocalizationEntityValues.get(localeName);
            if (values != null) {
                String value = values.get(entity);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }
}
