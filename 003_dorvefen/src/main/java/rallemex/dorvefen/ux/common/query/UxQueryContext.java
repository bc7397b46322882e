package rallemex.dorvefen.ux.common.query;

import rallemex.dorvefen.authentication.definition.OlapUserDefinition;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.dorvefen.common.IOlapCancellingContext;
import rallemex.dorvefen.directories.OlapDirectoriesResolved;
import rallemex.dorvefen.directories.OlapEngineDirectoriesResolved;
import rallemex.dorvefen.fs.OlapFile;
import rallemex.dorvefen.fs.OlapFileSystem;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsDashboardsVersion;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsReportingVersion;
import rallemex.dorvefen.gwt.server.reporting.repository.docs.OlapDocsActualRepository;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxScriptCompilationInfo;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.service.manager.GviServiceManager;
import rallemex.dorvefen.pub.authentication.IOlapAuthenticationService;
import rallemex.dorvefen.pub.principal.OlapAnonymousPrincipal;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.server.configuration.DorveFenServerProperties;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerAlertJobDefinition;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenScheduler;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenSchedulerKind;
import rallemex.dorvefen.tenants.OlapTenantDefinition;
import rallemex.dorvefen.tenants.OlapTenantManager;
import rallemex.dorvefen.ux.admin.queries.docs.UxDocsRepositoryType;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseRepository;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaService;
import rallemex.dorvefen.ux.builder.usecase.UxBuilderUseCaseName;
import rallemex.dorvefen.ux.builder.usecase.UxBuilderUseCaseRepository;
import rallemex.dorvefen.ux.common.model.UxModeTypeRepository;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.reply.UxApi;
import rallemex.dorvefen.ux.common.usecase.UxUseCase;
import rallemex.dorvefen.ux.common.usecase.repository.UxConsoleUseCaseRepository;
import rallemex.dorvefen.ux.common.usecase.repository.UxUseCaseRepository;
import rallemex.dorvefen.ux.console.usecase.UxConsoleUseCaseName;
import rallemex.dorvefen.ux.mdx.usecase.UxMdxConsoleUseCaseName;
import rallemex.dorvefen.ux.mdx.usecase.UxMdxConsoleUseCaseRepository;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestContext;

import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * What a UX query sees of its request: the user, its permissions, the server services and the
 * use case repositories of the console applications (created once per request). Server state is
 * read from the request context.
 */
public class UxQueryContext implements IOlapCancellingContext {

    /**
     * All server state is delegated to this request context. The fields below are per request and
     * not synchronized.
     */
    private final UxServerRequestContext context;

    /**
     * Null until setModelTypeSetupInfo is called. Until then isModelTypeSetupInfo answers false
     * for every info.
     */
    @Nullable private Predicate<String> modelTypeSetupInfo;
    @Nullable private UxUseCaseRepository adminUseCases;
    @Nullable private UxUseCaseRepository builderUseCases;
    @Nullable private UxUseCaseRepository schemaBuilderUseCases;
    @Nullable private UxSchemaId schemaBuilderSchemaId;
    @Nullable private UxUseCaseRepository consoleUseCases;
    @Nullable private UxUseCaseRepository mdxConsoleUseCases;

    public UxQueryContext(UxServerRequestContext context) {
        this.context = context;
    }

    /**
     * asServerRequestContext and getDorveFenServerRequestContext return the same object.
     */
    public UxServerRequestContext asServerRequestContext() {
        return context;
    }

    public UxServerRequestContext getDorveFenServerRequestContext() {
        return context;
    }

    // licence

    /**
     * True when the server runs without a licence: queries that do not accept that state answer
     * the unlicensed payload instead of running.
     */
    public boolean isMissing() {
        // Read from the licence content on each call, not cached.
        return context.getOlapEngineComponent().getLixContent().isMissing();
    }

    public boolean isReportServerLicensed() {
        return context.isReportServerLicensed();
    }

    public boolean isDiscussionsLicensed() {
        return context.isDiscussionsLicensed();
    }

    // request

    public UxApi getApi() {
        return context.getApi();
    }

    public boolean isForRestApi() {
        return context.isForRestApi();
    }

    public UxBabylonService getUxBabylonService() {
        return context.getUxBabylonService();
    }

    public OlapBabylonService getOlapBabylonService() {
        return context.getBabylonService();
    }

    /**
     * The same service as getOlapBabylonService.
     */
    public OlapBabylonService getBabylonService() {
        return context.getBabylonService();
    }

    public OlapEngineRequestContext getOlapEngineRequestContext() {
        return context.getOlapEngineRequestContext();
    }

    public OlapEngineComponent getOlapEngineComponent() {
        return context.getOlapEngineComponent();
    }

    public OlapRuntimeContext asRuntimeContext() {
        return context.asRuntimeContext();
    }

    public DorveFenServerSessionContext getSessionContext() {
        return context.getSessionContext();
    }

    public DorveFenServerApplicationContext getApplicationContext() {
        return context.getApplicationContext();
    }

    public DorveFenRequestStatusManager getRequestStatusManager() {
        return context.getRequestStatusManager();
    }

