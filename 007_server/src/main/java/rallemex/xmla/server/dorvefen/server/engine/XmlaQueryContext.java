package rallemex.xmla.server.dorvefen.server.engine;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.xmla.CdXmlaCaller;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapEngineSessionContext;
import rallemex.dorvefen.olap.component.mdx.ICompilationInfo;
import rallemex.dorvefen.olap.component.naming.OlapRequestNamesContext;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.eval.set.OlapSetDeclaration;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.pub.authorization.IOlapPermissionsService;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.proxy.IXmlaRequestContext;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * XMLA Request Context
 *
 */
public class XmlaQueryContext implements IXmlaRequestContext<XmlaQuerySessionContext> {
    @Nullable
    private final XmlaQuerySessionContext xmlaQuerySessionContext;
    private final IOlapPermissionsService rolePermissionsService;

    private final XmlaServerProxy xmlaEngine;

    @Nullable
    private final Map httpParameters;

    private final CdXmlaCaller caller;

    /**
     * Set after construction; getOlapEngineRequestContext throws until setOlapEngineRequestContext
     * has been called.
     */
    private OlapEngineRequestContext olapEngineRequestContext;

    @Nullable
    private File schemaFactoryFile;

    /**
     * Only a flag and a slot for the result; this class never reads keepLastResult itself.
     */
    private boolean keepLastResult;
    private OlapResSelectStatementDataSet lastResult;

    @Nullable
    private ICompilationInfo mdxCompilationInfo;

    public XmlaQueryContext(
            @Nullable XmlaQuerySessionContext xmlaQuerySessionContext,
            IOlapPermissionsService rolePermissionsService,
            XmlaServerProxy xmlaEngine,
            Map httpParameters,
            CdXmlaCaller caller) {
        this.xmlaQuerySessionContext = xmlaQuerySessionContext;
        this.rolePermissionsService = rolePermissionsService;
        this.xmlaEngine = xmlaEngine;
        this.httpParameters = httpParameters;
        this.caller = caller;
    }

    public CdXmlaCaller getXmlaCaller() {
        return this.caller;
    }

    /**
     * Builds the key from the caller on every call, not from a stored value.
     */
    public CdXmlaCaller getBehaviorsForResultStoreKey() {
        return this.caller.toResultStoreKey();
    }

    /**
     * gets the current session context
     *
     * @return the context
     */
    @Nullable
    public XmlaQuerySessionContext getXmlaQuerySessionContext() {
        return xmlaQuerySessionContext;
    }

    /**
     * gets the role permissions service, if any
     *
     * @return the service
     */
    public IOlapPermissionsService getRolePermissionsService() {
        return rolePermissionsService;
    }

    /**
     * gets the current session id
     *
     * @return the id, if any
     */
    public String getSessionId() {
        // Returns null when the context was built without a session.
        return xmlaQuerySessionContext != null ? xmlaQuerySessionContext.getSessionId() : null;
    }

    /**
     * gets the MDX engine
     *
     * @return the engine
     */
    public XmlaServerProxy getXmlaEngine() {
        return xmlaEngine;
    }

    /**
     * gets the current OLAP request context
     * <p>
     *
     * @return the context
     */
    public OlapEngineRequestContext getOlapEngineRequestContext() {
        // Fails fast with a clear error instead of a later NullPointerException when the request
        // context was never set.
        if (this.olapEngineRequestContext == null)
            throw new CdProgrammingException("internal error : missing MDX request context");

        return this.olapEngineRequestContext;
    }

    /**
     * gets the Babylon service
     *
     * @return the service
     */
    public OlapBabylonService getBabylon() {
        // Reads the field directly, so it skips the missing-context check in
        // getOlapEngineRequestContext and throws NullPointerException if the context is unset.
        return this.olapEngineRequestContext.getBabylonService();
    }

    /**
     * associates the current OLAP request context
     *
     * @param olapEngineRequestContext the context
     */
    public void setOlapEngineRequestContext(OlapEngineRequestContext olapEngineRequestContext) {
        this.olapEngineRequestContext = olapEngineRequestContext;
    }

    /**
     * gets the default locale for localized names
     *
     * @return the locale
     */
    public Locale getLocale() {
        return getOlapEngineRequestContext().getLocale();
    }

    /**
     * checks if the back-up API is licensed
     *
     * @return the result
     */
    public boolean isBackupLicensed() {
        final OlapEngineApplicationContext olapEngineApplicationContext =
                getOlapEngineRequestContext().getApplicationContext();
        return olapEngineApplicationContext.isBackupLicensed();
    }

    /**
     * checks if the table partitioning feature is licensed
     *
     * @return the result
     */
    public boolean isTablePartitioningLicensed() {
        final OlapEngineApplicationContext olapEngineApplicationContext =
                getOlapEngineRequestContext().getApplicationContext();
        return olapEngineApplicationContext.isTablePartitioningLicensed();
    }

