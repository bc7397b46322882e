/*
 * Holds one OLAP schema in memory: its dimensions, cubes, set declarations, calculated members,
 * actions, data sources, role permissions, bridge and many-to-many caches, backup state and
 * native-function class loader. Most requests are handed on to the manager that owns that piece.
 * Schema-wide flags come from the optional definition factory and fall back to defaults when the
 * schema is built without one. Builders add cubes, dimensions and data sources and draw dimension,
 * hierarchy, level and partition indices from counters kept here. Lifecycle events such as merge,
 * partition load, incremental load, script statements and permission changes are passed on to the
 * set, perspective and category-member managers. Merging another schema takes three calls in
 * order: validateForMergeWithSchema, mergeWithSchema, then validateForMergedSchema to check that
 * the combined indices are dense and unique.
 */
package rallemex.dorvefen.olap.schema;

import rallemex.common.collection.CdActionEx;
import rallemex.common.exception.CdError;
import rallemex.common.exception.CdRuntimeException;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.javacompiler.CompiledCode;
import rallemex.common.javacompiler.DynamicClassLoader;
import rallemex.common.utils.CdTimeUtils;
import rallemex.dorvefen.authorizationx.permissions.schema.OlapRoleSchemaFullControlPermissions;
import rallemex.dorvefen.authorizationx.permissions.schema.OlapRoleSchemaNotCreatedPermissions;
import rallemex.dorvefen.authorizationx.permissions.schema.OlapRoleSchemaOnErrorPermissions;
import rallemex.dorvefen.authorizationx.permissions.schema.OlapRoleSchemaPermissions;
import rallemex.dorvefen.authorizationx.permissions.schemas.OlapRoleSchemasRegularPermissions;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderLoadMeasureGroupContext;
import rallemex.dorvefen.builder.OlapBuilderM2M;
import rallemex.dorvefen.builder.OlapBuilderM2Ms;
import rallemex.dorvefen.builder.datasource.facts.OlapBuilderM2MDef;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderTableListener;
import rallemex.dorvefen.builder.model.builders.bridge.IOlapBridgeResolver;
import rallemex.dorvefen.builder.model.builders.bridge.OlapBridgeDef;
import rallemex.dorvefen.builder.model.builders.bridge.OlapBridgeMapContainer;
import rallemex.dorvefen.builder.model.builders.bridge.OlapBridgeResolver;
import rallemex.dorvefen.builder.model.builders.bridge.OlapSingleBridgeBaseMap;
import rallemex.dorvefen.builder.model.builders.bridge.OlapSingleBridgeDef;
import rallemex.dorvefen.builder.model.builders.facts.OlapBuilderFactSolveRowError;
import rallemex.dorvefen.builder.model.builders.lookuptable.OlapLookupTable;
import rallemex.dorvefen.builder.model.builders.lookuptable.OlapLookupTableKey;
import rallemex.dorvefen.builder.model.builders.lookuptable.OlapLookupTableSizeHelper;
import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderManyToManyFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.builder.model.def.OlapBuilderStoragePolicy;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSourceR;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataSourceVisibility;
import rallemex.dorvefen.builder.model.impl.OlapBuilderSchema;
import rallemex.dorvefen.builder.model.impl.OlapBuilderScript;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderHierarchyUniqueNameStyle;
import rallemex.dorvefen.builder.type.BackupType;
import rallemex.dorvefen.builder.type.DistinctCountOptimType;
import rallemex.dorvefen.builder.type.MemberPropertyConsistencyCheckType;
import rallemex.dorvefen.builder.type.MembersUpperLowerStrategyType;
import rallemex.dorvefen.builder.type.SchemaGarbageCollectorType;
import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.master.backup.restore.M_RestoreContext;
import rallemex.dorvefen.cluster.master.backup.restore.M_RestorePartitionManager;
import rallemex.dorvefen.cluster.master.backup.save.M_BackupContext;
import rallemex.dorvefen.cluster.master.backup.save.M_BackupShrinker;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaDef;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaRef;
import rallemex.dorvefen.configuration.component.OlapUserDefinedProperties;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.exception.OlapErrorLocation;
import rallemex.dorvefen.mdx.parser.ast.expression.function.MdxFunctionNativeBodyExpression;
import rallemex.dorvefen.olap.compiler.ast.MdxEntityCompiler;
import rallemex.dorvefen.olap.compiler.ast.function.MdxNativeFunctionExpressionCompiler;
import rallemex.dorvefen.olap.compiler.exception.OlapCompilationExceptionContext;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.naming.ONames;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.cube.OlapPerspectiveCube;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.entity.cmember.OlapCubeCalculatedMemberManager;
import rallemex.dorvefen.olap.entity.cmember.OlapSchemaCalculatedMemberManager;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.dimension.OlapDimensionality;
import rallemex.dorvefen.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.member.OlapValidateMarkerMember;
import rallemex.dorvefen.olap.entity.permissions.IOlapCubePermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.dorvefen.olap.entity.properties.member.OlapMemberPropertyManager;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityHelper;
import rallemex.dorvefen.olap.eval.action.OlapActionManager;
import rallemex.dorvefen.olap.eval.action.OlapDrillthroughAction;
import rallemex.dorvefen.olap.eval.catmember.OlapSchemaCategoryMemberManager;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.function.OlapFunctionRepository;
import rallemex.dorvefen.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.script.OlapScriptInformation;
import rallemex.dorvefen.olap.eval.select.context.OlapCreateFunctionStatementExecutionContext;
import rallemex.dorvefen.olap.eval.select.context.OlapEvaluationContext;
import rallemex.dorvefen.olap.eval.select.context.sets.OlapSetEvaluation;
import rallemex.dorvefen.olap.eval.select.context.sets.OlapSetEvaluationController;
import rallemex.dorvefen.olap.eval.set.OlapSchemaSetManager;
import rallemex.dorvefen.olap.eval.set.OlapSetDeclaration;
import rallemex.dorvefen.olap.eval.set.OlapSetDeclarationManager;
import rallemex.dorvefen.olap.eval.set.OlapSetInfo;
import rallemex.dorvefen.olap.eval.set.OlapSetInfoEx;
import rallemex.dorvefen.olap.facts.IOlapCubeFactsForEval;
import rallemex.dorvefen.olap.facts.IOlapFactMeasureGroupManagerForEval;
import rallemex.dorvefen.olap.goodies.drillthrough.OlapDrillthroughReturn;
import rallemex.dorvefen.olap.goodies.incrload.IncrLoadInstanceManager;
import rallemex.dorvefen.olap.goodies.incrload.IncrLoadSavePoints;
import rallemex.dorvefen.olap.goodies.incrload.IncrLoadTableSavePoint;
import rallemex.dorvefen.olap.goodies.perspective.OlapPerspective;
import rallemex.dorvefen.olap.goodies.perspective.OlapPerspectiveManager;
import rallemex.dorvefen.olap.goodies.unresolverows.OlapUnresolvedRowsManager;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.colors.OlapSchemaColors;
import rallemex.dorvefen.olap.schema.localization.OlapSchemaLocalization;
import rallemex.dorvefen.olap.schema.stats.OlapDimensionStats;
import rallemex.dorvefen.olap.schema.stats.OlapFactsStats;
import rallemex.dorvefen.olap.schema.stats.OlapIncrLoadStats;
import rallemex.dorvefen.olap.schema.stats.OlapM2MsStats;
import rallemex.dorvefen.olap.schema.stats.OlapSavePointStats;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaFullLoadStats;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaStats;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaStatsHolder;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaTimingStats;
import rallemex.dorvefen.olap.schema.stats.OlapStatsContext;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import gnu.trove.THashSet;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * Instances are shared across threads. Some collections are guarded by their own monitor, the
 * counters are atomic and the lifecycle flags are volatile. The plain lists dimensions and cubes
 * are filled during build and merge without any locking here.
 */
public class OlapSchema implements IOlapSchema {

  // hook for tests
  public static OlapBuilderStoragePolicy TEST_STORAGE_POLICY = null;
  /**
   * Cluster-side reference built from the schema name alone; it is created in the constructor
   * before the name is validated.
   */
  private final S_SchemaRef clusterRef;
  /**
   * Random for each instance, so a rebuilt schema with the same name gets a different identifier.
   */
  private final String uuid = UUID.randomUUID().toString();
  /**
   * Null when the schema is built with the name-only constructor. Most date and snapshot getters
   * then return a fallback, but deActivateIncrLoadOnError and createStats read it directly.
   */
  private final OlapSchemaInformation information;
  private final String name;
  private final String description;
  private final String group;
  private final OlapSchemaLocalization localization;
  private final OlapSchemaColors colors;
  private final OlapRoleSchemaFullControlPermissions fullControlPermissions;
  /**
   * Null only when the name-only constructor is used; every flag method then returns its default,
   * and getDefinitionFactory throws.
   */
  @Nullable
  private final IOlapBuilderSchemaDefFactory definitionFactory;
  /**
   * Taken from the application context, or null when no context is given; it is only read to
   * decide whether the R reporting data source is offered.
   */
  @Nullable
  private final OlapUserDefinedProperties userDefinedProperties;
  private final OlapSchemaCalculatedMemberManager calcMemberManager = new OlapSchemaCalculatedMemberManager();
  /**
   * Built with the factory's localization fallback locale, or with null when there is no factory.
   */
  private final OlapMemberPropertyManager memberPropertyManager;
  private final OlapSchemaFunctionRepository functionRepository;
  /**
   * Schema-level dimensions in insertion order; a merge appends the other schema's dimensions
   * after these. Cube measures dimensions are not in this list and are reached through each cube.
   */
  private final List<OlapDimension> dimensions = new ArrayList<>();
  /**
   * Lazily filled by setupMany2ManyDefinitions, keyed by definition id; the volatile
   * m2mDefinitionsSetup flag tells readers when it is complete.
   */
  private final Map<String, IOlapBuilderManyToManyFactsDef> m2mDefinitions = new HashMap<>();
  /**
   * Lazily filled by setupDimensionDefinitions, keyed by definition id, under the same build-once
   * scheme as the many-to-many map.
   */
  private final Map<String, IOlapBuilderDimensionDef> dimDefinitions = new HashMap<>();
  /**
   * Level lookup by unique index, built once by setupLevels from both the schema dimensions and
   * each exposed cube's measures dimension.
   */
  private final Map<Integer, OlapLevel> levels = new HashMap<>();
  private final List<OlapRegularCube> allCubesForSaveRestore = new ArrayList<>(); // all cubes ( also m2m as cube )
  /**
   * Only the cubes clients can see: regular cubes plus many-to-many facts deployed as a cube.
   * Lookups, statistics, listings, partitions and merges use this list rather than
   * allCubesForSaveRestore.
   */
  private final List<OlapRegularCube> cubes;
  private final OlapActionManager actions;
  private final OlapSetDeclarationManager setDeclarations = new OlapSetDeclarationManager();
  private final OlapSetEvaluationController setEvaluationController = new OlapSetEvaluationController();
  private final OlapSchemaSetManager staticSetManager = new OlapSchemaSetManager(this);
  private final OlapSchemaCategoryMemberManager categoryMemberManager = new OlapSchemaCategoryMemberManager(this);
  /**
   * Keyed by data source name, so a later addDataSource with the same name replaces the earlier
   * entry.
   */
  private final Map<String, OlapBuilderBaseDataSource> dataSources = new HashMap<>();
  private final boolean useUnknownMembers;
  private final OlapPerspectiveManager perspectivesManager = new OlapPerspectiveManager(this);
  /**
   * Per-role schema permissions keyed by the role's schemas permission; every access synchronizes
   * on this map.
   */
  private final Map<IOlapSchemasPermission, IOlapSchemaPermission> allSchemaPermissions = new HashMap<>();
  /**
   * Null unless the factory reports incremental load as active; the methods that dereference it
   * directly may only be called in that case.
   */
  private final IncrLoadSavePoints incrementalLoad;
  /**
   * Capped by the maximum unresolved-row count from the engine properties.
   */
  private final OlapUnresolvedRowsManager unresolvedRows;
  private final AtomicInteger nextDimensionIndex = new AtomicInteger(0);
  /**
   * Lock guarding both the free list of hierarchy indices and nextMaxHierarchyIndex, which are
   * read and changed together.
   */
  private final Object nextHierarchyIndexLOCK = new Object();
  /**
   * Used as a stack: released hierarchy indices are handed out again, most recent first, before
   * the counter grows.
   */
  private final ArrayDeque<Integer> availableHierarchyIndex = new ArrayDeque<>();
  private final AtomicInteger nextLevelIndex = new AtomicInteger(0);
  private final AtomicInteger nextPartitionIndex = new AtomicInteger(0);
  /**
   * Gives each calculated member a strictly increasing order number across threads.
   */
  private final AtomicLong nextCalcMemberDeclarationOrder = new AtomicLong(0);
  /**
   * The many-to-many cache, the bridge maps, the bridge resolvers and the lookup tables are
   * cleared together by clearMany2ManyAndBridges.
   */
  private final OlapBuilderM2Ms m2mCache = new OlapBuilderM2Ms();
  private final OlapBridgeMapContainer bridges = new OlapBridgeMapContainer();
  /**
   * One resolver per bridge definition, created on first setup or rebuilt on restore; lookup-table
   * bridges never get an entry here.
   */
  private final ConcurrentHashMap<OlapBridgeDef, OlapBridgeResolver> bridgeResolvers = new ConcurrentHashMap<>();
  /**
   * Lookup tables keyed by table id plus source column; several target columns can be added to the
   * same table.
   */
  private final ConcurrentHashMap<OlapLookupTableKey, OlapLookupTable> lookupTables = new ConcurrentHashMap<>();
  private final OlapSchemaStatsHolder statsHolder;
  @Nullable
  private final Locale localeForStringCompare;
  /**
   * Starts at 1 unless single-measure dimensionality is switched off, so in that mode the counter
   * never hands out index 0. Guarded by nextHierarchyIndexLOCK.
   */
  private int nextMaxHierarchyIndex = OlapTupleDimensionalityHelper.SINGLE_MEASURE_DIMENSIONALITY_OFF ? 0 : 1;
  /**
   * Set to true only after the definition map is filled inside the synchronized block, so a reader
   * that sees true also sees the entries.
   */
  private volatile boolean m2mDefinitionsSetup = false;
  private volatile boolean dimDefinitionsSetup = false;
  /**
   * Never reset once true, so levels of dimensions or cubes added after the first getMember call
   * are not in the level map.
   */
  private volatile boolean levelsSetup = false;
  @Nullable
  private volatile OlapSchemaTimingStats timingStats;
  /**
   * Starts true so a freshly built schema runs member post-processing once;
   * onLoadSchemaMembersPostProcessingDone clears it.
   */
  private volatile boolean requiresLoadSchemaMembersPostProcessing = true;
  private volatile S_SchemaDef clusterDef;
  /**
   * Null means backup is off; isBackuping also requires that no restore is running and that backup
   * was not disabled on error.
   */
  @Nullable
  private volatile File backupDir; // init to null is deactivate backup
  private volatile boolean backupDisabledOnError; // re-init to 'false' when re-activated due to recoverable error
  private volatile boolean restoring;
  /**
   * Only meaningful while restoring; setRestoring(false, ...) clears it, and
   * getRestoringPartitionManager throws when it is null.
   */
  private volatile M_RestorePartitionManager restoringPartitionManager;
  /**
   * Null until native functions are registered. registerScriptNativeFunctions replaces it
   * wholesale, removeDeclaredFunction narrows it and removeAllDeclaredFunctions drops it.
   */
  private volatile DynamicClassLoader nativeFunctionsCL;
  private volatile M_BackupShrinker backupShrinker;
  /**
   * Holds at most one marker, always under key 1, created lazily by
   * getOrCreateValidateMemberMarker.
   */
  private final ConcurrentHashMap<Integer, OlapValidateMarkerMember> validateMarkerMember = new ConcurrentHashMap<>();

