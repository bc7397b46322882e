package rallemex.dorvefen.cluster.node.context;

import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.node.backup.N_BackupManager;
import rallemex.dorvefen.cluster.node.engine.N_CacheEventListener;
import rallemex.dorvefen.cluster.node.engine.N_RequestStatusManager;
import rallemex.dorvefen.cluster.node.perms.N_SecurityPermissionsManager;
import rallemex.dorvefen.cluster.shared.perms.S_FactPermsDef;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaRef;
import rallemex.dorvefen.configuration.component.OlapEngineComponentConfiguration;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the node engine shares with all its contexts: configuration, file cleaner, request status,
 * backup manager and the listeners of the schema events (the security permissions first).
 */
public class N_ApplicationContext implements N_CacheEventListener {

    private final OlapEngineComponentConfiguration configuration;
    private final OlapFileCleaner fileCleaner;
    private final N_RequestStatusManager requestStatusManager;
    private final N_BackupManager backupManager;
    /**
     * Created here rather than passed in, and registered as the first listener so permissions
     * change before the other listeners hear of a schema event.
     */
    private final N_SecurityPermissionsManager securityPermissionsManager = new N_SecurityPermissionsManager();
    /**
     * Copy-on-write, so listeners can be added during a dispatch; each dispatch walks a snapshot.
     */
    private final List<N_CacheEventListener> listeners = new CopyOnWriteArrayList<>();

    public N_ApplicationContext(OlapEngineComponentConfiguration configuration, OlapFileCleaner fileCleaner,
                                N_RequestStatusManager requestStatusManager, N_BackupManager backupManager) {
        this.configuration = configuration;
        this.fileCleaner = fileCleaner;
        this.requestStatusManager = requestStatusManager;
        this.backupManager = backupManager;
        // This must stay the first add, because listeners are called in insertion order.
        this.listeners.add(securityPermissionsManager);
    }

    public OlapEngineComponentConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Shortcut to the configuration's properties.
     */
    public OlapProperties getOlapEngineProperties() {
        return configuration.getProperties();
    }

    public OlapFileCleaner getFileCleaner() {
        return fileCleaner;
    }

    public N_RequestStatusManager getRequestStatusManager() {
        return requestStatusManager;
    }

    public N_BackupManager getBackupManager() {
        return backupManager;
    }

    public N_SecurityPermissionsManager getSecurityPermissionsManager() {
        return securityPermissionsManager;
    }

    @Override
    public void onSchemaLoadedDone(S_SchemaRef schemaRef) {
        // Every event goes to the listeners in order. An exception from one listener stops the
        // dispatch, and the later listeners miss that event.
        listeners.forEach(listener -> listener.onSchemaLoadedDone(schemaRef));
    }

    @Override
    public void onSchemaLoaded(S_SchemaRef schemaRef) {
        listeners.forEach(listener -> listener.onSchemaLoaded(schemaRef));
    }

    @Override
    public void onSchemaLoadedOnError(S_SchemaRef schemaRef) {
        listeners.forEach(listener -> listener.onSchemaLoadedOnError(schemaRef));
    }

    @Override
    public void onSchemaIncrLoaded(S_SchemaRef schemaRef) {
        listeners.forEach(listener -> listener.onSchemaIncrLoaded(schemaRef));
    }

    @Override
    public void onSchemaIncrLoadedOnError(S_SchemaRef schemaRef) {
        listeners.forEach(listener -> listener.onSchemaIncrLoadedOnError(schemaRef));
    }

    @Override
    public void onSchemaPartitionsUnloaded(S_SchemaRef schemaRef) {
        listeners.forEach(listener -> listener.onSchemaPartitionsUnloaded(schemaRef));
    }

    @Override
    public void onSchemaPartitionsLoaded(S_SchemaRef schemaRef) {
        listeners.forEach(listener -> listener.onSchemaPartitionsLoaded(schemaRef));
    }

    @Override
    public void onSchemaPartitionsLoadedOnError(S_SchemaRef schemaRef) {
        listeners.forEach(listener -> listener.onSchemaPartitionsLoadedOnError(schemaRef));
    }

    @Override
    public void onSchemaScriptStatementApplied(S_SchemaRef schemaRef) {
        listeners.forEach(listener -> listener.onSchemaScriptStatementApplied(schemaRef));
    }

    @Override
    public void onSchemaUnloaded(S_SchemaRef schemaRef) {
        listeners.forEach(listener -> listener.onSchemaUnloaded(schemaRef));
    }

    @Override
    public void onSchemaSecurityAllPermissionsRemoved(S_SchemaRef schemaRef) {
        listeners.forEach(listener -> listener.onSchemaSecurityAllPermissionsRemoved(schemaRef));
    }

    @Override
    public void onSchemaSecurityPermissionsSwitched(S_SchemaRef schemaRef, String name, S_FactPermsDef permsDef) {
        // The permissions manager, registered first, receives the switched definition before any
        // other listener.
        listeners.forEach(listener -> listener.onSchemaSecurityPermissionsSwitched(schemaRef, name, permsDef));
    }
}
