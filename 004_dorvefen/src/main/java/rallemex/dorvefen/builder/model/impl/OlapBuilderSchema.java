package rallemex.dorvefen.builder.model.impl;

import rallemex.dorvefen.builder.datasource.facts.OlapBuilderFacts;
import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderColorsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderCubeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderLocalizationDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderManyToManyFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderPerspectiveDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderValidationEnabled;
import rallemex.dorvefen.builder.model.def.OlapBuilderStoragePolicy;
import rallemex.dorvefen.builder.model.impl.dimension.OlapBuilderBaseDimension;
import rallemex.dorvefen.builder.model.impl.colors.OlapBuilderColors;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderHierarchyUniqueNameStyle;
import rallemex.dorvefen.builder.model.impl.view.common.OlapBuilderBaseDataView;
import rallemex.dorvefen.builder.model.impl.localization.OlapBuilderLocalization;
import rallemex.dorvefen.builder.model.validation.OlapBuilderSchemaValidator;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidationContext;
import rallemex.dorvefen.builder.type.BackupType;
import rallemex.dorvefen.builder.type.DistinctCountOptimType;
import rallemex.dorvefen.builder.type.MemberPropertyConsistencyCheckType;
import rallemex.dorvefen.builder.type.MembersUpperLowerStrategyType;
import rallemex.dorvefen.builder.type.NonEmptyCachePersistency;
import rallemex.dorvefen.builder.type.NonEmptyCachePolicy;
import rallemex.dorvefen.builder.type.NonEmptyCacheType;
import rallemex.dorvefen.builder.type.SchemaGarbageCollectorType;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * A schema definition as written in a schema file: its options, data sources (with their
 * tables), views, dimensions, cubes, many-to-many facts, perspectives, localization, colors and
 * MDX script.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "schemaDefinition")
public class OlapBuilderSchema implements IOlapBuilderSchemaDef {

    @XmlAttribute(required = true)
    private String name;
    @XmlAttribute
    @Nullable
    private String description;
    @XmlAttribute
    @Nullable
    private String group;
    /**
     * This is a Boolean rather than a boolean so that an absent attribute can be told apart from
     * false; isLoadOnStartup reads absent as true.
     */
    @XmlAttribute
    @Nullable
    private Boolean loadOnStartup;
    /**
     * For the primitive options, an absent attribute reads as false.
     */
    @XmlAttribute
    private boolean activateIncrementalLoad;
    @XmlAttribute
    private boolean useUnknownMembersInFacts;
    @XmlAttribute
    @Nullable
    private DistinctCountOptimType distinctCountOptim;
    @XmlAttribute
    private boolean autoCleanUpTableColumns;
    @XmlAttribute
    private boolean acceptSpaceAsMemberName;
    @XmlAttribute
    private boolean useFactPartitioning;
    @XmlAttribute
    @Nullable
    private SchemaGarbageCollectorType callGarbageCollector;
    @XmlAttribute
    @Nullable
    private MemberPropertyConsistencyCheckType memberPropertyConsistencyCheck;
    @XmlAttribute
    @Nullable
    private BackupType backup;
    @XmlAttribute
    private boolean disableAutoAttributes;
    @XmlAttribute
    @Nullable
    private NonEmptyCachePolicy nonEmptyCachePolicy;
    @XmlAttribute
    @Nullable
    private NonEmptyCacheType nonEmptyCacheType;
    @XmlAttribute
    @Nullable
    private NonEmptyCachePersistency nonEmptyCachePersistency;
    /**
     * This is only consulted by getStoragePolicy when storagePolicy is absent.
     */
    @XmlAttribute
    @Nullable
    private Boolean mmapFacts;
    @XmlAttribute
    @Nullable
    private OlapBuilderStoragePolicy storagePolicy;
    /**
     * When this attribute is absent, isCacheTable reads it as true.
     */
    @XmlAttribute
    @Nullable
    private Boolean cacheTable;
    @XmlAttribute
    @Nullable
    private OlapBuilderHierarchyUniqueNameStyle hierarchyUniqueNameStyle;
    @XmlAttribute
    @XmlJavaTypeAdapter(LocaleAdapter.class)
    @Nullable
    private Locale localeForStringCompare;
    @XmlAttribute
    @XmlJavaTypeAdapter(LocaleAdapter.class)
    @Nullable
    private Locale schemaLocalizationFallbackLocale;
    @XmlAttribute
    @Nullable
    private Boolean reverseLink;
    @XmlAttribute
    @Nullable
    private MembersUpperLowerStrategyType membersUpperLowerCaseStrategy;