  /**
   * Builds a schema with neither information nor definition factory. All factory-driven flags
   * therefore report their defaults, incremental load stays off and getDefinitionFactory throws.
   */
  public OlapSchema(
      OlapEngineApplicationContext context,
      OlapProperties properties,
      IncrLoadInstanceManager manager,
      String name,
      String description,
      String group,
      OlapFunctionRepository functionRepository,
      OlapSchemaLocalization localization,
      OlapSchemaColors colors
  ) {
    this(context, properties, manager, null, name, description, group, null, functionRepository, localization, colors);
  }

  public OlapSchema(
      OlapEngineApplicationContext context,
      OlapProperties properties,
      IncrLoadInstanceManager manager,
      OlapSchemaInformation information,
      IOlapBuilderSchemaDefFactory definitionFactory,
      OlapFunctionRepository functionRepository,
      OlapSchemaLocalization localization,
      OlapSchemaColors colors
  ) {
    // Name, description and group are read from the factory, which must not be null here because
    // it is dereferenced before delegation.
    this(
        context,
        properties,
        manager,
        information,
        definitionFactory.getSchemaName(),
        definitionFactory.getSchemaDescription(),
        definitionFactory.getSchemaGroup(),
        definitionFactory,
        functionRepository,
        localization,
        colors
    );
  }

  /**
   * Shared constructor. Every option that depends on the factory is resolved once here into final
   * fields, with a default whenever the factory is null.
   */
  private OlapSchema(
      OlapEngineApplicationContext context,
      OlapProperties properties,
      IncrLoadInstanceManager manager,
      @Nullable OlapSchemaInformation information,
      String name,
      String description,
      String group,
      @Nullable IOlapBuilderSchemaDefFactory definitionFactory,
      OlapFunctionRepository functionRepository,
      OlapSchemaLocalization localization,
      OlapSchemaColors colors
  ) {
    this.clusterRef = new S_SchemaRef(name);
    this.fullControlPermissions = new OlapRoleSchemaFullControlPermissions(this);
    this.information = information;
    this.name = name;
    this.statsHolder = new OlapSchemaStatsHolder(name);
    this.localization = localization;
    this.colors = colors;
    // The name check runs after clusterRef and statsHolder have been built from the name, but a
    // null or blank name such as "  " still aborts construction with CdRuntimeException.
    if ((this.name == null) || this.name.trim().isEmpty()) {
      throw new CdRuntimeException("Missing schema name!");
    }
    this.description = description;
    this.group = group;
    this.definitionFactory = definitionFactory;
    this.userDefinedProperties = context != null ? context.getUserDefinedProperties() : null;
    this.memberPropertyManager = new OlapMemberPropertyManager(definitionFactory != null ? definitionFactory.getSchemaLocalizationFallbackLocale() : null);
    this.functionRepository = new OlapSchemaFunctionRepository(functionRepository);
    this.cubes = new ArrayList<>();
    // Unknown members in facts are used only when a factory exists and enables them; the value is
    // fixed for the life of the schema and is compared during merge validation.
    this.useUnknownMembers = (definitionFactory != null) && definitionFactory.useUnknownMembersInFacts();
    // Save points are created only when the factory enables incremental load, so incrementalLoad
    // stays null otherwise.
    this.incrementalLoad = (definitionFactory != null) && definitionFactory.incrementalLoadActive() ? new IncrLoadSavePoints(manager, name) : null;
    this.localeForStringCompare = definitionFactory == null ? null : definitionFactory.getLocaleForStringCompare();
    this.unresolvedRows = new OlapUnresolvedRowsManager(name, properties.getMaxUnresolvedRowsCount());
    // The factory's XML file is used only for the creation log message, shown as "no-factory-file"
    // when absent.
    final File xmlFile = definitionFactory == null ? null : definitionFactory.getXmlFile();
    // Backup and restore start off; setBackupDir and setRestoring switch them on later.
    this.backupDir = null; // init to null is deactivate backup
    this.backupDisabledOnError = false;   // re-init to 'false' when re-activated due to recoverable error
    this.restoring = false;
    this.restoringPartitionManager = null;
    this.actions = new OlapActionManager(this);
    if (OlapLoggers.SCHEMA.isInfoEnabled()) {
      OlapLoggers.SCHEMA.info("[schema] schema [" + name + "] created (" + (xmlFile == null ? "no-factory-file" : xmlFile.getAbsolutePath()) + ")");
    }
  }

  public OlapSchemaLocalization getLocalization() {
    return localization;
  }

  public OlapSchemaColors getColors() {
    return colors;
  }

  /**
   * Both monitoring flags return false when there is no factory.
   */
  public boolean isMonitoring() {
    return (definitionFactory != null) && definitionFactory.isMonitoring();
  }

  public boolean isMonitoringUsingSchemaPerms() {
    return (definitionFactory != null) && definitionFactory.isMonitoringUsingSchemaPerms();
  }

  /**
   * True only when the factory's hierarchy unique-name style is ExcludeDimensionName.
   */
  public boolean excludeDimensionName() {
    return (definitionFactory != null)
        &&
        (definitionFactory.getHierarchyUniqueNameStyle() == OlapBuilderHierarchyUniqueNameStyle.ExcludeDimensionName);
  }

  public boolean disableAutoAttributes() {
    return (definitionFactory != null)
        &&
        (definitionFactory.disableAutoAttributes());
  }

  /**
   * Falls back to the default strategy both when there is no factory and when the factory returns
   * null.
   */
  public MembersUpperLowerStrategyType membersUpperLowerCaseStrategy() {
    if (definitionFactory == null) {
      return MembersUpperLowerStrategyType.getDefault();
    }
    final MembersUpperLowerStrategyType type = definitionFactory.membersUpperLowerCaseStrategy();
    return type == null ? MembersUpperLowerStrategyType.getDefault() : type;
  }

  public boolean isIncrLoadActive() {
    return (definitionFactory != null) && definitionFactory.incrementalLoadActive();
  }

  /**
   * Asks the factory twice and uses DEFAULT both when there is no factory and when it returns
   * null.
   */
  public DistinctCountOptimType getDistinctCountOptim() {
    if ((definitionFactory != null) && (definitionFactory.getDistinctCountOptim() != null)) {
      return definitionFactory.getDistinctCountOptim();
    }
    return DistinctCountOptimType.DEFAULT;
  }

  /**
   * TEST_STORAGE_POLICY can only force this to true. When it is null or reports false, the
   * factory's storage policy decides, and a schema without a factory keeps indexes out of files.
   */
  public boolean isIndexInFiles() {
    if ((TEST_STORAGE_POLICY != null) && TEST_STORAGE_POLICY.isIndexInFiles()) {
      return true;
    }
    if (definitionFactory == null) {
      return false;
    }
    final OlapBuilderStoragePolicy storagePolicy = definitionFactory.getStoragePolicy();
    return storagePolicy.isIndexInFiles();
  }

  /**
   * Same precedence as isIndexInFiles: the test policy may only force facts into files, otherwise
   * the factory's storage policy decides.
   */
  public boolean isFactsInFiles() {
    if ((TEST_STORAGE_POLICY != null) && TEST_STORAGE_POLICY.isFactsInFiles()) {
      return true;
    }
    if (definitionFactory == null) {
      return false;
    }
    final OlapBuilderStoragePolicy storagePolicy = definitionFactory.getStoragePolicy();
    return storagePolicy.isFactsInFiles();
  }

  public boolean useFactsPartitioning() {
    return (definitionFactory != null) && definitionFactory.useFactPartitioning();
  }

  /**
   * NONE when there is no factory; otherwise the factory's setting is returned as is.
   */
  public SchemaGarbageCollectorType getCallGC() {
    return definitionFactory == null ? SchemaGarbageCollectorType.NONE : definitionFactory.callGarbageCollector();
  }

  public boolean hasMemberPropertyConsistencyCheck() {
    return (definitionFactory != null) && (definitionFactory.memberPropertyConsistencyCheck() == MemberPropertyConsistencyCheckType.ACTIVE);
  }

  /**
   * Equality is identity. Both methods are final and defer to Object, so two schemas with the same
   * name are still distinct keys in any map or set.
   */
  @Override
  public final boolean equals(final Object obj) {
    return super.equals(obj);
  }

  @Override
  public final int hashCode() {
    return super.hashCode();
  }

  public S_SchemaRef getClusterRef() {
    return clusterRef;
  }

  public String getUuid() {
    return uuid;
  }

  @Nullable
  public String getOfflineSnapshot() {
    // Null both when there is no schema information and when the information holds no offline
    // snapshot.
    return information == null ? null : information.getOfflineSnapshot();
  }

  public OlapRoleSchemaPermissions getFullControlPermissions() {
    return fullControlPermissions;
  }

  public OlapSchemaCategoryMemberManager getCategoryMemberManager() {
    return categoryMemberManager;
  }

  public OlapSchemaCalculatedMemberManager getCalcMemberManager() {
    return calcMemberManager;
  }

  @Override
  public String getName() {
    return name;
  }

  public String getDescription() {
    // A null description is returned as an empty string, so callers need no null check.
    return description == null ? "" : description;
  }

  public String getGroup() {
    return group;
  }

  @Nullable
  public OlapSchemaTimingStats getTimingStats() {
    return timingStats;
  }

  public void setTimingStats(final OlapSchemaTimingStats timingStats) {
    this.timingStats = timingStats;
  }

  public OlapSchemaStatsHolder getStatsHolder() {
    return statsHolder;
  }

  // full-load statistics
  @Nullable
  public OlapSchemaFullLoadStats getFullLoadStats() {
    // Statistics are kept in the stats holder rather than in this object, so these accessors only
    // forward to it.
    return statsHolder.getFullLoadStats();
  }

