/*
 * Declares what a schema definition factory must provide: identity and descriptive text, many load
 * and cache policy switches, and the building of the actual schema definition from a connection
 * pool with error reporting. Implementations must also be XML serializable and contextual, and
 * they can receive their XML text through setXmlDefinition. The constants fix how schema files are
 * encoded and named. Most members are abstract. The two monitoring flags default to false.
 */
package rallemex.dorvefen.builder.factory.schema;

import rallemex.common.xml.CdXmlSerializable;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.def.IOlapBuilderNamedDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.builder.model.def.OlapBuilderStoragePolicy;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderHierarchyUniqueNameStyle;
import rallemex.dorvefen.builder.type.BackupType;
import rallemex.dorvefen.builder.type.DistinctCountOptimType;
import rallemex.dorvefen.builder.type.MemberPropertyConsistencyCheckType;
import rallemex.dorvefen.builder.type.MembersUpperLowerStrategyType;
import rallemex.dorvefen.builder.type.NonEmptyCachePersistency;
import rallemex.dorvefen.builder.type.NonEmptyCachePolicy;
import rallemex.dorvefen.builder.type.NonEmptyCacheType;
import rallemex.dorvefen.builder.type.SchemaGarbageCollectorType;
import rallemex.dorvefen.contextual.IOlapContextual;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public interface IOlapBuilderSchemaDefFactory extends IOlapBuilderNamedDef, CdXmlSerializable, IOlapContextual {
  String SCHEMA_FILE_ENCODING = "UTF-8";
  String SCHEMA_FILE_EXTENSION = "icc-schema";
  /**
   * The extension with a leading dot, ".icc-schema", ready to be appended to a base file name.
   */
  String SCHEMA_FILE_EXTENSION_X = "." + SCHEMA_FILE_EXTENSION;

  boolean isCubeBased();

  String getSchemaName();

  String getSchemaDescription();

  String getSchemaGroup();

  boolean isLoadOnStartup();

  boolean incrementalLoadActive();

  boolean isAcceptSpaceAsMemberName();

  MembersUpperLowerStrategyType membersUpperLowerCaseStrategy();

  DistinctCountOptimType getDistinctCountOptim();

  IOlapBuilderSchemaDef getSchemaDefinition();

  /**
   * Builds a schema definition using connections from the pool. Problems go to the error manager,
   * or an OlapBuilderErrorException is thrown.
   */
  IOlapBuilderSchemaDef createSchemaDefinition(final OlapBuilderConnectionPool connectionPool, OlapBuilderErrorManager errorManager) throws OlapBuilderErrorException;

  boolean useUnknownMembersInFacts();

  boolean useFactPartitioning();

  SchemaGarbageCollectorType callGarbageCollector();

  MemberPropertyConsistencyCheckType memberPropertyConsistencyCheck();

  NonEmptyCachePolicy nonEmptyCachePolicy();

  NonEmptyCacheType nonEmptyCacheType();

  NonEmptyCachePersistency nonEmptyCachePersistency();

  BackupType backup();

  boolean disableAutoAttributes();

  OlapBuilderStoragePolicy getStoragePolicy();

  boolean isCacheTable();

  OlapBuilderHierarchyUniqueNameStyle getHierarchyUniqueNameStyle();

  /**
   * Defaults to false, so only implementations that override it report monitoring.
   */
  default boolean isMonitoring() {
    return false;
  }
  
  /**
   * Also defaults to false, independently of isMonitoring().
   */
  default boolean isMonitoringUsingSchemaPerms() {
    return false;
  }

  void setXmlDefinition(String xmlDefinition);

  @Nullable
  Locale getLocaleForStringCompare();

  @Nullable
  Locale getSchemaLocalizationFallbackLocale();

  boolean enableReverseLink();
}