    public DorveFenServerProperties getServerProperties() {
        return context.getServerProperties();
    }

    public String getRequestClientUUID() {
        return context.getRequestClientUUID();
    }

    @Override
    public boolean isCancelling() {
        return context.isCancelling();
    }

    @Override
    public void assertNotCancelling(String message) {
        context.assertNotCancelling(message);
    }

    public boolean isSessionLess() {
        return context.getOlapEngineRequestContext().isSessionLess();
    }

    @Nullable
    public String getBuilderSnapshot() {
        return context.getRequest().getBuilderSnapshot();
    }

    @Nullable
    public OlapEngineMdxScriptCompilationInfo getMdxCompilationInfo() {
        return context.getMdxCompilationInfo();
    }

    // user

    public String getUserName() {
        return context.getUserName();
    }

    public String getUserRoleName() {
        return context.getSessionContext().getUserRoleName();
    }

    public OlapTenant getUserTenant() {
        return context.getUserTenant();
    }

    public String getUserTenantName() {
        // Null when the user has no tenant.
        return getUserTenant() != null ? getUserTenant().getName() : null;
    }

    public boolean isAdministrator() {
        return context.isAdministrator();
    }

    public boolean isAnonymous() {
        // Anonymous is decided only by the class of the session's principal.
        return context.getSessionContext().getUser() instanceof OlapAnonymousPrincipal;
    }

    public OlapRoleApplicationPermissions getApplicationPermissions() {
        return context.getOlapEngineRequestContext().getApplicationPermissions();
    }

    public boolean isAppAdminEnabled() {
        // The admin application follows the monitoring permission.
        return getApplicationPermissions().isMonitoringEnabled();
    }

    public boolean isAppBuilderEnabled() {
        return getApplicationPermissions().isBuilderEnabled();
    }

    public boolean isAppMdxIdeEnabled() {
        return getApplicationPermissions().isMdxIdeEnabled();
    }

    public boolean isAppReportingEnabled() {
        return getApplicationPermissions().isReportingEnabled();
    }

    // server

    public boolean isWithMultiTenant() {
        return context.getApplicationContext().isWithMultiTenant();
    }

    public boolean isInCluster() {
        return context.getOlapEngineRequestContext().isInCluster();
    }

    public boolean isReportV8Enabled() {
        return context.getApplicationContext().getEngine().isReportV8Enabled();
    }

    public boolean isReportVizEnabled() {
        return context.getApplicationContext().getEngine().isReportVizEnabled();
    }

    public boolean isPrintServerActive() {
        // Needs both the print server licence and a print service instance.
        return context.isPrintServerLicensed() && context.getPrintService() != null;
    }

    public boolean isPrintServerSetupOnError() {
        return context.getApplicationContext().getEngine().isPrintServiceSetupOnError();
    }

    public OlapTenantManager getTenantManager() {
        return context.getApplicationContext().getEngine().getTenantManager();
    }

    public OlapDirectoriesResolved getResolvedDirectories() {
        return asRuntimeContext().getDirectoriesResolved();
    }

    public OlapFileSystem getRootFileSystem() {
        return asRuntimeContext().getRootFileSystem();
    }

    public IOlapAuthenticationService getAuthenticationService() {
        return context.getApplicationContext().getAuthenticationService();
    }

    public boolean isAuthServiceEditable() {
        return getAuthenticationService().isEditable();
    }

    /**
     * Decided by the licence content, not by the authentication service.
     */
    public boolean isRolesAvailable() {
        return getOlapEngineComponent().getLixContent().isAccessRightsAvailable();
    }

    public boolean isUserDefinitionWithPassword() {
        return getAuthenticationService().isUserDefinitionWithPassword();
    }

    @Nullable
    public String getUsersRevision() {
        return context.getApplicationContext().getUserRevision();
    }

    public GviServiceManager getGviServiceManager() {
        return getOlapEngineComponent().getGviServiceManager();
    }

    public DorveFenScheduler getScheduler(DorveFenSchedulerKind kind) {
        return context.getApplicationContext().getEngine().getScheduler(kind);
    }

    public UxBuilderSchemaService getPersistentSchemaService() {
        // A new service is created on each call.
        return new UxBuilderSchemaService(this);
    }

    public String getMimeTypeByExtension(String fileName) {
        return getDocsRepository().getMimeTypeByExtension(fileName);
    }

    /**
     * A schema definition file (relative to the cubes directory of the user's tenant); null when
     * there is no such file (or, forUX, when it is not a schema definition).
     */
    @Nullable
    public OlapFile createSchemaFactoryFile(boolean forUX, String schemaFile) {
        OlapEngineDirectoriesResolved directories = asRuntimeContext().getEngineDirectoriesResolved();
        // The path is resolved against the cubes directory of this runtime context's engine
        // directories. A directory or a missing file gives null.
        OlapFile file = OlapFileSystem.createFileSystem(directories.getVfs(), directories.getCubesDirectory()).create(schemaFile);
        if (!file.isFile() || (forUX && !file.getName().endsWith(IOlapBuilderSchemaDefFactory.SCHEMA_FILE_EXTENSION_X))) {
            return null;
        }
        return file;
    }