  // full-load statistics
  public void setFullLoadStats(final OlapSchemaFullLoadStats stats) {
    statsHolder.setFullLoadStats(stats);
  }

  // all statistics (may be not available)
  @Nullable
  public OlapSchemaStats getStats() {
    return statsHolder.getStats();
  }

  /**
   * Each exposed cube appends its own partitions to one shared list; many-to-many facts that are
   * not deployed as cubes contribute nothing.
   */
  public List<OlapSchemaPartitionInformation> listPartitions() {
    final List<OlapSchemaPartitionInformation> partitions = new ArrayList<>();
    for (final OlapRegularCube cube : cubes) {
      cube.listPartitions(partitions);
    }
    return partitions;
  }

  /**
   * Writes each exposed cube's index into a new directory named after the schema under /tmp. It
   * refuses to run if that directory already exists, and throws if it cannot be created.
   */
  public void dumpFactsIndex(OlapEngineRequestContext context) {
    final File out = new File("/tmp", getName());
    if (out.exists()) {
      throw new RuntimeException("delete first: " + out);
    }
    if (!out.mkdir()) {
      throw new RuntimeException("could not create: " + out);
    }
    OlapLoggers.GENERAL.warn("[###] schema : " + getName());
    for (int ii = 0, size = cubes.size(); ii < size; ii++) {
      final OlapRegularCube cube = cubes.get(ii);
      cube.dumpIndex(out);
    }
  }

  // full statistics
  public OlapSchemaStats refreshStats() {
    return statsHolder.refreshStats(this);
  }

  public OlapSchemaInformation getInformation() {
    return information;
  }

  // _do_not_use_in_production_
  public OlapSchemaInformationForTests getInformationForPerformanceTests() {
    // Starts from the schema information and lets each exposed cube add its own data.
    final OlapSchemaInformationForTests info = new OlapSchemaInformationForTests(information);
    for (int ii = 0, size = cubes.size(); ii < size; ii++) {
      final OlapRegularCube cube = cubes.get(ii);
      cube.getInformationForPerformanceTests(info);
    }
    return info;
  }

  public IOlapBuilderSchemaDefFactory getDefinitionFactory() {
    // Callers that need the definition must only use schemas built with a factory; the name-only
    // constructor leaves it null.
    if (definitionFactory == null) {
      throw new CdProgrammingException("missing schema-def-factory [" + getName() + "]");
    }
    return definitionFactory;
  }

  public void addCube(OlapRegularCube cube) {
    // Every cube, including many-to-many facts that stay hidden, is kept for backup and restore.
    allCubesForSaveRestore.add(cube);
    // m2m facts are only exposed as a cube when deployed as such
    final IOlapBuilderManyToManyFactsDef m2m = cube.getManyToManyDef();
    if ((m2m == null) || m2m.deployAsCube()) {
      if (OlapLoggers.SCHEMA.isInfoEnabled()) {
        OlapLoggers.SCHEMA.info("[schema] schema [" + name + "] : add cube [" + ONames.name4Log(cube) + "]");
      }
      cubes.add(cube);
    }
  }

  @Nullable
  public OlapPerspectiveCube lookupCubePerspectiveByName(OlapNameContext nameContext, String name) {
    final List<OlapPerspectiveCube> perspectives = perspectivesManager.getCubePerspectives();
    for (int ii = 0, size = perspectives.size(); ii < size; ii++) {
      final OlapPerspectiveCube perspective = perspectives.get(ii);
      if (perspective.getName(nameContext).equals(name)) {
        return perspective;
      }
    }
    return null;
  }

  @Nullable
  public OlapRegularCube lookupCubeByName(OlapNameContext nameContext, String name) {
    for (int ii = 0, size = cubes.size(); ii < size; ii++) {
      final OlapRegularCube cube = cubes.get(ii);
      if (cube.getName(nameContext).equalsIgnoreCase(name)) {
        return cube;
      }
    }
    return null;
  }

  @Override
  public boolean hasCubes() {
    return getCubeCount() != 0;
  }

  public int getCubeCount() {
    return cubes.size();
  }

  public List<OlapRegularCube> getCubes() {
    return cubes;
  }

  public OlapUnresolvedRowsManager getUnresolvedRowsManager() {
    return unresolvedRows;
  }

  public OlapSetEvaluationController getSetEvaluationController() {
    return setEvaluationController;
  }

  public OlapPerspectiveManager getPerspectiveManager() {
    return perspectivesManager;
  }

  public OlapMemberPropertyManager getMemberPropertyManager() {
    return memberPropertyManager;
  }

  public OlapSetDeclarationManager getSetDeclarationManager() {
    return setDeclarations;
  }

  public OlapSchemaFunctionRepository getFunctionRepository() {
    return functionRepository;
  }

  /**
   * The snapshot is created on each call, so every caller gets its own view of the function
   * repository.
   */
  public OlapSchemaFunctionRepositorySnapshot getFunctionRepositorySnapshot() {
    return functionRepository.createSnapshot();
  }

  public void addDimension(OlapDimension dimension) {
    dimensions.add(dimension);
  }

  @Override
  public boolean hasDimensions() {
    return !dimensions.isEmpty();
  }

  public List<OlapDimension> getDimensions() {
    return dimensions;
  }

  /**
   * Returns a new list in schema order. A measures dimension is always kept, whatever the
   * permissions say; every other dimension must be authorized.
   */
  public List<OlapDimension> getDimensions(final IOlapDimensionsPermission permissions) {
    final List<OlapDimension> authorized = new ArrayList<>();
    for (int ii = 0, size = dimensions.size(); ii < size; ii++) {
      final OlapDimension dimension = dimensions.get(ii);
      if (dimension.isMeasures() || permissions.isDimensionAuthorized(dimension)) {
        authorized.add(dimension);
      }
    }
    return authorized;
  }

  @Nullable
  public OlapDimension lookupDimensionByName(OlapNameContext nameContext, String name) {
    // Uses full-control permissions, so every dimension is a candidate.
    return lookupDimensionByName(fullControlPermissions, nameContext, name);
  }

  @Nullable
  public OlapDimension lookupDimensionByName(IOlapDimensionsPermission schemaPermissions, OlapNameContext nameContext, String name) {
    final List<OlapDimension> authDimensions = getDimensions(schemaPermissions);
    for (int ii = 0, size = authDimensions.size(); ii < size; ii++) {
      final OlapDimension dimension = authDimensions.get(ii);
      if (OlapCaseInsensitiveName.equals(dimension.getName(nameContext), name)) {
        return dimension;
      }
    }
    return null;
  }

  @Nullable
  public OlapHierarchy lookupHierarchyByUniqueName(IOlapDimensionsPermission permissions, OlapNameContext nameContext, String uniqueName) {
    final List<OlapDimension> authDimensions = getDimensions(permissions);
    for (final OlapDimension dimension : authDimensions) {
      for (final OlapHierarchy hierarchy : dimension.getHierarchies()) {
        final String hUN = hierarchy.getUniqueName(nameContext);
        if (hUN.equals(uniqueName)) {
          final IOlapDimensionPermission perms = permissions.getDimensionPermissions(dimension);
          if (perms.isHierarchyAuthorized(hierarchy)) {
            return hierarchy;
          }
          // not authorized: continue with the next dimension
          break;
        }
      }
    }
    return null;
  }

  @Nullable
  public OlapSetDeclaration lookupSetDeclaration(String name) {
    return setDeclarations.get(name);
  }