    /**
     * checks if the facts partitioning is licensed
     *
     * @return the result
     */
    public boolean isFactsPartitioningLicensed() {
        final OlapEngineApplicationContext olapEngineApplicationContext =
                getOlapEngineRequestContext().getApplicationContext();
        return olapEngineApplicationContext.isFactsPartitioningLicensed();
    }

    /**
     * checks if the write back is licensed
     *
     * @return the result
     */
    public boolean isWriteBackLicensed() {
        final OlapEngineApplicationContext olapEngineApplicationContext =
                getOlapEngineRequestContext().getApplicationContext();
        return olapEngineApplicationContext.isWriteBackLicensed();
    }

    /**
     * gets the authorization service
     *
     * @return the service
     */
    public IOlapPermissionsService getRoleService() {
        // Comes from the application context, so it can differ from the service passed to the
        // constructor and returned by getRolePermissionsService.
        final OlapEngineApplicationContext olapEngineApplicationContext =
                getOlapEngineRequestContext().getApplicationContext();
        return olapEngineApplicationContext.getAuthorizationService();
    }

    /**
     * checks if the management API is available
     *
     * @return <b>true</b> if it is available
     */
    public boolean isManagementApiAvailable() {
        final OlapEngineApplicationContext olapEngineApplicationContext =
                getOlapEngineRequestContext().getApplicationContext();
        // Available here means licensed; no other condition is checked.
        return olapEngineApplicationContext.isManagementApiLicensed();
    }

    /**
     * gets the request status manager
     *
     * @return the manager
     */
    public DorveFenRequestStatusManager getRequestStatusManager() {
        final OlapEngineApplicationContext olapEngineApplicationContext =
                getOlapEngineRequestContext().getApplicationContext();
        return olapEngineApplicationContext.getRequestStatusManager();
    }

    /**
     * gets the schema factory file if any
     *
     * @return the file or <b>null</b>
     */
    @Nullable
    public File getSchemaFactoryFile() {
        return schemaFactoryFile;
    }

    /**
     * associates the schema factory file for any schema creation
     *
     * @param schemaFactoryFile the file
     */
    public void setSchemaFactoryFile(@Nullable File schemaFactoryFile) {
        this.schemaFactoryFile = schemaFactoryFile;
    }

    /**
     * gets the compilation informations for the result
     *
     * @return the informations
     */
    public ICompilationInfo getMdxCompilationInfo() {
        // Must be set by setMdxCompilationInfo before this is called, otherwise the call fails.
        if (mdxCompilationInfo == null)
            throw new RuntimeException("internal error: missing MDX compilation information");

        return mdxCompilationInfo;
    }

    /**
     * associates the compilation informations for the result
     *
     * @param compilationInfo the informations
     */
    public void setMdxCompilationInfo(ICompilationInfo compilationInfo) {
        this.mdxCompilationInfo = compilationInfo;
    }

    public boolean isKeepLastResult() {
        return keepLastResult;
    }

    public void setKeepLastResult(boolean val) {
        keepLastResult = val;
    }

    public OlapResSelectStatementDataSet getLastResult() {
        return lastResult;
    }

    public void setLastResult(OlapResSelectStatementDataSet lastResult) {
        this.lastResult = lastResult;
    }

    /**
     * gets all existing session set declarations
     *
     * @param schema the associated schema
     * @return the declarations
     */
    public List<OlapSetDeclaration> getSessionSetDeclarations(OlapSchema schema) {
        // Like getBabylon, this does not check that the request context is set.
        final OlapEngineSessionContext sessionContext = olapEngineRequestContext.getSessionContext();
        return sessionContext.getSetDeclarations(schema);
    }

    /**
     * gets the names context of the current request
     *
     * @return the names context
     */
    public OlapRequestNamesContext getNameContext() {
        // Also dereferences the field directly, without the missing-context check.
        return olapEngineRequestContext.getNameContext();
    }

    /**
     * gets the current schema for a given name, if authorized
     *
     * @param mode        the access mode, read or write
     * @param properties  the current properties
     * @param schemaName  the schema name
     * @return the schema or <b>null</b>
     */
    @Nullable
    public OlapSchema getSchema(DorveFenSchemaAccessLockMode mode,
                                List<XmlaProperty> properties,
                                String schemaName) {
        // Goes through the checked getter, so a missing request context fails with the explicit
        // error.
        final OlapEngineRequestContext olapEngineRequestContext =
                getOlapEngineRequestContext();
        final OlapEngineComponent olapEngine =
                olapEngineRequestContext.getOlapEngineComponent();

        // The properties argument is not used; authorization and lookup depend only on the request
        // context, the mode and the name. A null result means the schema is missing or not
        // authorized.
        final OlapSchema schema =
                olapEngine.getAuthorizedSchema(
                        olapEngineRequestContext,
                        mode,
                        schemaName);
        return schema;
    }
}
