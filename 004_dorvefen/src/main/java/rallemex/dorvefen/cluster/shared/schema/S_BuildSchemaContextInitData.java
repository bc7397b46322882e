/*
 * Immutable holder of everything a schema-build context needs to start: the request it came from,
 * the client id, the resolved schema definition, the monitoring flag, the load kind, optional
 * backup and restore objects and the runtime context. S_BuildSchemaContextRef.createObjectInitData
 * creates it after choosing the schema definition for the load kind. All fields are final and are
 * only read back through getters.
 */
package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import org.jetbrains.annotations.Nullable;

public class S_BuildSchemaContextInitData {
  /**
   * Back-reference to the request object that built this data. createObjectInitData passes itself
   * here.
   */
  private final S_BuildSchemaContextRef ref;
  private final String clientUUID;
  private final S_SchemaDef schemaDef;
  private final boolean isMonitoring;
  private final S_BuildSchemaContextKind kind;
  /**
   * Null when no backup object was supplied, so callers must check before use. The same holds for
   * restore.
   */
  @Nullable
  private final Object backup;
  @Nullable
  private final Object restore;
  private final OlapRuntimeContext runtimeContext;

  public S_BuildSchemaContextInitData(S_BuildSchemaContextRef ref, String clientUUID,
                                      S_SchemaDef schemaDef, boolean isMonitoring, S_BuildSchemaContextKind kind,
                                      @Nullable Object backup, @Nullable Object restore,
                                      OlapRuntimeContext runtimeContext) {
    this.ref = ref;
    this.clientUUID = clientUUID;
    this.schemaDef = schemaDef;
    this.isMonitoring = isMonitoring;
    this.kind = kind;
    this.backup = backup;
    this.restore = restore;
    this.runtimeContext = runtimeContext;
  }

  public S_BuildSchemaContextRef getRef() {
    return ref;
  }

  public String getClientUUID() {
    return clientUUID;
  }

  public S_SchemaDef getSchemaDef() {
    return schemaDef;
  }

  public boolean isMonitoring() {
    return isMonitoring;
  }

  public S_BuildSchemaContextKind getKind() {
    return kind;
  }

  @Nullable
  public Object getBackup() {
    return backup;
  }

  @Nullable
  public Object getRestore() {
    return restore;
  }

  public OlapRuntimeContext getRuntimeContext() {
    return runtimeContext;
  }
}