  public IOlapBuilderManyToManyFactsDef getMany2ManyDefinition(String id) {
    // The unsynchronized flag check lets later calls skip the lock once the map is built.
    if (!m2mDefinitionsSetup) {
      setupMany2ManyDefinitions();
    }
    final IOlapBuilderManyToManyFactsDef m2m = m2mDefinitions.get(id);
    // An unknown id is an unexpected builder error rather than a null result.
    if (m2m == null) {
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.UNEXPECTED_ERROR, "schema [" + name + "] missing m2m definition [" + id + "]");
    }
    return m2m;
  }

  private void setupMany2ManyDefinitions() {
    synchronized (m2mDefinitions) {
      // Re-checked under the lock so that two threads racing past the outer check build the map
      // only once.
      if (m2mDefinitionsSetup) {
        return;
      }
      final IOlapBuilderSchemaDefFactory factory = getDefinitionFactory();
      // A fresh definition is created with null arguments only to read the many-to-many
      // definitions; it is not kept.
      final IOlapBuilderSchemaDef definition = factory.createSchemaDefinition(null, null);
      for (final IOlapBuilderManyToManyFactsDef m2mDef : definition.getDimManyToManyDef()) {
        m2mDefinitions.put(m2mDef.getId(), m2mDef);
      }
      m2mDefinitionsSetup = true;
    }
  }

  public IOlapBuilderDimensionDef getDimensionDefinition(String id) {
    if (!dimDefinitionsSetup) {
      setupDimensionDefinitions();
    }
    final IOlapBuilderDimensionDef dim = dimDefinitions.get(id);
    if (dim == null) {
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.UNEXPECTED_ERROR, "schema [" + name + "] missing dimension definition [" + id + "]");
    }
    return dim;
  }

  private void setupDimensionDefinitions() {
    synchronized (dimDefinitions) {
      if (dimDefinitionsSetup) {
        return;
      }
      final IOlapBuilderSchemaDefFactory factory = getDefinitionFactory();
      // Same pattern as setupMany2ManyDefinitions: a throwaway definition is read once to index
      // dimension definitions by id.
      final IOlapBuilderSchemaDef definition = factory.createSchemaDefinition(null, null);
      for (final IOlapBuilderDimensionDef dimDef : definition.getDimensions()) {
        dimDefinitions.put(dimDef.getId(), dimDef);
      }
      dimDefinitionsSetup = true;
    }
  }

  /**
   * Resolves a member from a level unique index and the member's data index inside that level,
   * building the level map on first use.
   */
  public OlapMember getMember(final int levelIndex, final int uniqueLevelMemberIndex) {
    if (!levelsSetup) {
      setupLevels();
    }
    final OlapLevel level = levels.get(levelIndex);
    if (level == null) {
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.UNEXPECTED_ERROR, "schema [" + name + "] missing level [" + levelIndex + "]");
    }
    try {
      return level.getMemberAtDataIdx(uniqueLevelMemberIndex);
    } catch (IndexOutOfBoundsException ex) {
      throw new OlapBuilderErrorException(
          OlapBuilderErrorCode.UNEXPECTED_ERROR,
          "schema [" + name + "] level [" + level.getNameX() + "] missing member [" + uniqueLevelMemberIndex + "]"
      );
    }
  }

  private void setupLevels() {
    synchronized (levels) {
      if (levelsSetup) {
        return;
      }
      for (final OlapDimension dimension : dimensions) {
        for (final OlapHierarchy hierarchy : dimension.getHierarchies()) {
          for (final OlapLevel level : hierarchy.getLevels()) {
            levels.put(level.getUniqueIndex(), level);
          }
        }
      }
      // Measures levels live in each cube's measures dimension, not in the schema dimension list,
      // so they are added separately here; hidden many-to-many cubes are not included.
      for (final OlapRegularCube cube : cubes) {
        final OlapMeasuresDimension dimension = cube.getMeasuresDimension();
        for (final OlapHierarchy hierarchy : dimension.getHierarchies()) {
          for (final OlapLevel level : hierarchy.getLevels()) {
            levels.put(level.getUniqueIndex(), level);
          }
        }
      }
      levelsSetup = true;
    }
  }

  public List<OlapSetDeclaration> getSetDeclarations() {
    // Passing null permissions asks the manager for declarations without any permission filtering.
    return setDeclarations.getDeclarations(null);
  }

  public List<OlapSetDeclaration> getSetDeclarations(@Nullable final IOlapSchemaPermission perms) {
    return setDeclarations.getDeclarations(perms);
  }

  public void addSetDeclarationIfNotContained(
      final OlapInstrLocationRange definitionRange,
      final IOlapSchemaPermission schemaPermissions,
      @Nullable String cube,
      final String name,
      final boolean sessionScoped,
      final boolean dynamicEvaluation,
      final String mdx,
      final OlapInstr formula,
      @Nullable final String displayFolder
  ) {
    setDeclarations.addIfNotContained(definitionRange, schemaPermissions, cube, name, sessionScoped, dynamicEvaluation, mdx, formula, displayFolder);
  }

  public void removeSetDeclaration(@Nullable final OlapErrorLocation errorLocation, final IOlapSchemaPermission schemaPermissions, final String name) {
    // The cached static evaluation is dropped only when a declaration was actually removed; an
    // unknown name leaves the static set manager untouched.
    final OlapSetDeclaration declaration = setDeclarations.remove(errorLocation, schemaPermissions, name);
    if (declaration != null) {
      staticSetManager.removeSetDeclaration(errorLocation, schemaPermissions, declaration);
    }
  }

  @Nullable
  public OlapSetInfoEx getSetInfoEx(final OlapNameContext context, final IOlapSchemaPermission perms, final OlapSetDeclaration set) {
    final OlapSetInfo info = staticSetManager.getSetInfo(perms, set);
    if (info == null) {
      return null;
    }
    List<String> dimensionalityEx = null;
    // A set without dimensionality keeps a null list; otherwise each hierarchy of the
    // dimensionality is turned into its unique name in schema order.
    if (info.dimensionality != null) {
      dimensionalityEx = new ArrayList<>();
      final List<OlapHierarchy> hierarchies = getHierarchies(info.dimensionality);
      for (final OlapHierarchy hierarchy : hierarchies) {
        dimensionalityEx.add(hierarchy.getUniqueName(context));
      }
    }
    return new OlapSetInfoEx(info.name, dimensionalityEx, info.estimatedSize);
  }

  public int getDrillthroughActionCount() {
    return actions.getDrillthroughActionCount();
  }

  public List<OlapDrillthroughAction> getDrillthroughActions(final String cubeName, final OlapTuple tuple) {
    return actions.getDrillthroughActions(cubeName, tuple);
  }

  public void addDrillthroughActionIfNotContained(
      final OlapInstrLocationRange definitionRange,
      final IOlapSchemaPermission schemaPermissions,
      final String name,
      @Nullable final Long maxRows,
      final List<OlapDrillthroughReturn> returns,
      @Nullable final OlapEntityIdentifier target
  ) {
    actions.addDrillthroughIfNotContained(definitionRange, schemaPermissions, name, maxRows, returns, target);
  }

  public void removeAction(@Nullable final OlapErrorLocation errorLocation, final IOlapSchemaPermission schemaPermissions, final String name) {
    actions.remove(errorLocation, schemaPermissions, name);
  }

  public void removeAllDeclaredFunctions(@Nullable final OlapErrorLocation errorLocation, final IOlapSchemaPermission schemaPermissions) {
    functionRepository.removeAllDeclaredFunctions(errorLocation, schemaPermissions);
    // All native classes belong to the declared functions, so the whole loader is discarded; a
    // later registerNativeFunctions creates a new one.
    nativeFunctionsCL = null;
  }

  /**
   * Drops only the class compiled for this function, named under the dorveFen.nativeFunctions
   * prefix. dropCode returns the loader to keep, which is why the field is reassigned.
   */
  public void removeDeclaredFunction(
      @Nullable final OlapErrorLocation errorLocation,
      final IOlapSchemaPermission schemaPermissions,
      final String name
  ) {
    functionRepository.removeDeclaredFunction(errorLocation, schemaPermissions, name);
    if (nativeFunctionsCL != null) {
      nativeFunctionsCL = nativeFunctionsCL.dropCode("dorveFen.nativeFunctions." + name);
    }
  }

  public void removeAllCalcMembers(@Nullable final OlapErrorLocation errorLocation, final IOlapSchemaPermission schemaPermissions) {
    // Schema-level calculated members are deleted first, then each exposed cube's, with cube
    // permissions derived from the schema permissions for that cube.
    calcMemberManager.deleteAll(errorLocation, schemaPermissions);
    for (final OlapCube cube : cubes) {
      final OlapCubeCalculatedMemberManager cubeCalcMemberManager = cube.getCalcMemberManager();
      final IOlapCubePermission cubePermissions = schemaPermissions.getCubePermissions(cube);
      cubeCalcMemberManager.deleteAll(errorLocation, cubePermissions);
    }
  }

  /**
   * Only cube-level user measures exist, so nothing is removed at schema level.
   */
  public void removeAllUserMeasures(@Nullable final OlapErrorLocation errorLocation, final IOlapSchemaPermission schemaPermissions) {
    for (final OlapCube cube : cubes) {
      final OlapCubeCalculatedMemberManager cubeCalcMemberManager = cube.getCalcMemberManager();
      final IOlapCubePermission cubePermissions = schemaPermissions.getCubePermissions(cube);
      cubeCalcMemberManager.deleteAllUserMeasures(errorLocation, cubePermissions);
    }
  }

  public void removeAllSetDeclarations(@Nullable final OlapErrorLocation errorLocation, final IOlapSchemaPermission schemaPermissions) {
    // Each name goes through removeSetDeclaration so that any cached static evaluation is dropped
    // together with its declaration.
    final List<String> names = setDeclarations.getNames();
    for (final String name : names) {
      removeSetDeclaration(errorLocation, schemaPermissions, name);
    }
  }

  public void removeAllCategoryHierarchies(@Nullable final OlapErrorLocation errorLocation, final IOlapSchemaPermission schemaPermissions) {
    for (final OlapDimension dimension : dimensions) {
      dimension.removeAllCategoryHierarchies();
    }
  }

  public void removeAllActions(@Nullable final OlapErrorLocation errorLocation, final IOlapSchemaPermission schemaPermissions) {
    actions.clear(errorLocation, schemaPermissions);
  }

  @Override
  public String toString() {
    return name;
  }

  public void addDataSource(final OlapBuilderBaseDataSource dataSource) {
    // Keyed by name, so adding a data source with an existing name replaces the earlier one.
    dataSources.put(dataSource.getName(), dataSource);
  }

  /**
   * Category members are notified before shared resources are released; the method always returns
   * true.
   */
  public boolean onSchemaUnloaded(final OlapFileCleaner cleaner) {
    categoryMemberManager.onSchemaUnloaded();
    cleanupResources(cleaner);
    return true;
  }

  public void onBuildError(final OlapFileCleaner cleaner) {
    cleanupResources(cleaner);
  }

  private void cleanupResources(final OlapFileCleaner cleaner) {
    // nothing to release
  }

  /**
   * Each dimension trims its own hierarchy member storage; the two flags are passed through
   * unchanged.
   */
  public void trimToSizeHierarchyMembers(final boolean incrLoad, final boolean incrLoadActive) {
    for (int ii = 0, size = dimensions.size(); ii < size; ii++) {
      final OlapDimension dimension = dimensions.get(ii);
      dimension.trimToSizeHierarchyMembers(incrLoad, incrLoadActive);
    }
  }

  public boolean useUnknownMembers() {
    return useUnknownMembers;
  }

  /**
   * Returns the current value and advances, so the first call returns 0.
   */
  public int getNextDimensionIndexAndIncrement() {
    return nextDimensionIndex.getAndIncrement();
  }

  /**
   * A released index is reused before the maximum grows. For example, with nextMaxHierarchyIndex
   * at 7, releasing 3 and then 5 makes the next calls return 5, then 3, then 7, leaving the
   * maximum at 8.
   */
  public int getNextHierarchyIndexAndIncrement() {
    synchronized (nextHierarchyIndexLOCK) {
      if (!availableHierarchyIndex.isEmpty()) {
        return availableHierarchyIndex.pop();
      }
      return nextMaxHierarchyIndex++;
    }
  }

  /**
   * Callers must release only indices that were handed out and are no longer used; the stack keeps
   * no check for duplicates.
   */
  public void releaseNextHierarchyIndex(final int index) {
    synchronized (nextHierarchyIndexLOCK) {
      availableHierarchyIndex.push(index);
    }
  }

  public int getNextLevelIndexAndIncrement() {
    return nextLevelIndex.getAndIncrement();
  }

  /**
   * Reads the counter without advancing it; validateMergedSchemaDimensionIndices uses it as the
   * number of expected dimension slots.
   */
  public int getNextDimensionIndex() {
    return nextDimensionIndex.get();
  }

  /**
   * Returns the high-water mark, not the next value to be handed out, because released indices may
   * be reused first.
   */
  public int getNextHierarchyIndex() {
    synchronized (nextHierarchyIndexLOCK) {
      return nextMaxHierarchyIndex;
    }
  }

  // Provides an increasing ID which preserves on the server the declaration
  // ordering of calculated members
  public long getNextCalcMemberDeclarationOrder() {
    return nextCalcMemberDeclarationOrder.getAndIncrement();
  }

  public int getDimensionCount() {
    return dimensions.size();
  }

  public int getHierarchyCount() {
    // Counts hierarchies of schema dimensions only; cube measures hierarchies are not included.
    int count = 0;
    for (final OlapDimension dimension : getDimensions()) {
      count += dimension.getHierarchyCount();
    }
    return count;
  }

  public Date getLastDataUpdatedTime() {
    // Without schema information a fixed fallback date is returned instead of null; the nullable
    // variants below return null in that case.
    if (information == null) {
      return new Date(2000, 1, 1);
    }
    return information.getLastDataUpdatedTime();
  }

  public void setLastDataUpdatedTime(Date lastUpdate) {
    if (information != null) {
      information.setLastDataUpdatedTime(lastUpdate);
    }
  }

  public long getLastDataUpdatedTimeX() {
    if (information == null) {
      // Returns -1 when there is no schema information.
      return -1L;
    }
    return information.getLastDataUpdatedTimeX();
  }

  @Nullable
  public Date getNullableLastDataUpdatedTime() {
    if (information == null) {
      return null;
    }
    return information.getLastDataUpdatedTime();
  }

  @Nullable
  public Date getNullableLastRefreshTime() {
    if (information == null) {
      return null;
    }
    return information.getRefreshTimeStart();
  }

  public void addPerspective(final OlapPerspective perspective) {
    perspectivesManager.addPerspective(perspective);
  }

  @Nullable
  public OlapPerspective getDefaultPerspective() {
    return perspectivesManager.getDefaultPerspective();
  }

  public IOlapSchemaPermission decorateWithPerspective(final IOlapSchemaPermission rolePermission) {
    // The perspective manager wraps the role permission, so perspective restrictions apply on top
    // of role security.
    return perspectivesManager.decorateWithPerspective(rolePermission);
  }

  /**
   * Only data sources with REPORTING visibility are returned, and null permissions mean no
   * filtering. The R data source is appended last when R reporting is enabled in the user-defined
   * properties.
   */
  public List<OlapBuilderBaseDataSource<?>> getReportingDataSources(@Nullable final IOlapSchemaPermission permissions) {
    final List<OlapBuilderBaseDataSource<?>> sources = new ArrayList<>();
    for (OlapBuilderBaseDataSource<?> dataSource : dataSources.values()) {
      final OlapBuilderDataSourceVisibility visibility = dataSource.getVisibility();
      if (visibility == OlapBuilderDataSourceVisibility.REPORTING) {
        if ((permissions == null) || permissions.isReportingDataSourceAuthorized(dataSource)) {
          sources.add(dataSource);
        }
      }
    }
    if (isRActive()) {
      if ((permissions == null) || permissions.isReportingDataSourceAuthorized(OlapBuilderBaseDataSourceR.INSTANCE)) {
        sources.add(OlapBuilderBaseDataSourceR.INSTANCE);
      }
    }
    return sources;
  }

  @Nullable
  public OlapBuilderBaseDataSource<?> getReportingDataSource(@Nullable final IOlapSchemaPermission permissions, final String name) {
    for (OlapBuilderBaseDataSource<?> dataSource : dataSources.values()) {
      final OlapBuilderDataSourceVisibility visibility = dataSource.getVisibility();
      if (visibility == OlapBuilderDataSourceVisibility.REPORTING) {
        // Names are map keys, so at most one reporting source can match. If it matches but is not
        // authorized, the scan stops and only the R source may still be returned.
        if (dataSource.getName().equals(name)) {
          if ((permissions == null) || permissions.isReportingDataSourceAuthorized(dataSource)) {
            return dataSource;
          }
          break;
        }
      }
    }
    if (isRActive()) {
      if (OlapBuilderBaseDataSourceR.INSTANCE.getName().equals(name)) {
        if ((permissions == null) || permissions.isReportingDataSourceAuthorized(OlapBuilderBaseDataSourceR.INSTANCE)) {
          return OlapBuilderBaseDataSourceR.INSTANCE;
        }
      }
    }
    return null;
  }

  private boolean isRActive() {
    return (userDefinedProperties != null) && userDefinedProperties.isRActiveForReporting();
  }

  @Nullable
  public OlapBuilderBaseDataSource<?> getDataSource(final String name) {
    for (OlapBuilderBaseDataSource<?> dataSource : dataSources.values()) {
      if (dataSource.getName().equals(name)) {
        return dataSource;
      }
    }
    return null;
  }

  /**
   * Builds the cube list a role sees. Authorized perspectives come first, but only when their
   * underlying regular cube also passes the security permissions.
   */
  public List<OlapCube> getCubes(final IOlapSchemaPermission permissions) {
    final OlapNameContext nameContext = OlapNameContext.DEFAULT_VALUES;
    final List<OlapCube> allCubes = new ArrayList<>();
    final Set<String> authorizedCubePerspectiveNames = new HashSet<>();
    final List<OlapPerspectiveCube> perspectiveCubes = perspectivesManager.getCubePerspectives();
    for (final OlapPerspectiveCube perspectiveCube : perspectiveCubes) {
      final boolean authorized = permissions.isPerspectiveAuthorized(perspectiveCube);
      if (authorized) {
        final OlapRegularCube actualCube = perspectiveCube.getRegularCube();
        final IOlapSchemaPermission security = permissions.security();
        if (!security.isCubeAuthorized(actualCube)) {
          // skip perspectives whose underlying cube is not authorized by security
          continue;
        }
        final String cubeName = perspectiveCube.getName(nameContext);
        // Perspective names are upper-cased so that an authorized regular cube whose name differs
        // only by case is hidden behind the perspective.
        authorizedCubePerspectiveNames.add(cubeName.toUpperCase());
        allCubes.add(perspectiveCube);
      }
    }
    // For example, with an authorized perspective named "Sales" and an authorized regular cube
    // named "SALES", only the perspective is returned; an unauthorized cube is never returned.
    for (final OlapCube cube : cubes) {
      final String cubeName = cube.getName(nameContext).toUpperCase();
      final boolean authorized = permissions.isCubeAuthorized(cube);
      final boolean withAuthorizedPerspectiveOverwrite = authorizedCubePerspectiveNames.contains(cubeName);
      if (authorized) {
        if (!withAuthorizedPerspectiveOverwrite) {
          allCubes.add(cube);
        }
      }
    }
    return allCubes;
  }

  @Nullable
  public OlapCube lookupCubeByName(final IOlapSchemaPermission permissions, final OlapNameContext nameContext, @Nullable final String name) {
    // A null name always gives null.
    if (name != null) {
      final List<OlapCube> cubes = getCubes(permissions);
      for (final OlapCube cube : cubes) {
        if (OlapCaseInsensitiveName.equals(cube.getName(nameContext), name)) {
          return cube;
        }
      }
      if (!cubes.isEmpty()) {
        // "$default$", in any case, picks the first cube visible to the permissions, which is an
        // authorized perspective when there is one; it is tried only after no cube has that exact
        // name.
        if ("$default$".equalsIgnoreCase(name)) {
          return cubes.get(0);
        }
      }
    }
    return null;
  }

  @Nullable
  public OlapCube lookupCubeByNameEx(final IOlapSchemaPermission permissions, final OlapNameContext nameContext, @Nullable final String name) {
    // Same as lookupCubeByName, except that a null name returns the only visible cube when there
    // is exactly one, and null when there are zero or several.
    final List<OlapCube> cubes = getCubes(permissions);
    if (name != null) {
      for (final OlapCube cube : cubes) {
        if (OlapCaseInsensitiveName.equals(cube.getName(nameContext), name)) {
          return cube;
        }
      }
      if (!cubes.isEmpty()) {
        if ("$default$".equalsIgnoreCase(name)) {
          return cubes.get(0);
        }
      }
    } else {
      if (cubes.size() == 1) {
        return cubes.get(0);
      }
    }
    return null;
  }

  public OlapRegularCube getFirstCube() {
    // Throws IndexOutOfBoundsException when no cube is exposed; getFirstNullableCube returns null
    // instead.
    return cubes.get(0);
  }

  @Nullable
  public OlapCube getFirstNullableCube() {
    return cubes.isEmpty() ? null : cubes.get(0);
  }

  public IOlapFactMeasureGroupManagerForEval getFactManager(final OlapMeasureMember measure) {
    // Asks each exposed cube in order and returns the first fact manager that knows the measure. A
    // measure known to no cube is an internal error.
    for (int ii = 0, size = cubes.size(); ii < size; ii++) {
      final OlapRegularCube cube = cubes.get(ii);
      final IOlapCubeFactsForEval cubeFactManager = cube.getCubeFactManager();
      final IOlapFactMeasureGroupManagerForEval factManager = cubeFactManager.getFactManager(measure);
      if (factManager != null) {
        return factManager;
      }
    }
    throw new RuntimeException("internal error: missing facts manager for measure [" + measure.getName(OlapNameContext.DEFAULT_VALUES) + "]");
  }

  @Nullable
  public OlapSetEvaluation getEvaluatedStaticSetDeclaration(final OlapEvaluationContext context, final OlapSetDeclaration setDeclaration) {
    return staticSetManager.getEvaluatedStaticSetDeclaration(context, setDeclaration);
  }

  public OlapSetEvaluation evaluateStaticSetDeclaration(final OlapEvaluationContext context, final OlapSetDeclaration setDeclaration) {
    return staticSetManager.evaluateStaticSetDeclaration(context, setDeclaration);
  }

  /**
   * Each lifecycle event below is passed to the same managers in the same order: static sets, then
   * perspectives, then category members.
   */
  public void onSchemaMerged() {
    staticSetManager.onSchemaMerged();
    perspectivesManager.onSchemaMerged();
    categoryMemberManager.onSchemaMerged();
  }

  public void onSchemaMergedOnError() {
    staticSetManager.onSchemaMergedOnError();
    perspectivesManager.onSchemaMergedOnError();
    categoryMemberManager.onSchemaMergedOnError();
  }

  public void onSchemaPartitionsUnloaded(final OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
    staticSetManager.onSchemaPartitionsUnloaded(unloadPartitionsInfo);
    perspectivesManager.onSchemaPartitionsUnloaded(unloadPartitionsInfo);
    categoryMemberManager.onSchemaPartitionsUnloaded(unloadPartitionsInfo);
  }

  public void onSchemaPartitionsLoaded(final OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
    staticSetManager.onSchemaPartitionsLoaded(loadPartitionsInfo);
    perspectivesManager.onSchemaPartitionsLoaded(loadPartitionsInfo);
    categoryMemberManager.onSchemaPartitionsLoaded(loadPartitionsInfo);
  }

  public void onSchemaPartitionsLoadError() {
    staticSetManager.onSchemaPartitionsLoadError();
    perspectivesManager.onSchemaPartitionsLoadError();
    categoryMemberManager.onSchemaPartitionsLoadError();
  }

  public void onSchemaIncrLoaded(OlapEngineRequestContext context, final OlapSchemaIncrLoadInfo incrLoadInfo) {
    staticSetManager.onSchemaIncrLoaded(context, incrLoadInfo);
    perspectivesManager.onSchemaIncrLoaded(incrLoadInfo);
    categoryMemberManager.onSchemaIncrLoaded(incrLoadInfo);
    // end-of-incr-load callback
    final IncrLoadInstanceManager manager = incrementalLoad.getManager();
    manager.onIncrLoadSucceeded();
  }

  public void onSchemaIncrLoadedOnError() {
    staticSetManager.onSchemaIncrLoadedOnError();
    perspectivesManager.onSchemaIncrLoadedOnError();
    categoryMemberManager.onSchemaMergedOnError();
  }

  public void onScriptStatementApplied(final OlapScriptInformation information) {
    staticSetManager.onScriptStatementApplied(information);
    perspectivesManager.onScriptStatementApplied();
    categoryMemberManager.onScriptStatementApplied(information);
  }

  public void onWriteBackCommitted() {
    perspectivesManager.onWriteBackCommitted();
    categoryMemberManager.onWriteBackCommitted();
  }

  public boolean containsSecurityPermissions(IOlapSchemaPermission schemaPermission) {
    // Only the security part of the argument is compared, so perspective decorations do not
    // prevent a match.
    schemaPermission = schemaPermission.security();
    synchronized (allSchemaPermissions) {
      // Full-control permissions are not in the map but always count as contained.
      if (fullControlPermissions.equals(schemaPermission)) {
        return true;
      }
      for (final IOlapSchemaPermission permissions : allSchemaPermissions.values()) {
        if (permissions.equals(schemaPermission)) {
          return true;
        }
      }
    }
    return false;
  }

  @Nullable
  public IOlapSchemaPermission getPermissions(final OlapRoleSchemasRegularPermissions schemasPermissions) {
    synchronized (allSchemaPermissions) {
      return allSchemaPermissions.get(schemasPermissions);
    }
  }

  public void setPermissions(
      final OlapRoleSchemasRegularPermissions schemasPermissions,
      final OlapRoleSchemaNotCreatedPermissions permissions
  ) {
    synchronized (allSchemaPermissions) {
      allSchemaPermissions.put(schemasPermissions, permissions);
    }
  }

  @Nullable
  public IOlapSchemaPermission switchPermissions(final OlapRoleSchemasRegularPermissions schemasPermissions, final IOlapSchemaPermission permissions) {
    synchronized (allSchemaPermissions) {
      if (allSchemaPermissions.containsKey(schemasPermissions)) {
        return allSchemaPermissions.put(schemasPermissions, permissions);
      }
      final IOlapSchemasPermission perms = schemasPermissions.getOnTheFlyTemplate();
      if (perms != null) {
        if (allSchemaPermissions.containsKey(perms)) {
          return allSchemaPermissions.put(schemasPermissions, permissions);
        }
      }
      return null;
    }
  }

  public void removeAllPermissions() {
    synchronized (allSchemaPermissions) {
      allSchemaPermissions.clear();
    }
  }

  public void removePermissions(final List<IOlapSchemasPermission> allPerms) {
    synchronized (allSchemaPermissions) {
      for (final IOlapSchemasPermission perms : allPerms) {
        allSchemaPermissions.remove(perms);
      }
    }
  }

  /**
   * Collects, for each role whose permissions failed to build, the role name mapped to a read-only
   * list of its errors.
   */
  public Map<String, List<? extends CdError>> getPermsErrors() {
    synchronized (allSchemaPermissions) {
      final Map<String, List<? extends CdError>> errors = new HashMap<>();
      for (final IOlapSchemaPermission permissions : allSchemaPermissions.values()) {
        if (permissions instanceof OlapRoleSchemaOnErrorPermissions) {
          final OlapRoleSchemaOnErrorPermissions errPermissions = (OlapRoleSchemaOnErrorPermissions) permissions;
          errors.put(errPermissions.getRoleName(), Collections.unmodifiableList(errPermissions.getErrors()));
        }
      }
      return errors;
    }
  }

  // incremental load
  public IncrLoadSavePoints getIncrementalLoad() {
    // Null when incremental load is inactive.
    return incrementalLoad;
  }

  /**
   * This and the following incremental-load methods dereference incrementalLoad directly and so
   * may only be called when incremental load is active.
   */
  public void upgradeToRealTime() {
    incrementalLoad.upgradeToRealTime();
  }

  // incremental load
  public boolean acceptIncrLoad() {
    final IncrLoadInstanceManager manager = incrementalLoad.getManager();
    return manager.acceptIncrLoad();
  }

  public String incrLoads() {
    final IncrLoadInstanceManager manager = incrementalLoad.getManager();
    return manager.incrLoads();
  }

  public boolean isIncrLoadDeActivatedOnError() {
    return incrementalLoad.isIncrLoadDeActivatedOnError();
  }

  public void deActivateIncrLoadOnError() {
    incrementalLoad.deActivateIncrLoadOnError();
    // Also records the deactivation in the schema information, which must then be present.
    information.deActivateIncrLoadOnError();
  }

  public void onSecurityAllPermissionsRemoved() {
    perspectivesManager.onSecurityPermissionsRemoved();
    staticSetManager.onSecurityAllPermissionsRemoved();
    categoryMemberManager.onSecurityPermissionsRemoved();
  }

  public void onSecurityPermissionsSwitched(final OlapEngineRequestContext context, @Nullable final IOlapSchemaPermission permissions) {
    // A switch of security permissions is handled by the perspective manager in the same way as a
    // removal.
    perspectivesManager.onSecurityPermissionsRemoved();
    staticSetManager.onSecurityPermissionsSwitched(context, permissions);
    categoryMemberManager.onSecurityPermissionsSwitched(permissions);
  }

  /**
   * Lets the loader request or skip member post-processing; onLoadSchemaMembersPostProcessingDone
   * clears the flag.
   */
  public void requiresLoadSchemaMembersPostProcessing(final boolean flag) {
    requiresLoadSchemaMembersPostProcessing = flag;
  }

  public boolean requiresLoadSchemaMembersPostProcessing() {
    return requiresLoadSchemaMembersPostProcessing;
  }

  public void onLoadSchemaMembersPostProcessingDone() {
    requiresLoadSchemaMembersPostProcessing = false;
  }

  /**
   * Both checks throw OlapBuilderErrorException on the first problem, so true is the only value
   * ever returned.
   */
  public boolean validateForMergeWithSchema(final OlapSchema otherSchema) {
    validateForMergeWithSchemaForUnsupportedFeatures(otherSchema);
    validateForMergeWithSchemaForConsistency(otherSchema);
    return true;
  }

  private void validateForMergeWithSchemaForUnsupportedFeatures(final OlapSchema otherSchema) {
    // Incremental load on either schema blocks the merge; facts in files and partitioning are
    // checked only on the schema being merged in.
    if (isIncrLoadActive()) {
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.MERGE_UNSUPPORTED_ERROR, getName(), "incremental load");
    }
    if (otherSchema.isIncrLoadActive()) {
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.MERGE_UNSUPPORTED_ERROR, otherSchema.getName(), "incremental load");
    }
    if (otherSchema.isFactsInFiles()) {
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.MERGE_UNSUPPORTED_ERROR, otherSchema.getName(), "facts in files");
    }
    if (otherSchema.useFactsPartitioning()) {
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.MERGE_UNSUPPORTED_ERROR, otherSchema.getName(), "partitioning");
    }
  }

  private void validateForMergeWithSchemaForConsistency(final OlapSchema otherSchema) {
    // Both schemas must agree on unknown members, because facts of both end up in one schema.
    if (useUnknownMembers != otherSchema.useUnknownMembers) {
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.MERGE_VALIDATION_ERROR, getName(), "use-unknown-member property inconsistency");
    }
    functionRepository.validateForMergeWithSchemaForConsistency(otherSchema);
    calcMemberManager.validateForMergeWithSchemaForConsistency(otherSchema);
    setDeclarations.validateForMergeWithSchemaForConsistency(otherSchema);
    memberPropertyManager.validateForMergeWithSchemaForConsistency(otherSchema);
    perspectivesManager.validateForMergeWithSchemaForConsistency(otherSchema);
    // -- dimensions
    final THashSet<String> dimensionUniqueNames = new THashSet<>(OlapCaseInsensitiveName.HASHING_STRATEGY);
    for (final OlapDimension dimension : dimensions) {
      dimensionUniqueNames.add(dimension.getUniqueName(OlapNameContext.DEFAULT_VALUES));
    }
    for (final OlapDimension otherDimension : otherSchema.dimensions) {
      if (dimensionUniqueNames.contains(otherDimension.getUniqueName(OlapNameContext.DEFAULT_VALUES))) {
        throw new OlapBuilderErrorException(
            OlapBuilderErrorCode.MERGE_VALIDATION_ERROR,
            otherSchema.getName(),
            "duplicated dimension ' " + ONames.uname4Log(otherDimension) + " '"
        );
      }
    }
    // -- cubes
    final THashSet<String> cubeUniqueNames = new THashSet<>(OlapCaseInsensitiveName.HASHING_STRATEGY);
    // Cube names are checked the same way, against the exposed cubes of both schemas.
    for (final OlapRegularCube cube : cubes) {
      cubeUniqueNames.add(cube.getUniqueName(OlapNameContext.DEFAULT_VALUES));
    }
    for (final OlapRegularCube otherCube : otherSchema.cubes) {
      if (cubeUniqueNames.contains(otherCube.getUniqueName(OlapNameContext.DEFAULT_VALUES))) {
        throw new OlapBuilderErrorException(
            OlapBuilderErrorCode.MERGE_VALIDATION_ERROR,
            otherSchema.getName(),
            "duplicated cube ' " + ONames.uname4Log(otherCube) + " '"
        );
      }
    }
  }

  public void mergeWithSchema(final OlapSchema otherSchema) {
    // The offsets are read before anything is appended, so each dimension and cube of the other
    // schema is shifted past every index this schema already uses.
    final int nextDimensionIndexOffset = nextDimensionIndex.get();
    final int nextHierarchyIndexOffset = nextMaxHierarchyIndex;
    final int nextPartitionIndexOffset = nextPartitionIndex.get();
    // -- dimensions
    for (final OlapDimension otherDimension : otherSchema.dimensions) {
      otherDimension.resetForSchema(this, nextDimensionIndexOffset, nextHierarchyIndexOffset);
      dimensions.add(otherDimension);
    }
    // -- cubes
    for (final OlapRegularCube otherCube : otherSchema.cubes) {
      otherCube.resetForSchema(this, nextDimensionIndexOffset, nextHierarchyIndexOffset, nextPartitionIndexOffset);
      cubes.add(otherCube);
    }
    // Counters become the sum of both schemas. For example, 4 dimension slots here plus 3 in the
    // other give 7, matching the offset 4 applied to the other schema's slots 0 to 2.
    nextDimensionIndex.set(nextDimensionIndex.get() + otherSchema.nextDimensionIndex.get());
    nextMaxHierarchyIndex = nextMaxHierarchyIndex + otherSchema.nextMaxHierarchyIndex;
    nextLevelIndex.set(nextLevelIndex.get() + otherSchema.nextLevelIndex.get());
    nextPartitionIndex.set(nextPartitionIndex.get() + otherSchema.nextPartitionIndex.get());
    // The remaining managers merge their content only after the dimensions and cubes have been
    // re-homed into this schema.
    functionRepository.mergeWithSchema(otherSchema.functionRepository);
    calcMemberManager.mergeWithSchema(otherSchema.calcMemberManager);
    setDeclarations.mergeWithSchema(otherSchema.setDeclarations);
    memberPropertyManager.mergeWithSchema(otherSchema.memberPropertyManager);
    perspectivesManager.mergeWithSchema(otherSchema.perspectivesManager);
    statsHolder.onMergeCompleted(this);
  }

  public void validateForMergedSchema(final OlapSchema otherSchema) {
    // Every dimension, cube and manager checks itself against the merged state, then the index
    // checks confirm that the combined numbering is consistent.
    for (final OlapDimension dimension : dimensions) {
      dimension.validateForMergedSchema(this, otherSchema);
    }
    for (final OlapRegularCube cube : cubes) {
      cube.validateForMergedSchema(this, otherSchema);
    }
    functionRepository.validateForMergedSchema(this, otherSchema);
    calcMemberManager.validateForMergedSchema(this, otherSchema);
    setDeclarations.validateForMergedSchema(this, otherSchema);
    memberPropertyManager.validateForMergedSchema(this, otherSchema);
    perspectivesManager.validateForMergedSchema(this, otherSchema);
    validateMergedSchemaDimensionIndices();
    validateMergedSchemaHierarchyIndices();
  }

  /**
   * Each schema dimension and each cube's measures dimension must take a distinct slot, and every
   * slot from 0 to getNextDimensionIndex() minus 1 must be used. For example, with a next index of
   * 6, the indices 0, 1, 2, 4 and 5 fail on the missing 3.
   */
  private void validateMergedSchemaDimensionIndices() {
    final Integer[] indices = new Integer[getNextDimensionIndex()];
    final List<OlapDimension> dimensions = getDimensions();
    for (final OlapDimension dimension : dimensions) {
      final int index = dimension.getDimensionalityIndex();
      if (indices[index] != null) {
        throw new OlapBuilderErrorException(
            OlapBuilderErrorCode.MERGE_CONSISTENCY_ERROR,
            getName(),
            "duplicated index '" + index + "' for dimension '" + ONames.uname4Log(dimension) + "'"
        );
      }
      indices[index] = 1;
    }
    final List<OlapRegularCube> cubes = getCubes();
    for (final OlapRegularCube cube : cubes) {
      final OlapMeasuresDimension measures = cube.getMeasuresDimension();
      final int index = measures.getDimensionalityIndex();
      if (indices[index] != null) {
        throw new OlapBuilderErrorException(
            OlapBuilderErrorCode.MERGE_CONSISTENCY_ERROR,
            getName(),
            "duplicated index '" + index + "' for [Measures] dimension in cube '" + ONames.uname4Log(cube) + "'"
        );
      }
      indices[index] = 1;
    }
    // Any empty slot means an index was handed out but no dimension holds it after the merge.
    for (int ii = 0; ii < indices.length; ii++) {
      if (indices[ii] == null) {
        throw new OlapBuilderErrorException(
            OlapBuilderErrorCode.MERGE_CONSISTENCY_ERROR,
            getName(),
            "missing dimension index '" + ii + "'"
        );
      }
    }
  }

  private void validateMergedSchemaHierarchyIndices() {
    // The same density and uniqueness check as for dimensions, over tuple dimensionality indices
    // up to the hierarchy high-water mark.
    final Integer[] indices = new Integer[getNextHierarchyIndex()];
    final List<OlapDimension> dimensions = getDimensions();
    for (final OlapDimension dimension : dimensions) {
      final List<OlapHierarchy> hierarchies = dimension.getHierarchies();
      for (final OlapHierarchy hierarchy : hierarchies) {
        final int index = hierarchy.getTupleDimensionalityIndex();
        if (indices[index] != null) {
          throw new OlapBuilderErrorException(
              OlapBuilderErrorCode.MERGE_CONSISTENCY_ERROR,
              getName(),
              "duplicated index '" + index + "' for hierarchy '" + ONames.uname4Log(hierarchy) + "'"
          );
        }
        indices[index] = 1;
      }
    }
    final List<OlapRegularCube> cubes = getCubes();
    for (final OlapRegularCube cube : cubes) {
      final OlapMeasuresDimension measures = cube.getMeasuresDimension();
      final List<OlapHierarchy> hierarchies = measures.getHierarchies();
      for (final OlapHierarchy hierarchy : hierarchies) {
        final int index = hierarchy.getTupleDimensionalityIndex();
        if (indices[index] != null) {
          throw new OlapBuilderErrorException(
              OlapBuilderErrorCode.MERGE_CONSISTENCY_ERROR,
              getName(),
              "duplicated index '" + index + "' for [Measures] hierarchy in cube '" + ONames.uname4Log(cube) + "'"
          );
        }
        indices[index] = 1;
        // A measures hierarchy's dimensionality must contain that hierarchy and nothing else, so a
        // size other than 1 is rejected.
        final OlapTupleDimensionality dimensionality = hierarchy.getTupleDimensionality();
        if (!dimensionality.isIn(hierarchy)) {
          throw new OlapBuilderErrorException(
              OlapBuilderErrorCode.MERGE_CONSISTENCY_ERROR,
              getName(),
              "inconsistent dimensionality for [Measures] hierarchy in cube '" + ONames.uname4Log(cube) + "'"
          );
        }
        if (dimensionality.size() != 1) {
          throw new OlapBuilderErrorException(
              OlapBuilderErrorCode.MERGE_CONSISTENCY_ERROR,
              getName(),
              "inconsistent dimensionality size for [Measures] hierarchy in cube '" + ONames.uname4Log(cube) + "'"
          );
        }
      }
    }
    // Released indices that were never reused would also show up here as missing.
    for (int ii = 0; ii < indices.length; ii++) {
      if (indices[ii] == null) {
        throw new OlapBuilderErrorException(
            OlapBuilderErrorCode.MERGE_CONSISTENCY_ERROR,
            getName(),
            "missing hierarchy index '" + ii + "'"
        );
      }
    }
  }

  /**
   * Only hierarchies that accept category members have bitmaps, and each exposed cube deletes its
   * own copy.
   */
  public void deleteAllCategoryHierarchyBitmaps() {
    for (final OlapDimension dimension : dimensions) {
      final List<OlapHierarchy> hierarchies = dimension.getHierarchies();
      for (final OlapHierarchy hierarchy : hierarchies) {
        if (hierarchy.acceptCategoryMembers()) {
          for (final OlapRegularCube cube : cubes) {
            cube.deleteCategoryHierarchyBitmaps(hierarchy);
          }
        }
      }
    }
  }

  public void deleteCategoryHierarchyBitmaps(final OlapHierarchy hierarchy) {
    for (final OlapRegularCube cube : cubes) {
      cube.deleteCategoryHierarchyBitmaps(hierarchy);
    }
  }

  /**
   * Calculated category members are reset after the hierarchies' own category members.
   */
  public void resetAllCategoryMembers() {
    for (final OlapDimension dimension : dimensions) {
      final List<OlapHierarchy> hierarchies = dimension.getHierarchies();
      for (final OlapHierarchy hierarchy : hierarchies) {
        if (hierarchy.acceptCategoryMembers()) {
          hierarchy.resetCategoryMembers();
        }
      }
    }
    calcMemberManager.resetCategoryMembers();
  }

  public OlapSchemaStats createStats() {
    try {
      // The start time is used only for the debug timing message.
      final long startMS = System.currentTimeMillis();
      if (OlapLoggers.BUILDER.isDebugEnabled()) {
        OlapLoggers.BUILDER.debug("[stats] starting for schema : " + name);
      }
      // These reads need schema information; without it the exception is caught below and the
      // fallback statistics are returned.
      final Date backupTimestamp = information.getRestoredBackupTimestampD();
      final Date lastUpdateTimestamp = information.getLastDataUpdatedTime();
      final Date refreshTimestamp = information.getRefreshTimeStart();
      final OlapStatsContext context = new OlapStatsContext(getUnresolvedRowsManager());
      if (OlapLoggers.BUILDER.isDebugEnabled()) {
        OlapLoggers.BUILDER.debug("[stats] non-indexing dimensions");
      }
      final List<String> nonIndexingDimensions = extractNonIndexingDimensions();
      if (OlapLoggers.BUILDER.isDebugEnabled()) {
        OlapLoggers.BUILDER.debug("[stats] dimensions");
      }
      final Map<String, OlapDimensionStats> indexedDimensionsStats = new HashMap<>();
      final List<OlapDimensionStats> dimensionsStats = new ArrayList<>();
      for (int ii = 0, size = dimensions.size(); ii < size; ii++) {
        final OlapDimension dimension = dimensions.get(ii);
        // Dimension statistics are indexed by default name so that each cube can attach its facts
        // statistics to them.
        final OlapDimensionStats dimensionStats = dimension.createStats();
        indexedDimensionsStats.put(dimension.getName(OlapNameContext.DEFAULT_VALUES), dimensionStats);
        dimensionsStats.add(dimensionStats);
      }
      final List<OlapFactsStats> factsStats = new ArrayList<>();
      if (OlapLoggers.BUILDER.isDebugEnabled()) {
        OlapLoggers.BUILDER.debug("[stats] facts");
      }
      for (int ii = 0, size = cubes.size(); ii < size; ii++) {
        final OlapRegularCube cube = cubes.get(ii);
        factsStats.addAll(cube.createStats(context, indexedDimensionsStats));
      }
      if (OlapLoggers.BUILDER.isDebugEnabled()) {
        OlapLoggers.BUILDER.debug("[stats] others");
      }
      // The remaining memory sizes cover the many-to-many cache, save points, bridges and lookup
      // tables; save points are zero or null when incremental load is off.
      final List<OlapM2MsStats> m2msStats = m2mCache.createStats(getUnresolvedRowsManager());
      final long m2mSize = m2mCache.sizeOf();
      final long savePointsRamSize = incrLoadSizeOf();
      final long bridgeSize = bridgeSizeOf();
      final long lookupTableSize = lookupTableSizeOf();
      final List<OlapSavePointStats> savePoints = createSavePointsStats();
      if (OlapLoggers.BUILDER.isDebugEnabled()) {
        OlapLoggers.BUILDER.debug("[stats] done");
      }
      final OlapSchemaStats stats = new OlapSchemaStats(
          getFullLoadStats(),
          backupTimestamp,
          lastUpdateTimestamp,
          refreshTimestamp,
          name,
          context.getWarnings(),
          timingStats,
          isIncrLoadActive(),
          nonIndexingDimensions,
          dimensionsStats,
          m2msStats,
          factsStats,
          savePointsRamSize,
          m2mSize,
          bridgeSize,
          lookupTableSize,
          savePoints
      );
      if (OlapLoggers.BUILDER.isDebugEnabled()) {
        OlapLoggers.BUILDER.debug("[stats] completed for schema [" + this.name + "] in " + CdTimeUtils.formatMillisEx(startMS));
      }
      if (OlapLoggers.BUILDER.isInfoEnabled()) {
        OlapLoggers.BUILDER.info("[stats] schema statistics\n" + stats.print(true));
      }
      if (OlapLoggers.BUILDER_STATS.isInfoEnabled()) {
        OlapLoggers.BUILDER_STATS.info("[stats] schema statistics\n" + stats.print(false));
      }
      return stats;
    } catch (RuntimeException ex) {
      // Any runtime failure is logged and replaced by statistics that carry one warning, empty
      // lists, zero sizes and the current time, so callers always get an object.
      OlapLoggers.BUILDER.error("[builder] creates schema [" + this.name + "] stats error", ex);
      final List<String> warnings = new ArrayList<>();
      warnings.add("Statistics not available due to an unexpected error (check the logs for more details).");
      final List<String> nonIndexingDimensions = Collections.emptyList();
      final List<OlapDimensionStats> dimensionsStats = Collections.emptyList();
      final List<OlapFactsStats> factsStats = Collections.emptyList();
      final List<OlapM2MsStats> m2msStats = Collections.emptyList();
      final OlapSchemaStats stats = new OlapSchemaStats(
          getFullLoadStats(),
          null,
          new Date(),
          new Date(),
          name,
          warnings,
          timingStats,
          isIncrLoadActive(),
          nonIndexingDimensions,
          dimensionsStats,
          m2msStats,
          factsStats,
          0,
          0,
          0,
          0,
          null
      );
      return stats;
    }
  }

  public long lookupTableSizeOf() {
    return OlapLookupTableSizeHelper.sizeOf(lookupTables.values());
  }

  public long bridgeSizeOf() {
    return bridges.sizeOf();
  }

  public long incrLoadSizeOf() {
    // Zero when incremental load is inactive.
    return incrementalLoad != null ? incrementalLoad.sizeOf() : 0;
  }

  /**
   * Lists dimensions that are flagged for fact indexing but are indexed by no exposed cube, sorted
   * by name; dimensions not flagged for indexing are skipped.
   */
  private List<String> extractNonIndexingDimensions() {
    final Set<OlapDimension> indexingDimensions = new HashSet<>();
    for (final OlapRegularCube cube : cubes) {
      indexingDimensions.addAll(cube.getIndexingDimensions());
    }
    final List<String> nonIndexingDimensions = new ArrayList<>();
    for (final OlapDimension dimension : dimensions) {
      if (!dimension.isFactIndexing()) {
        continue;
      }
      if (indexingDimensions.contains(dimension)) {
        continue;
      }
      nonIndexingDimensions.add(dimension.getName(OlapNameContext.DEFAULT_VALUES));
    }
    nonIndexingDimensions.sort(String::compareTo);
    return nonIndexingDimensions;
  }

  /**
   * Same collection as createStats but with incremental-load variants, and with no failure
   * fallback.
   */
  public OlapIncrLoadStats createIncrLoadStats() {
    final OlapStatsContext context = new OlapStatsContext(getUnresolvedRowsManager());
    final List<OlapDimensionStats> dimensionsStats = new ArrayList<>();
    for (int ii = 0, size = dimensions.size(); ii < size; ii++) {
      final OlapDimension dimension = dimensions.get(ii);
      dimensionsStats.add(dimension.createIncrLoadStats());
    }
    final List<OlapFactsStats> factsStats = new ArrayList<>();
    for (int ii = 0, size = cubes.size(); ii < size; ii++) {
      final OlapRegularCube cube = cubes.get(ii);
      factsStats.addAll(cube.createIncrLoadStats(context));
    }
    final List<OlapM2MsStats> m2msStats = m2mCache.createIncrLoadStats(getUnresolvedRowsManager());
    final List<OlapSavePointStats> savePoints = createSavePointsStats();
    return new OlapIncrLoadStats(
        dimensionsStats,
        m2msStats,
        factsStats,
        savePoints
    );
  }

  @Nullable
  private List<OlapSavePointStats> createSavePointsStats() {
    if (incrementalLoad == null) {
      // Null rather than an empty list marks incremental load as inactive.
      return null; // method contract
    }
    return incrementalLoad.createStats();
  }

  /**
   * A dimension is added once for each of its hierarchies that the tuple dimensionality contains.
   */
  public OlapDimensionality toDimensionality(final OlapTupleDimensionality tupleDimensionality) {
    final OlapDimensionality dim = new OlapDimensionality();
    for (final OlapDimension dimension : dimensions) {
      for (final OlapHierarchy hierarchy : dimension.getHierarchies()) {
        if (tupleDimensionality.isIn(hierarchy)) {
          dim.add(dimension);
        }
      }
    }
    return dim;
  }

  /**
   * The index given to the action is the hierarchy's position within its own dimension, not a
   * schema-wide index; returning false stops the whole walk. For example, if Time has hierarchies
   * Year and Month and only Month is in the dimensionality, the action gets index 1.
   */
  public void forEachHierarchy(final OlapTupleDimensionality tupleDimensionality, final CdActionEx<OlapHierarchy> action) {
    for (final OlapDimension dimension : dimensions) {
      final List<OlapHierarchy> hierarchies = dimension.getHierarchies();
      for (int ii = 0; ii < hierarchies.size(); ii++) {
        final OlapHierarchy hierarchy = hierarchies.get(ii);
        if (tupleDimensionality.isIn(hierarchy)) {
          if (!action.apply(ii, hierarchy)) {
            return;
          }
        }
      }
    }
  }

  public List<OlapHierarchy> getHierarchies(final OlapTupleDimensionality dimensionality) {
    final List<OlapHierarchy> hierarchies = new ArrayList<>();
    // The action always returns true, so every matching hierarchy is collected in schema order.
    forEachHierarchy(dimensionality, new CdActionEx<OlapHierarchy>() {
      @Override
      public boolean apply(final int idx, final OlapHierarchy olapHierarchy) {
        hierarchies.add(olapHierarchy);
        return true; // method contract
      }
    });
    return hierarchies;
  }

  // incremental load
  public void updateIncrLoadSavePoints(final OlapBuilderLoadMeasureGroupContext context, final IOlapBuilderDataTableDef tableDef, final IncrLoadTableSavePoint savePoint) {
    // Requires incremental load to be active, since incrementalLoad is dereferenced directly.
    incrementalLoad.updateIncrLoadSavePoints(context, tableDef, savePoint);
  }

  public void setClusterDef(final S_SchemaDef schemaDef) {
    this.clusterDef = schemaDef;
  }

  public S_SchemaDef getClusterSchemaDef() {
    // Throws when no cluster definition has been set; hasClusterSchemaDef lets callers check
    // first.
    if (clusterDef == null) {
      throw new RuntimeException("internal error: inconsistent schema ( " + getName() + " ) cluster setup");
    }
    return clusterDef;
  }

  public boolean hasClusterSchemaDef() {
    return clusterDef != null;
  }

  // console-backup
  public boolean isBackupActivated() {
    // False when there is no factory; otherwise only the ACTIVE backup type counts.
    return (definitionFactory != null) && (definitionFactory.backup() == BackupType.ACTIVE);
  }

  // console-backup
  public void setBackupDir(final File backupDir, final boolean restoring, @Nullable final M_RestorePartitionManager restoringPartitionManager) {
    this.backupDir = backupDir;
    this.restoring = restoring;
    // During a restore the backup directory's name is stored as the restore timestamp in the
    // schema information, when that information exists.
    if (restoring) {
      if (information != null) {
        information.setRestoreTimestamp(backupDir.getName());
      }
    }
    this.restoringPartitionManager = restoringPartitionManager;
  }

  // console-backup
  @Nullable
  public File getBackupDir() {
    return backupDir;
  }

  public void disableBackupOnError() {
    // Only isBackuping is affected; the backup directory itself is kept, so
    // resetDisableBackupOnError can turn backup back on.
    OlapLoggers.BACKUP.error("[backup] backup disabled (on-error) for schema [" + name + "]");
    this.backupDisabledOnError = true;
  }

  public void resetDisableBackupOnError() {
    OlapLoggers.BACKUP.error("[backup] backup re-activated because of incr. load recoverable error for schema [" + name + "]");
    this.backupDisabledOnError = false;
  }

  public boolean isBackupDisabledOnError() {
    return this.backupDisabledOnError;
  }

  /**
   * Backup runs only when all three hold: not disabled on error, a backup directory is set and no
   * restore is in progress.
   */
  public boolean isBackuping() {
    return (!backupDisabledOnError) && (backupDir != null) && (!restoring);
  }

  public boolean isRestoring() {
    return restoring;
  }

  // console-backup
  public void setRestoring(final boolean restoring, final boolean backupOff) {
    this.restoring = restoring;
    // Ending a restore always drops the partition manager; with backupOff the backup directory is
    // cleared as well, which switches backup off.
    if (!restoring) {
      restoringPartitionManager = null;
    }
    if (!restoring) {
      if (backupOff) {
        OlapLoggers.BACKUP.warn("[backup] backup disabled (from restore params.) for schema [" + name + "]");
        backupDir = null;
      }
    }
  }

  public M_RestorePartitionManager getRestoringPartitionManager() {
    // Only valid while a restore that supplied a partition manager is running.
    if (restoringPartitionManager == null) {
      throw new RuntimeException("internal error : missing restoring partition manager");
    }
    return restoringPartitionManager;
  }

  // console-backup
  public void setRestoreTimestamp(final String timestamp) {
    if (information != null) {
      information.setRestoreTimestamp(timestamp);
    }
  }

  /**
   * The many-to-many cache owns creation and lookup; the commit, save and restore calls below
   * forward to it as well.
   */
  public OlapBuilderM2M getOrCreateMany2Many(final OlapBuilderContext context, final OlapBuilderM2MDef definition) {
    return m2mCache.getOrCreateMany2Many(context, definition);
  }

  public OlapBuilderM2M getMany2Many(final OlapBuilderM2MDef definition) {
    return m2mCache.getMany2Many(definition);
  }

  public void commitMany2ManyDiff() {
    m2mCache.commitDiff();
  }

  public void saveMany2Many(final M_BackupContext context) throws IOException {
    m2mCache.save(context);
  }

  public void restoreMany2Many(M_RestoreContext context) throws IOException {
    m2mCache.restore(context);
  }

  public void commitBridgesDiff() {
    bridges.commitDiff();
  }

  public void saveBridges(final M_BackupContext context) throws IOException {
    bridges.save(context);
  }

  public void restoreBridges(M_RestoreContext context) throws IOException {
    // restore bridges (for setup)
    bridges.restore(context);
    // restore bridges (rebuild resolver cache)
    final IOlapBuilderSchemaDefFactory factory = context.getSchema().getDefinitionFactory();
    // After the maps are restored, a resolver is rebuilt for each bridge link of each cube's facts
    // in the schema definition, using the building maps for full loads rather than the incremental
    // ones.
    factory.getSchemaDefinition()
        .getCubes()
        .forEach(cube -> cube.getFacts()
            .forEach(facts -> {
              final Map<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef> dimensionMap = facts.getDimensionMap();
              dimensionMap.forEach((k, link) -> {
                if (link.isBridge()) {
                  final OlapBridgeDef bridge = link.buildBridge();
                  // Lookup-table bridges have no resolver, matching setupBridges.
                  if (!bridge.isLookupTable(link)) {
                    final List<OlapSingleBridgeBaseMap> maps = bridge.getSingleBridgeDefs().stream()
                        .map(singleBridge -> bridges.getForBuilding(singleBridge, false))
                        .collect(Collectors.toList());
                    final OlapBridgeResolver resolver = new OlapBridgeResolver(maps);
                    bridgeResolvers.put(bridge, resolver);
                  }
                }
              });
            })
        );
  }

  public void setupBridges(Function<String, String> tableNames, final IOlapBuilderDataViewLinksDef link, final OlapBridgeDef bridge) {
    // A null bridge means the link needs no setup.
    if (bridge == null) {
      return;
    }
    // lookup tables are kept apart from the bridge resolvers
    if (bridge.isLookupTable(link)) {
      // setup
      final String tableId = bridge.getLookupTableTableId();
      final IOlapBuilderDataColumnDef from = bridge.getLookupTableFrom();
      final IOlapBuilderDataColumnDef to = bridge.getLookupTableTo();
      final OlapLookupTableKey key = new OlapLookupTableKey(tableId, from);
      // The table-name function is applied only when the table is first created; later calls for
      // the same table id and source column reuse the existing table.
      final OlapLookupTable table = lookupTables.computeIfAbsent(key, key_ -> {
        final String tableName = tableNames.apply(tableId);
        return new OlapLookupTable(tableName, tableId, from);
      });
      // Each link adds its target column, so one lookup table can serve several links.
      table.addTo(to);
    } else {
      // A resolver is created once per bridge definition from the single-bridge maps, each created
      // for setup if not yet present.
      bridgeResolvers.computeIfAbsent(bridge, olapBridge -> {
        final List<OlapSingleBridgeBaseMap> maps = bridge.getSingleBridgeDefs().stream()
            .map(singleBridge -> bridges.getOrCreateForSetup(singleBridge))
            .collect(Collectors.toList());
        return new OlapBridgeResolver(maps);
      });
    }
  }

  public IOlapBuilderTableListener getBridgeTableListenerForBuilding(final OlapBuilderContext context, @Nullable OlapSingleBridgeDef definition) {
    // The incremental map is used only during an incremental load that is also backing up;
    // otherwise the full building map is used.
    final boolean useIncrMap = context.isIncrLoad() && context.isBackuping();
    final OlapSingleBridgeBaseMap singleMap = bridges.getForBuilding(definition, useIncrMap);
    return definition == null
        ? null
        : definition.createListener(singleMap)
        ;
  }

  @Nullable
  public IOlapBridgeResolver getBridgeResolverForFacts(OlapBridgeDef bridge, OlapDimension dimension) {
    if (bridge == null) {
      return null;
    }
    final OlapBridgeResolver resolver = bridgeResolvers.get(bridge);
    if (resolver == null) {
      return null;
    }
    // When the dimension's largest member index allows keying the fact cache by dimension key, the
    // facts resolver is wrapped so that cache lookups go through the regular value lookup with
    // this dimension.
    if (resolver.canUseDimKeyForFactCache(dimension.getFactIndexingHierarchy().getMaxUniqueMemberIndex())) {
      final IOlapBridgeResolver forFacts = resolver.getForFacts();
      // cache values are resolved through the regular lookup
      return new IOlapBridgeResolver() {
        @Override
        public Comparable getValues(OlapDimension dimension, Comparable key, boolean useUnknownMembers) throws OlapBuilderFactSolveRowError {
          return forFacts.getValues(dimension, key, useUnknownMembers);
        }

        // The dimension used here is the one passed to getBridgeResolverForFacts.
        @Override
        public Comparable getValuesForCache(Comparable nativeKeyValue, boolean useUnknownMembers) throws OlapBuilderFactSolveRowError {
          return forFacts.getValues(dimension, nativeKeyValue, useUnknownMembers);
        }
      };
    }
    return resolver.getForFacts();
  }

  public OlapBridgeResolver getResolverForTest(final OlapBridgeDef bridge) {
    return bridge == null ? null : bridgeResolvers.get(bridge);
  }

  public Collection<OlapBridgeDef> getBridgeResolverDefinitions() {
    // Returns a list copied from the map's current keys.
    return Collections.list(bridgeResolvers.keys());
  }

  @Nullable
  public OlapSingleBridgeDef lookupBridgeDefinitions(final String tableId, final List<String> keyColNames, final List<String> valColNames) {
    return bridges.lookupDefinition(tableId, keyColNames, valColNames);
  }

  public Collection<OlapLookupTable> getLookupTables() {
    // A read-only view over the live table values.
    return Collections.unmodifiableCollection(lookupTables.values());
  }

  @Nullable
  public OlapLookupTable getLookupTable(OlapLookupTableKey key) {
    return lookupTables.get(key);
  }

  public void clearMany2ManyAndBridges() {
    // Clears the many-to-many cache, the bridge maps, the resolvers and the lookup tables
    // together, so no resolver is left pointing at cleared maps.
    m2mCache.clear();
    bridges.clear();
    bridgeResolvers.clear();
    lookupTables.clear();
  }

  @Nullable
  public DynamicClassLoader getNativeFunctionsCL() {
    return nativeFunctionsCL;
  }

  public void registerScriptNativeFunctions() {
    // Schemas without a factory have no script, so no loader is created.
    if (definitionFactory == null) {
      return;
    }
    OlapLoggers.BUILDER.info("[native] schema [" + getName() + "] registering SCRIPT native functions");
    // A new loader is created on each call, replacing any previous one and every class it held.
    nativeFunctionsCL = new DynamicClassLoader(getClass().getClassLoader(), 0);
    // The factory's definition is cast to the builder schema type to reach the script and its
    // compiled code.
    final OlapBuilderSchema def = (OlapBuilderSchema) definitionFactory.getSchemaDefinition();
    if (def != null) {
      // load SCRIPT
      final OlapBuilderScript script = def.getScript();
      final List<CompiledCode> codes = script.getCompiledCodes();
      for (final CompiledCode code : codes) {
        OlapLoggers.BUILDER.info("[native] schema [" + getName() + "] registering SCRIPT native functions : " + code.getClassNames());
        nativeFunctionsCL.addCode(code);
      }
    }
  }

  public CompiledCode generateNativeFunctionByteCode(
      final OlapCreateFunctionStatementExecutionContext context,
      final OlapDeclaredFunction function
  ) throws OlapEvaluationException {
    // Only declared functions with a native body can be compiled here.
    final MdxFunctionNativeBodyExpression sourceCode = function.getNativeFunctionSourceCode();
    if (sourceCode == null) {
      throw new RuntimeException("internal error: missing source code for JAVA native function [" + function.getName() + "]");
    }
    try {
      final OlapCompilationExceptionContext errContext = () -> MdxEntityCompiler.createRange(sourceCode);
      final MdxNativeFunctionExpressionCompiler.NativeInfo info = MdxNativeFunctionExpressionCompiler.extractNativeInfo(errContext, sourceCode);
      // The native module must be named "JAVA" or "J", with exact case.
      if (!"JAVA".equals(info.moduleName) && !"J".equals(info.moduleName)) {
        throw new RuntimeException("internal error: not a JAVA native function [" + function.getName() + "]");
      }
      if (definitionFactory == null) {
        throw new RuntimeException("internal error: missing schema [" + getName() + "] definition factory");
      }
      final OlapBuilderSchema def = (OlapBuilderSchema) definitionFactory.getSchemaDefinition();
      if (def == null) {
        throw new RuntimeException("internal error: missing schema [" + getName() + "] definition");
      }
      // The current native loader, which may be null if nothing has been registered yet, is passed
      // to the byte-code generator.
      return OlapBuilderScript.generateNativeByteCode(context, nativeFunctionsCL, function, info);
    } catch (IOException ex) {
      // I/O failures are logged and turned into an evaluation error placed at the function's
      // source range.
      OlapLoggers.MDX_EVALUATION.error("JAVA native function (" + function.getName() + ") error", ex);
      throw new OlapEvaluationException(
          function.getLocationRange(),
          OlapErrorCode.SELECT_EVAL_UNEXPECTED_ERROR,
          "JAVA native function (" + function.getName() + ") IO error : " + ex.getMessage()
      );
    }
  }

  public void registerNativeFunctions(final CompiledCode code) {
    OlapLoggers.BUILDER.info("[native] schema [" + getName() + "] registering native functions : " + code.getClassNames());
    // Unlike registerScriptNativeFunctions, this keeps an existing loader and adds to it, creating
    // one only when none exists.
    if (nativeFunctionsCL == null) {
      nativeFunctionsCL = new DynamicClassLoader(getClass().getClassLoader(), 0);
    }
    nativeFunctionsCL.addCode(code);
  }

  public M_BackupShrinker getBackupShrinker() {
    return backupShrinker;
  }

  public void setBackupShrinker(M_BackupShrinker backupShrinker) {
    this.backupShrinker = backupShrinker;
  }

  public boolean deleteAllCategoryCalculatedMembers(final OlapHierarchy hierarchy) {
    return calcMemberManager.deleteAllCategoryCalculatedMembers(hierarchy);
  }

  public boolean measureHasNullsInFactColumns(final OlapMeasureMember member) {
    return getFactManager(member).measureHasNullsInFactColumns(member);
  }

  public Comparator<String> getLocalizedStringComparator() {
    // Returns null, not a default comparator, when the factory gives no locale, so callers must
    // handle a null result.
    if (localeForStringCompare == null) {
      return null;
    }
    // A collator for the locale is obtained on each call, and its compare method is used as the
    // comparator.
    return Collator.getInstance(localeForStringCompare)::compare;
  }

  public static Comparator<String> getNameComparator(final Locale locale) {
    return Collator.getInstance(locale)::compare;
  }

  /**
   * With a single exposed cube, the names are returned sorted without case and without a prefix.
   * With several cubes each name is prefixed with its cube, for example "Sales:Orders", and only
   * the groups of each cube are sorted.
   */
  public List<String> getLinkingMeasureGroups(final OlapDimension dimension) {
    final List<String> names = new ArrayList<>();
    for (final OlapRegularCube cube : cubes) {
      final IOlapCubeFactsForEval cubeFactManager = cube.getCubeFactManager();
      final List<String> cubeNames = cubeFactManager.getLinkingMeasureGroups(dimension);
      cubeNames.sort(String::compareToIgnoreCase);
      if (cubes.size() == 1) {
        return cubeNames;
      }
      cubeNames.forEach(n -> names.add(cube.getNameX() + ":" + n));
    }
    return names;
  }

  /**
   * Names are "cube.group" in upper case, for example cube Sales with group Orders gives
   * "SALES.ORDERS"; the set removes duplicates.
   */
  public Set<String> getMeasureGroupQNamesU() {
    final Set<String> names = new HashSet<>();
    for (final OlapRegularCube cube : getCubes()) {
      final List<IOlapBuilderBaseFactsDef> cubeFacts = cube.getCubeFacts();
      for (final IOlapBuilderBaseFactsDef facts : cubeFacts) {
        final String qName = cube.getNameX() + "." + facts.getMeasureGroupName();
        names.add(qName.toUpperCase());
      }
    }
    return names;
  }

  public OlapMember getOrCreateValidateMemberMarker() {
    // The constant key means one marker per schema; computeIfAbsent on the concurrent map creates
    // it only on the first call.
    return validateMarkerMember.computeIfAbsent(1, k -> OlapValidateMarkerMember.create(this));
  }

}
