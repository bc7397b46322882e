/*
 * Snapshot of the schema-level settings of a builder schema definition. The public constructor
 * copies each setting out of an OlapBuilderSchema into a field, and update writes every field back
 * into a definition, so the usual flow is to read from one definition, change fields, then call
 * update. The CdProperty constants name these same settings as read-write properties owned by this
 * class. When adding a setting, keep four places in step: the constant, the field, the read in the
 * constructor and the write in update.
 */
package rallemex.dorvefen.ux.builder.model;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.model.def.OlapBuilderStoragePolicy;
import rallemex.dorvefen.builder.model.impl.OlapBuilderSchema;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderHierarchyUniqueNameStyle;
import rallemex.dorvefen.builder.type.BackupType;
import rallemex.dorvefen.builder.type.DistinctCountOptimType;
import rallemex.dorvefen.builder.type.MemberPropertyConsistencyCheckType;
import rallemex.dorvefen.builder.type.MembersUpperLowerStrategyType;
import rallemex.dorvefen.builder.type.NonEmptyCachePersistency;
import rallemex.dorvefen.builder.type.NonEmptyCachePolicy;
import rallemex.dorvefen.builder.type.NonEmptyCacheType;
import rallemex.dorvefen.builder.type.SchemaGarbageCollectorType;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class UxBuilderSchemaProps {
	/**
	 * Each key string here equals the name of the field holding that setting, such as "name" for
	 * the name field.
	 */
	public static final CdProperty NAME = new CdReadWriteProperty(UxBuilderSchemaProps.class, "name");
	public static final CdProperty DESCRIPTION = new CdReadWriteProperty(UxBuilderSchemaProps.class, "description");
	public static final CdProperty GROUP = new CdReadWriteProperty(UxBuilderSchemaProps.class, "group");
	public static final CdProperty LOAD_ON_STARTUP = new CdReadWriteProperty(UxBuilderSchemaProps.class, "loadOnStartup");
	public static final CdProperty ACTIVATE_INCREMENTAL_LOAD = new CdReadWriteProperty(UxBuilderSchemaProps.class, "activateIncrementalLoad");
	public static final CdProperty USE_UNKNOWN_MEMBERS_IN_FACTS = new CdReadWriteProperty(UxBuilderSchemaProps.class, "useUnknownMembersInFacts");
	public static final CdProperty DISTINCT_COUNT_OPTIM = new CdReadWriteProperty(UxBuilderSchemaProps.class, "distinctCountOptim");
	public static final CdProperty AUTO_CLEANUP_TABLE_COLUMNS = new CdReadWriteProperty(UxBuilderSchemaProps.class, "autoCleanUpTableColumns");
	public static final CdProperty ACCEPT_SPACE_AS_MEMBER_NAME = new CdReadWriteProperty(UxBuilderSchemaProps.class, "acceptSpaceAsMemberName");
	public static final CdProperty USE_FACT_PARTITIONING = new CdReadWriteProperty(UxBuilderSchemaProps.class, "useFactPartitioning");
	public static final CdProperty CALL_GARBAGE_COLLECTOR = new CdReadWriteProperty(UxBuilderSchemaProps.class, "callGarbageCollector");
	public static final CdProperty MEMBER_PROPERTY_CONSISTENCY_CHECK = new CdReadWriteProperty(UxBuilderSchemaProps.class, "memberPropertyConsistencyCheck");
	public static final CdProperty BACKUP = new CdReadWriteProperty(UxBuilderSchemaProps.class, "backup");
	public static final CdProperty DISABLE_AUTO_ATTRIBUTES = new CdReadWriteProperty(UxBuilderSchemaProps.class, "disableAutoAttributes");
	public static final CdProperty REVERSE_LINK = new CdReadWriteProperty(UxBuilderSchemaProps.class, "reverseLink");
	public static final CdProperty NON_EMPTY_CACHE_POLICY = new CdReadWriteProperty(UxBuilderSchemaProps.class, "nonEmptyCachePolicy");
	public static final CdProperty NON_EMPTY_CACHE_TYPE = new CdReadWriteProperty(UxBuilderSchemaProps.class, "nonEmptyCacheType");
	public static final CdProperty NON_EMPTY_CACHE_PERSISTENCY = new CdReadWriteProperty(UxBuilderSchemaProps.class, "nonEmptyCachePersistency");
	/**
	 * The constant is named MMFACTS, but its key is "mmapFacts", and the key, not the constant
	 * name, matches the field.
	 */
	public static final CdProperty MMFACTS = new CdReadWriteProperty(UxBuilderSchemaProps.class, "mmapFacts");
	public static final CdProperty STORAGE_POLICY = new CdReadWriteProperty(UxBuilderSchemaProps.class, "storagePolicy");
	public static final CdProperty CACHE_TABLE = new CdReadWriteProperty(UxBuilderSchemaProps.class, "cacheTable");
	public static final CdProperty HIERARCHY_UNIQUE_NAME_STYLE = new CdReadWriteProperty(
		UxBuilderSchemaProps.class, "hierarchyUniqueNameStyle");
	public static final CdProperty LOCALE_FOR_STRING_COMPARE = new CdReadWriteProperty(UxBuilderSchemaProps.class,
			"localeForStringCompare");
	public static final CdProperty SCHEMA_LOCALIZATION_FALLBACK_LOCALE = new CdReadWriteProperty(
			UxBuilderSchemaProps.class, "schemaLocalizationFallbackLocale");
	public static final CdProperty MEMBERS_UPPER_LOWER_CASE_STRATEGY = new CdReadWriteProperty(UxBuilderSchemaProps.class,
			"membersUpperLowerCaseStrategy");

	/**
	 * Plain text settings; the copy constructor takes whatever the definition returns, including
	 * null.
	 */
	private String name;
	private String description;
	private String group;
	/**
	 * This setting and mmapFacts, cacheTable and reverseLink are boxed Booleans and can hold null.
	 * The primitive boolean fields always hold true or false.
	 */
	private Boolean loadOnStartup;

	/**
	 * Primitive fields default to false when the object is built through the protected
	 * constructor.
	 */
	private boolean activateIncrementalLoad;
	private boolean useUnknownMembersInFacts;
	private DistinctCountOptimType distinctCountOptim;
	private boolean autoCleanUpTableColumns;
	private boolean acceptSpaceAsMemberName;
	private boolean useFactPartitioning;
	private SchemaGarbageCollectorType callGarbageCollector;
	private MemberPropertyConsistencyCheckType memberPropertyConsistencyCheck;
	private BackupType backup;
	private boolean disableAutoAttributes;
	private NonEmptyCachePolicy nonEmptyCachePolicy;
	private NonEmptyCacheType nonEmptyCacheType;
	private NonEmptyCachePersistency nonEmptyCachePersistency;
	private Boolean mmapFacts;
	private OlapBuilderStoragePolicy storagePolicy;
	private Boolean cacheTable;
	private OlapBuilderHierarchyUniqueNameStyle hierarchyUniqueNameStyle;
	/**
	 * Marked nullable: an absent fallback locale is a valid value and is written back as null by
	 * update.
	 */
	@Nullable
	private Locale schemaLocalizationFallbackLocale;
	private Locale localeForStringCompare;
	private Boolean reverseLink;
	private MembersUpperLowerStrategyType membersUpperLowerCaseStrategy;

	/**
	 * Leaves every field at its Java default: null for objects and boxed values, false for
	 * primitives. Calling update on such an instance would write those defaults into the
	 * definition.
	 */
	protected UxBuilderSchemaProps() {
		super();
	}

	/**
	 * The definition's accessors follow mixed styles: trailing underscores, get prefixes and plain
	 * names. Each setting therefore has to be matched by hand with its write in update.
	 */
	public UxBuilderSchemaProps(final OlapBuilderSchema definition) {
		super();
		this.name = definition.name_();
		this.description = definition.description_();
		this.group = definition.group_();
		this.loadOnStartup = definition.loadOnStartup_();
		this.activateIncrementalLoad = definition.activateIncrementalLoad_();
		this.useUnknownMembersInFacts = definition.useUnknownMembersInFacts_();
		this.distinctCountOptim = definition.distinctCountOptim_();
		this.autoCleanUpTableColumns = definition.autoCleanUpTableColumns_();
		// This getter has no trailing underscore, while its write in update uses
		// setAcceptSpaceAsMemberName.
		this.acceptSpaceAsMemberName = definition.acceptSpaceAsMemberName();
		this.useFactPartitioning = definition.useFactPartitioning_();
		this.callGarbageCollector = definition.callGarbageCollector_();
		this.memberPropertyConsistencyCheck = definition.memberPropertyConsistencyCheck_();
		this.backup = definition.backup_();
		// This is read through disableAutoAttributes() but written through
		// disableAutoAttributes_().
		this.disableAutoAttributes = definition.disableAutoAttributes();
		this.nonEmptyCachePolicy = definition.nonEmptyCachePolicy_();
		this.nonEmptyCacheType = definition.nonEmptyCacheType_();
		this.nonEmptyCachePersistency = definition.nonEmptyCachePersistency_();
		this.mmapFacts = definition.mmapFacts_();
		this.storagePolicy = definition.storagePolicy_();
		this.cacheTable = definition.cacheTable_();
		this.hierarchyUniqueNameStyle = definition.hierarchyUniqueNameStyle_();
		this.localeForStringCompare = definition.getLocaleForStringCompare();
		this.schemaLocalizationFallbackLocale = definition.getSchemaLocalizationFallbackLocale();
		// The reverse link setting is read from enableReverseLink() and written with
		// setReverseLink, so the two accessor names differ.
		this.reverseLink = definition.enableReverseLink();
		// The upper/lower case strategy is read without a prefix and written with
		// setMembersUpperLowerCaseStrategy.
		this.membersUpperLowerCaseStrategy = definition.membersUpperLowerCaseStrategy();
	}

	/**
	 * Overwrites every setting held here, not only the changed ones, so a field never set after
	 * the protected constructor replaces the definition's value with a default. The target need
	 * not be the definition the snapshot was read from, which lets settings be copied between
	 * schemas.
	 */
	public void update(final OlapBuilderSchema definition) {
		definition.name_(this.name);
		definition.description_(this.description);
		definition.group_(this.group);
		// A boxed value is handed to the definition's setter as it is, including null.
		definition.loadOnStartup_(this.loadOnStartup);
		definition.activateIncrementalLoad_(this.activateIncrementalLoad);
		definition.useUnknownMembersInFacts_(this.useUnknownMembersInFacts);
		definition.distinctCountOptim_(this.distinctCountOptim);
		definition.autoCleanUpTableColumns_(this.autoCleanUpTableColumns);
		definition.setAcceptSpaceAsMemberName(this.acceptSpaceAsMemberName);
		definition.useFactPartitioning_(this.useFactPartitioning);
		definition.callGarbageCollector_(this.callGarbageCollector);
		definition.memberPropertyConsistencyCheck_(this.memberPropertyConsistencyCheck);
		definition.backup_(this.backup);
		definition.disableAutoAttributes_(this.disableAutoAttributes);
		definition.nonEmptyCachePolicy_(this.nonEmptyCachePolicy);
		definition.nonEmptyCacheType_(this.nonEmptyCacheType);
		definition.nonEmptyCachePersistency_(this.nonEmptyCachePersistency);
		definition.mmapFacts_(this.mmapFacts);
		definition.storagePolicy_(this.storagePolicy);
		definition.cacheTable_(this.cacheTable);
		definition.hierarchyUniqueNameStyle_(this.hierarchyUniqueNameStyle);
		// Locale settings are passed as they are; the fallback locale may be null.
		definition.setLocaleForStringCompare(this.localeForStringCompare);
		definition.schemaLocalizationFallbackLocale_(this.schemaLocalizationFallbackLocale);
		definition.setReverseLink(this.reverseLink);
		definition.setMembersUpperLowerCaseStrategy(this.membersUpperLowerCaseStrategy);
	}

}
