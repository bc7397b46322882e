/*
 * Describes one schema-build request and turns it into init data for the build context. Each
 * instance takes the next value of a static counter as its id and passes it, with the schema name,
 * to S_ContextRef. createObjectInitData picks the schema definition by load kind. A full load
 * builds a fresh definition from the schema's cluster ref, definition factory and dimensions plus
 * the two fact factories supplied by the caller. Incremental and partition loads reuse the cluster
 * schema definition already held by the schema.
 */
package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.cluster.master.schema.M_SchemaDefFactory;
import rallemex.dorvefen.cluster.shared.common.S_ContextRef;
import rallemex.dorvefen.cluster.shared.facts.bitmap.S_FactBitmapContainerFactory;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.Nullable;

public class S_BuildSchemaContextRef extends S_ContextRef {
  /**
   * Shared by all instances. getAndIncrement in the constructor hands out 0, 1, 2 … in creation
   * order, and ids stay distinct even when instances are constructed concurrently.
   */
  private final static AtomicLong NEXT_UID = new AtomicLong(0);
  private final String m_clientUUID;
  private final S_BuildSchemaContextKind m_kind;
  private final OlapSchema m_schema;
  @Nullable
  private final Object m_backup;
  @Nullable
  private final Object m_restore;
  private final OlapRuntimeContext runtimeContext;

  public S_BuildSchemaContextRef(String clientUUID, S_BuildSchemaContextKind kind,
                                 OlapSchema schema, @Nullable Object backup, @Nullable Object restore,
                                 OlapRuntimeContext runtimeContext) {
    super(schema.getName(), NEXT_UID.getAndIncrement());
    m_clientUUID = clientUUID;
    m_kind = kind;
    m_schema = schema;
    m_backup = backup;
    m_restore = restore;
    this.runtimeContext = runtimeContext;
  }

  /**
   * The factory arguments are read only for FULL_LOAD, where each must be non-null or a
   * RuntimeException is thrown. Incremental and partition loads ignore them. Any kind without a
   * case here reaches the default branch and throws.
   */
  public S_BuildSchemaContextInitData createObjectInitData(
      @Nullable IOlapFactListFactory factsColumnListFactory,
      @Nullable S_FactBitmapContainerFactory factsBitmapContainerFactory) {
    S_SchemaDef schemaDef;
    switch (m_kind) {
      case FULL_LOAD: {
        if (factsColumnListFactory == null) {
          throw new RuntimeException(
              "internal error: schema [" + m_schema.getName() + "] missing facts column factory"
          );
        }

        if (factsBitmapContainerFactory == null) {
          throw new RuntimeException(
              "internal error: schema [" + m_schema.getName() + "] missing facts index factory"
          );
        }

        schemaDef = M_SchemaDefFactory.createSchemaDef(
            m_schema.getClusterRef(),
            m_schema.getName(), m_schema.getDefinitionFactory(),
            m_schema.getDimensions(), factsColumnListFactory,
            factsBitmapContainerFactory
        );
      } break;

      case INCREMENTAL_LOAD: {
        // These load kinds do not create a definition, so the schema must already hold one.
        // Otherwise the request fails before any init data is built.
        if (!m_schema.hasClusterSchemaDef()) {
          throw new RuntimeException(
              "internal error: incr. load [" + m_schema.getName() + "] missing cluster schema definition"
          );
        }

        schemaDef = m_schema.getClusterSchemaDef();
      } break;

      case PARTITION_LOAD: {
        if (!m_schema.hasClusterSchemaDef()) {
          throw new RuntimeException(
              "internal error: partition load [" + m_schema.getName() + "] missing cluster schema definition"
          );
        }

        schemaDef = m_schema.getClusterSchemaDef();
      } break;

      default:
        throw new RuntimeException(
            "internal error: unexpected load kind [" + m_kind + "]"
        );
    }

    // The monitoring flag is read from the schema now, at this call, not when the ref was
    // constructed.
    return new S_BuildSchemaContextInitData(
        this, m_clientUUID, schemaDef,
        m_schema.isMonitoring(), m_kind,
        m_backup, m_restore, runtimeContext
    );
  }
}