    /**
     * These lists start empty, so a schema with no such wrapper element gives an empty list, not
     * null.
     */
    @XmlElementWrapper(name = "dataSources")
    @XmlElementRef(type = OlapBuilderBaseDataSource.class)
    private List<IOlapBuilderDataSource> dataSources = new ArrayList<>();
    @XmlElementWrapper(name = "views")
    @XmlElementRef(type = OlapBuilderBaseDataView.class)
    private List<IOlapBuilderDataViewDef> views = new ArrayList<>();
    @XmlElementWrapper(name = "dimensions")
    @XmlElementRef(type = OlapBuilderBaseDimension.class)
    private List<IOlapBuilderDimensionDef> dimensions = new ArrayList<>();
    @XmlElementWrapper(name = "cubes")
    @XmlElementRef(type = OlapBuilderCube.class)
    private List<IOlapBuilderCubeDef> cubes = new ArrayList<>();
    @XmlElementWrapper(name = "manyToManys")
    @XmlElementRef(type = OlapBuilderManyToManyFacts.class)
    private List<IOlapBuilderManyToManyFactsDef> dimManyToManyDef = new ArrayList<>();
    @XmlElementWrapper(name = "perspectives")
    @XmlElementRef(type = OlapBuilderPerspective.class)
    private List<IOlapBuilderPerspectiveDef> perspectives = new ArrayList<>();
    /**
     * The defaults are disabled localization and colors and an empty script. The getters still
     * recreate them if a setter stored null.
     */
    @XmlElement(name = "localization")
    private OlapBuilderLocalization localization = new OlapBuilderLocalization(false);
    @XmlElement(name = "colors")
    private OlapBuilderColors colors = new OlapBuilderColors(false);
    @XmlElement(name = "script")
    private OlapBuilderScript script = new OlapBuilderScript();

    public OlapBuilderSchema() {
    }

    /**
     * Only these options are set here; every other option keeps its absent value and so its
     * getter's default.
     */
    public OlapBuilderSchema(String name, @Nullable String description, @Nullable String group, boolean activateIncrementalLoad, boolean loadOnStartup) {
        this.name = name;
        this.description = description;
        this.group = group;
        this.activateIncrementalLoad = activateIncrementalLoad;
        this.loadOnStartup = loadOnStartup;
    }

    /**
     * Locales are stored as language tags. For example, "fr-CA" reads as French (Canada), and an
     * empty or absent attribute reads as no locale.
     */
    public static final class LocaleAdapter extends XmlAdapter<String, Locale> {
        @Override
        public Locale unmarshal(String value) {
            return value == null || value.isEmpty() ? null : Locale.forLanguageTag(value);
        }

        @Override
        public String marshal(Locale value) {
            return value == null ? null : value.toLanguageTag();
        }
    }

    // content

    public void addDataSource(IOlapBuilderDataSource dataSource) {
        dataSources.add(dataSource);
    }

    public boolean removeDataSource(IOlapBuilderDataSource dataSource) {
        // Removal uses equals and returns false if the data source was not in the schema.
        return dataSources.remove(dataSource);
    }

    public void addView(IOlapBuilderDataViewDef view) {
        views.add(view);
    }

