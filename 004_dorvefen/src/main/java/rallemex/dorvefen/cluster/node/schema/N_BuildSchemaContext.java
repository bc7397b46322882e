/*
 * Holds the per-request state of one schema build on a node: the load kind, the schema being
 * built, optional backup and restore handles, the runtime context and the fact contexts for the
 * measure groups. A full load creates a new N_Schema, while every other kind must be given an
 * existing schema; the constructor rejects any other pairing. createFactContext registers fact
 * contexts, and resolveFactContext finds them again, first through the object stored on the ref
 * and then through the map. Progress events go to the request status manager under the client
 * UUID. The dimension and fact-completion callbacks are forwarded to the schema together with this
 * context.
 */
package rallemex.dorvefen.cluster.node.schema;

import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.node.backup.N_BackupManager;
import rallemex.dorvefen.cluster.node.context.N_AbstractContext;
import rallemex.dorvefen.cluster.node.context.N_ApplicationContext;
import rallemex.dorvefen.cluster.node.context.N_DefaultOlapContextLoggers;
import rallemex.dorvefen.cluster.node.context.N_MonitoringOlapContextLoggers;
import rallemex.dorvefen.cluster.node.context.N_OlapContext;
import rallemex.dorvefen.cluster.node.context.N_OlapContextLoggers;
import rallemex.dorvefen.cluster.node.engine.N_RequestStatusManager;
import rallemex.dorvefen.cluster.shared.facts.S_FactPageRef;
import rallemex.dorvefen.cluster.shared.schema.S_BuildFactContextInitData;
import rallemex.dorvefen.cluster.shared.schema.S_BuildFactContextRef;
import rallemex.dorvefen.cluster.shared.schema.S_BuildSchemaContextInitData;
import rallemex.dorvefen.cluster.shared.schema.S_BuildSchemaContextKind;
import rallemex.dorvefen.cluster.shared.schema.S_BuildSchemaContextRef;
import rallemex.dorvefen.cluster.shared.schema.S_HierarchyDimensionality;
import rallemex.dorvefen.cluster.shared.schema.S_HollowUpdate;
import rallemex.dorvefen.cluster.shared.schema.S_IncrLoadDimensionUpdateDef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaDef;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaRef;
import rallemex.dorvefen.configuration.component.OlapEngineComponentConfiguration;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public class N_BuildSchemaContext extends N_AbstractContext implements N_OlapContext {
   private final S_BuildSchemaContextRef ref;
   private final N_OlapContextLoggers loggers;
   private final S_BuildSchemaContextKind kind;
   private final N_Schema schema;
   @Nullable
   private final Object backup;
   @Nullable
   private final Object restore;
   private final OlapRuntimeContext runtimeContext;
   /**
    * Filled only by createFactContext, which rejects a second context for the same ref.
    */
   private final Map<S_BuildFactContextRef, N_BuildFactContext> factContexts;

   public N_BuildSchemaContext(N_ApplicationContext appContext, S_BuildSchemaContextInitData data, @Nullable N_Schema schema) {
      super(appContext, data.getClientUUID());

      // appContext serves getConfiguration, both progress methods, getFileCleaner and
      // restoreFacts.
      this.appContext = appContext;
      factContexts = new ConcurrentHashMap<>();
      ref = data.getRef();
      // Registers this context on its ref, so code holding the ref can reach it.
      ref.setReferenced(this);
      kind = data.getKind();

      S_SchemaDef schemaDef = data.getSchemaDef();
      // Rule: a null schema is valid only for FULL_LOAD, and FULL_LOAD with an existing schema is
      // rejected. For example, INCREMENTAL_LOAD with a null schema throws here.
      if (schema == null) {
         if (kind != S_BuildSchemaContextKind.FULL_LOAD) {
            throw new RuntimeException("internal error: inconsistent build schema [" + schemaDef.getName() + "] [" + kind + "]");
         }

         // A full load builds a fresh schema from the definition in the init data.
         this.schema = new N_Schema(appContext, schemaDef);
      } else {
         if (kind == S_BuildSchemaContextKind.FULL_LOAD) {
            throw new RuntimeException("internal error: inconsistent incr. load build schema [" + schemaDef.getName() + "]");
         }

         this.schema = schema;
      }

      // Backup and restore may each be null; isRestoring and restoreFacts depend only on restore.
      backup = data.getBackup();
      restore = data.getRestore();
      runtimeContext = data.getRuntimeContext();

      // The logger set is chosen once and stays fixed for the life of the context.
      if (data.isMonitoring()) {
         loggers = N_MonitoringOlapContextLoggers.INSTANCE;
      } else {
         loggers = N_DefaultOlapContextLoggers.INSTANCE;
      }
   }

   public OlapEngineComponentConfiguration getConfiguration() {
      return appContext.getConfiguration();
   }

   public OlapRuntimeContext asRuntimeContext() {
      return runtimeContext;
   }

   @Override
   public N_OlapContextLoggers loggers() {
      return loggers;
   }

   /**
    * Each kind test matches a single value, so both isIncrLoad and isLoadPartitions are false for
    * FULL_LOAD.
    */
   public boolean isIncrLoad() {
      return kind == S_BuildSchemaContextKind.INCREMENTAL_LOAD;
   }

   public boolean isLoadPartitions() {
      return kind == S_BuildSchemaContextKind.PARTITION_LOAD;
   }

   public boolean isRestoring() {
      return restore != null;
   }

   @Override
   public void onProgressEvent(String messageTag, Serializable... params) {
      N_RequestStatusManager statusManager = appContext.getRequestStatusManager();
      // Progress is keyed by the client UUID passed to the super constructor, so status updates
      // reach the request of that client.
      statusManager.onRequestProgress(clientUUID, messageTag, params);
   }

   @Override
   public void onProgressPhase(String messageTag, Serializable... params) {
      N_RequestStatusManager statusManager = appContext.getRequestStatusManager();
      statusManager.onRequestProgressPhase(clientUUID, messageTag, params);
   }

   public OlapFileCleaner getFileCleaner() {
      return appContext.getFileCleaner();
   }

   public N_Schema getSchema() {
      return schema;
   }

   public S_SchemaRef getSchemaRef() {
      return schema.getSchemaRef();
   }

   public S_SchemaDef getSchemaDef() {
      return schema.getSchemaDef();
   }

   @Nullable
   public Object getBackup() {
      return backup;
   }

   public void createFactContext(S_BuildFactContextInitData data) {
      S_BuildFactContextRef buildFactContextRef = data.getRef();
      N_BuildFactContext buildFactContext = new N_BuildFactContext(this, data);

      // put returns the previous value, so a duplicate ref is detected in one step. When the
      // exception is thrown, the new context has already replaced the old one in the map and has
      // registered itself on the ref.
      N_BuildFactContext prev = factContexts.put(buildFactContextRef, buildFactContext);
      if (prev != null) {
         throw new RuntimeException("internal error: duplicated build fact schema [" + schema.getName() + "] context setup [" + buildFactContextRef + "] [" + prev + "]");
      }
   }

   public N_BuildFactContext resolveFactContext(S_BuildFactContextRef contextRef) {
      // Fast path: N_BuildFactContext's constructor stores itself on the ref, and the cast relies
      // on that being the only object stored there. The map covers ref instances that only equal
      // the registered one.
      Object referenced = contextRef.getReferenced();
      if (referenced != null) {
         return (N_BuildFactContext)referenced;
      }

      N_BuildFactContext factContext = factContexts.get(contextRef);
      // An unknown ref is an internal error, not a null result.
      if (factContext == null) {
         throw new RuntimeException("internal error: missing build fact schema [" + schema.getName() + "] context [" + contextRef + "]");

      }
      return factContext;
   }

   public void onDimensionChanged(S_IncrLoadDimensionUpdateDef incrLoadUpdate, S_HollowUpdate hollowUpdate) {
      // Each forwarder below passes this context, so the schema works within the current build.
      schema.onDimensionChanged(this, incrLoadUpdate, hollowUpdate);
   }

   public void onProcessTablePartitionCompleted(S_MeasureGroupRef measureGroupRef, S_FactPageRef factPageRef) {
      schema.onProcessTablePartitionCompleted(this, measureGroupRef, factPageRef);
   }

   public void onProcessFactsCompleted(S_MeasureGroupRef measureGroupRef, S_HierarchyDimensionality indexingHierarchies) {
      schema.onProcessFactsCompleted(this, measureGroupRef, indexingHierarchies);
   }

   public void onIncrLoadProcessFactsCompleted(S_MeasureGroupRef measureGroupRef) {
      schema.onIncrLoadProcessFactsCompleted(this, measureGroupRef);
   }

   public void restoreFacts() {
      // Does nothing unless a restore handle was given; otherwise the backup manager restores
      // facts into this build's schema.
      if (restore != null) {
         N_BackupManager backupManager = appContext.getBackupManager();
         backupManager.restoreFacts(restore, schema);
      }
   }
}