    public void dumpSchemaIndex(String schemaName) {
        getOlapEngineComponent().dumpSchemaIndex(getOlapEngineRequestContext(), schemaName);
    }

    // docs

    public OlapDocsActualRepository getDocsRepository() {
        return context.getApplicationContext().getDocsRepository(asRuntimeContext());
    }

    public OlapDocsRepository getDocsRepository(UxDocsRepositoryType type) {
        return context.getDocsRepository(type);
    }

    public IOlapDocsRequestContext createDocsRequestContext() {
        // No user name and no administrator rights.
        return createDocsRequestContext(null, false);
    }

    public IOlapDocsRequestContext createDocsRequestContext(@Nullable String userName, boolean asAdministrator) {
        return context.createDocsRequestContext(userName, asAdministrator);
    }

    public IOlapDocsRequestContext createRepositoryContext() {
        return createRepositoryContext(false);
    }

    public IOlapDocsRequestContext createRepositoryContext(boolean asAdministrator) {
        // The same as a docs request context without a user name.
        return createDocsRequestContext(null, asAdministrator);
    }

    @Nullable
    public OlapDocsDashboardsVersion getActiveDashboardsVersion(OlapTenantDefinition tenant) {
        return context.getActiveDashboardsVersion(tenant);
    }

    @Nullable
    public OlapDocsReportingVersion getActiveReportingVersion(OlapTenantDefinition tenant) {
        return context.getActiveReportingVersion(tenant);
    }

    // models

    public UxModeTypeRepository getUxModelTypeRepository() {
        // The repository belongs to the engine, so types registered through it are seen by every
        // request.
        return context.getApplicationContext().getEngine().getUxModelTypeRepository();
    }

    /**
     * Tells the model types set up during this request which optional setup applies (e.g. the
     * password kind of a user definition).
     */
    public void setModelTypeSetupInfo(Predicate<String> setupInfo) {
        // Replaces any earlier predicate for all later model setups in this request.
        this.modelTypeSetupInfo = setupInfo;
    }

    public boolean isModelTypeSetupInfo(String info) {
        return modelTypeSetupInfo != null && modelTypeSetupInfo.test(info);
    }

    public UxModel convertToUxModel(int revNumber, OlapUserDefinition user) {
        // A null owner marks a top-level model.
        return getUxModelTypeRepository().convertToUxModel(this, revNumber, null, user);
    }

    public UxModel convertToUxModel(int revNumber, DorveFenSchedulerAlertJobDefinition alert) {
        return getUxModelTypeRepository().convertToUxModel(this, revNumber, null, alert);
    }

    public Object convertToServerModel(UxModel model) {
        return getUxModelTypeRepository().convertToServerModel(this, model);
    }

    // use cases

    public UxUseCaseRepository getOrCreateAdminUseCaseRepository() {
        // Created lazily, once per query context. The check is not synchronized.
        if (adminUseCases == null) {
            adminUseCases = new UxAdminUseCaseRepository(this);
        }
        return adminUseCases;
    }

    public UxUseCaseRepository getOrCreateBuilderUseCaseRepository() {
        if (builderUseCases == null) {
            // A null schema id means the builder repository is not bound to a schema.
            builderUseCases = new UxBuilderUseCaseRepository(this, null);
        }
        return builderUseCases;
    }

    public UxUseCaseRepository getOrCreateSchemaBuilderUseCaseRepository(UxSchemaId schemaId) {
        // Only the last schema id is cached. Asking for schemas A, B, then A again creates three
        // repositories.
        if (schemaBuilderUseCases == null || !schemaId.equals(schemaBuilderSchemaId)) {
            schemaBuilderUseCases = new UxBuilderUseCaseRepository(this, schemaId);
            schemaBuilderSchemaId = schemaId;
        }
        return schemaBuilderUseCases;
    }

    public UxUseCaseRepository getOrCreateConsoleUseCaseRepository() {
        if (consoleUseCases == null) {
            consoleUseCases = new UxConsoleUseCaseRepository(this);
        }
        return consoleUseCases;
    }

    public UxUseCaseRepository getOrCreateMdxConsoleUseCaseRepository() {
        if (mdxConsoleUseCases == null) {
            mdxConsoleUseCases = new UxMdxConsoleUseCaseRepository(this);
        }
        return mdxConsoleUseCases;
    }

    // The use case of that name from the repository of its application; null when the user may
    // not run it.

    @Nullable
    public UxUseCase getUseCase(UxAdminUseCaseName name) {
        return getOrCreateAdminUseCaseRepository().getUseCase(name);
    }

    @Nullable
    public UxUseCase getUseCase(UxBuilderUseCaseName name) {
        return getOrCreateBuilderUseCaseRepository().getUseCase(name);
    }

    @Nullable
    public UxUseCase getUseCase(UxConsoleUseCaseName name) {
        return getOrCreateConsoleUseCaseRepository().getUseCase(name);
    }

    @Nullable
    public UxUseCase getUseCase(UxMdxConsoleUseCaseName name) {
        return getOrCreateMdxConsoleUseCaseRepository().getUseCase(name);
    }
}