    public void addDimension(IOlapBuilderDimensionDef dimension) {
        dimensions.add(dimension);
    }

    public boolean removeDimension(IOlapBuilderDimensionDef dimension) {
        return dimensions.remove(dimension);
    }

    public void addCube(IOlapBuilderCubeDef cube) {
        cubes.add(cube);
    }

    public void addPerspective(IOlapBuilderPerspectiveDef perspective) {
        perspectives.add(perspective);
    }

    public void setLocalization(OlapBuilderLocalization localization) {
        this.localization = localization;
    }

    public void setColors(OlapBuilderColors colors) {
        this.colors = colors;
    }

    /**
     * A new script object is built, so byte code compiled for the previous script is dropped.
     */
    public void setScript(String content) {
        this.script = new OlapBuilderScript(content);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    @Nullable
    public String getDescription() {
        return description;
    }

    @Override
    @Nullable
    public String getGroup() {
        return group;
    }

    @Override
    public List<IOlapBuilderDataSource> getDataSources() {
        // The live list is returned, so changes made through it change the schema.
        return dataSources;
    }

    @Override
    public List<IOlapBuilderDataViewDef> getViews() {
        return views;
    }

    @Override
    public List<IOlapBuilderDimensionDef> getDimensions() {
        return dimensions;
    }

    @Override
    public List<IOlapBuilderManyToManyFactsDef> getDimManyToManyDef() {
        return dimManyToManyDef;
    }

    @Override
    public OlapBuilderScript getScript() {
        // The script is recreated when it is null, so callers never receive null.
        if (script == null) {
            script = new OlapBuilderScript();
        }
        return script;
    }

    @Override
    public List<IOlapBuilderCubeDef> getCubes() {
        return cubes;
    }

    /**
     * The cubes of the schema are searched first, so a cube listing these facts wins over the cube
     * the facts themselves refer to.
     */
    @Override
    @Nullable
    public IOlapBuilderCubeDef getCube(IOlapBuilderBaseFactsDef facts) {
        for (IOlapBuilderCubeDef cube : cubes) {
            if (cube.getFacts().contains(facts)) {
                return cube;
            }
        }
        if (facts instanceof OlapBuilderFacts factsImpl) {
            // This applies only to OlapBuilderFacts. For any other facts not listed in a cube, the
            // result is null.
            return factsImpl.getCube();
        }
        return null;
    }

    @Override
    public List<IOlapBuilderPerspectiveDef> getPerspectives() {
        return perspectives;
    }

    @Override
    public IOlapBuilderLocalizationDef getLocalization() {
        if (localization == null) {
            localization = new OlapBuilderLocalization(false);
        }
        return localization;
    }

    @Override
    public IOlapBuilderColorsDef getColors() {
        if (colors == null) {
            colors = new OlapBuilderColors(false);
        }
        return colors;
    }

    @Override
    public OlapValidator<OlapBuilderValidationContext, IOlapBuilderValidationEnabled, IOlapBuilderSchemaDef> getValidator() {
        // A new validator is created on every call.
        return new OlapBuilderSchemaValidator(OlapLoggers.BUILDER);
    }

    @Override
    public String getContextVisualId() {
        return name;
    }

    // options (the x_() / x_(value) accessors are the ones edited by the UI)

    public String name_() {
        return name;
    }

    public void name_(String name) {
        this.name = name;
    }

    @Nullable
    public String description_() {
        return description;
    }

    public void description_(@Nullable String description) {
        this.description = description;
    }

    @Nullable
    public String group_() {
        return group;
    }

    public void group_(@Nullable String group) {
        this.group = group;
    }

    @Nullable
    public Boolean loadOnStartup_() {
        return loadOnStartup;
    }

    public void loadOnStartup_(@Nullable Boolean loadOnStartup) {
        this.loadOnStartup = loadOnStartup;
    }

    /**
     * An absent attribute means the schema is loaded on startup.
     */
    public boolean isLoadOnStartup() {
        return loadOnStartup == null || loadOnStartup;
    }

    public boolean activateIncrementalLoad_() {
        return activateIncrementalLoad;
    }

    public void activateIncrementalLoad_(boolean activateIncrementalLoad) {
        this.activateIncrementalLoad = activateIncrementalLoad;
    }

    @Override
    public boolean activateIncrementalLoad() {
        return activateIncrementalLoad;
    }

    public boolean useUnknownMembersInFacts_() {
        return useUnknownMembersInFacts;
    }

    public void useUnknownMembersInFacts_(boolean useUnknownMembersInFacts) {
        this.useUnknownMembersInFacts = useUnknownMembersInFacts;
    }

    @Nullable
    public DistinctCountOptimType distinctCountOptim_() {
        return distinctCountOptim;
    }

    public void distinctCountOptim_(@Nullable DistinctCountOptimType distinctCountOptim) {
        this.distinctCountOptim = distinctCountOptim;
    }

    public DistinctCountOptimType getDistinctCountOptim() {
        // An absent attribute gives DEFAULT, so this never returns null, unlike
        // distinctCountOptim_().
        return distinctCountOptim == null ? DistinctCountOptimType.DEFAULT : distinctCountOptim;
    }

    public boolean autoCleanUpTableColumns_() {
        return autoCleanUpTableColumns;
    }

    public void autoCleanUpTableColumns_(boolean autoCleanUpTableColumns) {
        this.autoCleanUpTableColumns = autoCleanUpTableColumns;
    }

    @Override
    public boolean autoCleanUpTableColumns() {
        return autoCleanUpTableColumns;
    }

    @Override
    public boolean acceptSpaceAsMemberName() {
        return acceptSpaceAsMemberName;
    }

    public void setAcceptSpaceAsMemberName(boolean acceptSpaceAsMemberName) {
        this.acceptSpaceAsMemberName = acceptSpaceAsMemberName;
    }

    public boolean useFactPartitioning_() {
        return useFactPartitioning;
    }

    public void useFactPartitioning_(boolean useFactPartitioning) {
        this.useFactPartitioning = useFactPartitioning;
    }

    @Override
    public boolean useFactPartitioning() {
        return useFactPartitioning;
    }

    @Nullable
    public SchemaGarbageCollectorType callGarbageCollector_() {
        return callGarbageCollector;
    }

    public void callGarbageCollector_(@Nullable SchemaGarbageCollectorType callGarbageCollector) {
        this.callGarbageCollector = callGarbageCollector;
    }

    @Nullable
    public MemberPropertyConsistencyCheckType memberPropertyConsistencyCheck_() {
        return memberPropertyConsistencyCheck;
    }

    public void memberPropertyConsistencyCheck_(@Nullable MemberPropertyConsistencyCheckType memberPropertyConsistencyCheck) {
        this.memberPropertyConsistencyCheck = memberPropertyConsistencyCheck;
    }

    @Nullable
    public BackupType backup_() {
        return backup;
    }

    public void backup_(@Nullable BackupType backup) {
        this.backup = backup;
    }

    public boolean disableAutoAttributes() {
        return disableAutoAttributes;
    }

    public void disableAutoAttributes_(boolean disableAutoAttributes) {
        this.disableAutoAttributes = disableAutoAttributes;
    }

    @Nullable
    public NonEmptyCachePolicy nonEmptyCachePolicy_() {
        return nonEmptyCachePolicy;
    }

    public void nonEmptyCachePolicy_(@Nullable NonEmptyCachePolicy nonEmptyCachePolicy) {
        this.nonEmptyCachePolicy = nonEmptyCachePolicy;
    }

    @Nullable
    public NonEmptyCacheType nonEmptyCacheType_() {
        return nonEmptyCacheType;
    }

    public void nonEmptyCacheType_(@Nullable NonEmptyCacheType nonEmptyCacheType) {
        this.nonEmptyCacheType = nonEmptyCacheType;
    }

    @Nullable
    public NonEmptyCachePersistency nonEmptyCachePersistency_() {
        return nonEmptyCachePersistency;
    }

    public void nonEmptyCachePersistency_(@Nullable NonEmptyCachePersistency nonEmptyCachePersistency) {
        this.nonEmptyCachePersistency = nonEmptyCachePersistency;
    }

    @Nullable
    public Boolean mmapFacts_() {
        return mmapFacts;
    }

    public void mmapFacts_(@Nullable Boolean mmapFacts) {
        this.mmapFacts = mmapFacts;
    }

    @Nullable
    public OlapBuilderStoragePolicy storagePolicy_() {
        return storagePolicy;
    }

    public void storagePolicy_(@Nullable OlapBuilderStoragePolicy storagePolicy) {
        this.storagePolicy = storagePolicy;
    }

    /**
     * The storage policy; schemas written before storage policies existed use mmapFacts.
     */
    @Override
    public OlapBuilderStoragePolicy getStoragePolicy() {
        if (storagePolicy != null) {
            return storagePolicy;
        }
        // An explicit storagePolicy always wins. Without one, mmapFacts="true" gives
        // FACTS_IN_FILES, and an absent or false mmapFacts gives MEMORY.
        return Boolean.TRUE.equals(mmapFacts) ? OlapBuilderStoragePolicy.FACTS_IN_FILES : OlapBuilderStoragePolicy.MEMORY;
    }

    @Nullable
    public Boolean cacheTable_() {
        return cacheTable;
    }

    public void cacheTable_(@Nullable Boolean cacheTable) {
        this.cacheTable = cacheTable;
    }

    @Override
    public boolean isCacheTable() {
        // An absent attribute means the table is cached.
        return cacheTable == null || cacheTable;
    }

    @Nullable
    public OlapBuilderHierarchyUniqueNameStyle hierarchyUniqueNameStyle_() {
        return hierarchyUniqueNameStyle;
    }

    public void hierarchyUniqueNameStyle_(@Nullable OlapBuilderHierarchyUniqueNameStyle hierarchyUniqueNameStyle) {
        this.hierarchyUniqueNameStyle = hierarchyUniqueNameStyle;
    }

    @Override
    @Nullable
    public Locale getLocaleForStringCompare() {
        return localeForStringCompare;
    }

    public void setLocaleForStringCompare(@Nullable Locale localeForStringCompare) {
        this.localeForStringCompare = localeForStringCompare;
    }

    @Override
    @Nullable
    public Locale getSchemaLocalizationFallbackLocale() {
        return schemaLocalizationFallbackLocale;
    }

    public void schemaLocalizationFallbackLocale_(@Nullable Locale schemaLocalizationFallbackLocale) {
        this.schemaLocalizationFallbackLocale = schemaLocalizationFallbackLocale;
    }

    @Nullable
    public Boolean enableReverseLink() {
        // No default is applied here, so callers must handle null.
        return reverseLink;
    }

    public void setReverseLink(@Nullable Boolean reverseLink) {
        this.reverseLink = reverseLink;
    }

    @Override
    public MembersUpperLowerStrategyType membersUpperLowerCaseStrategy() {
        // An absent attribute falls back to MembersUpperLowerStrategyType.getDefault().
        return membersUpperLowerCaseStrategy == null ? MembersUpperLowerStrategyType.getDefault() : membersUpperLowerCaseStrategy;
    }

    public void setMembersUpperLowerCaseStrategy(@Nullable MembersUpperLowerStrategyType membersUpperLowerCaseStrategy) {
        this.membersUpperLowerCaseStrategy = membersUpperLowerCaseStrategy;
    }

    @Override
    public String toString() {
        return name;
    }
}
