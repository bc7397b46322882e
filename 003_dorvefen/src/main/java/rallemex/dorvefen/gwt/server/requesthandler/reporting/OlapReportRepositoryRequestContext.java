/*
 * Adapts a server request context into the docs-repository request context interface, so
 * repository code can query the current user, their roles and the temp directory. Most methods
 * delegate to the wrapped request context on every call, while the version and the wmf flag are
 * fixed once in the constructor. Both auto-install flags always report false.
 */
package rallemex.dorvefen.gwt.server.requesthandler.reporting;

import rallemex.common.version.CdVersion;
import rallemex.dorvefen.authorizationx.flat.definition.docs.OlapRoleFlatDocsProfile;
import rallemex.dorvefen.directories.OlapDirectoriesResolved;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public class OlapReportRepositoryRequestContext implements IOlapDocsRequestContext {
    @Nullable
    private final CdVersion version;
    private final boolean wmf;
    private final DorveFenServerRequestContext dorveFenRequestContext;

    /**
     * The wmf flag is resolved in priority order: an explicit Boolean wins, otherwise it is
     * derived from the version, otherwise it is false. For example, with wmf null and a version at
     * or above the V_8_0_0 constant, isMF returns true. With wmf null and version null, it returns
     * false.
     */
    public OlapReportRepositoryRequestContext(DorveFenServerRequestContext dorveFenRequestContext,
                                              @Nullable CdVersion version, @Nullable Boolean wmf) {
        this.version = version;
        if (wmf != null) {
            this.wmf = wmf;
        } else if (version != null) {
            this.wmf = version.isGreaterOrEqual(CdVersion.V_8_0_0);
        } else {
            this.wmf = false;
        }

        this.dorveFenRequestContext = dorveFenRequestContext;
    }

    @Override
    @Nullable
    public CdVersion getVersion() {
        return version;
    }

    @Override
    public boolean isMF() {
        return wmf;
    }

    @Override
    public boolean isWebReportingAutoInstall() {
        return false;
    }

    @Override
    public boolean isWebDashboardsAutoInstall() {
        return false;
    }

    @Override
    @Nullable
    public OlapRoleFlatDocsProfile getUserDocsPermissions() {
        // A null wrapped context yields null permissions instead of a lookup.
        if (dorveFenRequestContext == null) {
            return null;
        }
        return dorveFenRequestContext.getCurrentUserDocsPermissions();
    }

    @Override
    public OlapPrincipal getUser() {
        DorveFenServerSessionContext sessionContext = dorveFenRequestContext.getSessionContext();
        return sessionContext.getUser();
    }

    @Override
    public boolean isAdministrator() {
        return dorveFenRequestContext.isAdministrator();
    }

    @Override
    public boolean isDocAdministrator() {
        return dorveFenRequestContext.isDocAdministrator();
    }

    @Override
    public boolean isLayersReader() {
        return dorveFenRequestContext.isReportLayersReader();
    }

    @Override
    public boolean isLayersWriter() {
        return dorveFenRequestContext.isReportLayersWriter();
    }

    @Override
    public boolean isSnapshotWriter() {
        return dorveFenRequestContext.isReportSnapshotWriter();
    }

    @Override
    public boolean isAppCreator() {
        return dorveFenRequestContext.isReportAppCreator();
    }

    @Override
    public File getTmpDirectory() {
        // The temp directory is looked up through the runtime view of the request context on each
        // call, so nothing is cached here.
        OlapDirectoriesResolved directories = dorveFenRequestContext.asRuntimeContext().getDirectoriesResolved();
        return directories.getTmpDirectory();
    }
}
