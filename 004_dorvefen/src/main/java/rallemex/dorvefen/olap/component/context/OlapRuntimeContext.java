/*
 * Builds a runtime view of the OLAP engine. It takes the runtime, the file-system root and the
 * directory layout from an application context, either directly or through a session or request
 * context. It resolves the directories, narrows them to a tenant when one is given, and creates
 * the data file system over the result. The getters then expose these values. Tenant and
 * user-defined properties read as null when the context was built without directories or without
 * an application context.
 */
package rallemex.dorvefen.olap.component.context;

import rallemex.common.fs.CdVFileSystem;
import rallemex.dorvefen.directories.OlapDirectories;
import rallemex.dorvefen.directories.OlapDirectoriesResolved;
import rallemex.dorvefen.directories.OlapDirectoriesResolvedNotSuperAdminException;
import rallemex.dorvefen.directories.OlapEngineDirectoriesResolved;
import rallemex.dorvefen.fs.OlapFileSystem;
import rallemex.dorvefen.pub.context.IOlapEngineApplicationContext;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.runtime.OlapRuntime;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public class OlapRuntimeContext {

	/**
	 * Null for contexts made through either create__ method or for a request context that has no
	 * application context; getUserDefinedProperty checks for this.
	 */
	private final IOlapEngineApplicationContext appContext;
	/**
	 * Holds the root-level directories, or the tenant's view of them when a tenant was given; it
	 * is null only for the file-system-only constructor.
	 */
	private final OlapDirectoriesResolved directories;

    private final OlapFileSystem rootFileSystem;

	private OlapRuntimeContext(IOlapEngineApplicationContext appContext, OlapRuntime runtime, @Nullable File fileSystemRoot, OlapDirectories directories, @Nullable OlapTenant tenant) {
		this.appContext = appContext;

        OlapDirectoriesResolved rootDirectories = OlapDirectoriesResolved.create(directories);
        if (tenant != null) {
            try {
                // Narrowing to a tenant can throw the checked not-super-admin exception. Since the
                // directories come straight from the application setup, that failure is rethrown
                // unchecked as an internal inconsistency.
                this.directories = rootDirectories.create(tenant);
            } catch (OlapDirectoriesResolvedNotSuperAdminException ex) {
                throw new RuntimeException("internal error: inconsistent directories setup", ex);
            }
        } else {
            this.directories = rootDirectories;
        }

        // Built from this.directories, so for a tenant context the file system sits over the
        // tenant-narrowed directories, not the root ones.
        rootFileSystem = OlapFileSystem.createDataFileSystem(runtime, fileSystemRoot, this.directories);
    }

    /**
     * Wraps an existing file system only; appContext and directories stay null, so getTenant and
     * getUserDefinedProperty both return null.
     */
    private OlapRuntimeContext(OlapFileSystem rootFileSystem) {
        this.appContext = null;
        this.directories = null;
        this.rootFileSystem = rootFileSystem;
    }

    public IOlapEngineApplicationContext getAppContext() {
        return appContext;
    }

    @Nullable public OlapTenant getTenant() {
        return directories != null ? directories.getTenant() : null;
    }

    public static OlapRuntimeContext create__(OlapFileSystem rootFileSystem) {
        return new OlapRuntimeContext(rootFileSystem);
    }

    /**
     * Has no application context and no tenant, so the root directories are used and every
     * user-defined property reads as null.
     */
    public static OlapRuntimeContext create__(OlapRuntime runtime, @Nullable File fileSystemRoot, OlapDirectories directories) {
        return new OlapRuntimeContext(null, runtime, fileSystemRoot, directories, null);
    }

	public static OlapRuntimeContext create(OlapEngineApplicationContext context) {
		OlapRuntime runtime = context.getRuntime();
		File fileSystemRoot = context.getFileSystemRoot();
		OlapDirectories directories = context.getDirectories();
		return new OlapRuntimeContext(context, runtime, fileSystemRoot, directories, null);
	}

	public static OlapRuntimeContext create(OlapEngineApplicationContext context, OlapTenant tenant) {
		OlapRuntime runtime = context.getRuntime();
		File fileSystemRoot = context.getFileSystemRoot();
		OlapDirectories directories = context.getDirectories();
		return new OlapRuntimeContext(context, runtime, fileSystemRoot, directories, tenant);
	}

	/**
	 * The tenant comes from the session's user; if getUserTenant returns null, the root
	 * directories are used.
	 */
	public static OlapRuntimeContext create(OlapEngineSessionContext context) {
        OlapEngineApplicationContext appContext = context.getApplicationContext();
		OlapRuntime runtime = appContext.getRuntime();
		File fileSystemRoot = appContext.getFileSystemRoot();
		OlapDirectories directories = appContext.getDirectories();
		OlapTenant tenant = context.getUserTenant();
		return new OlapRuntimeContext(context.getApplicationContext(), runtime, fileSystemRoot, directories, tenant);
	}

	public static OlapRuntimeContext create(OlapEngineRequestContext context) {
        OlapEngineApplicationContext appContext = context.getApplicationContext();
        // With no application context there is nothing to build directories from, so the result
        // holds only a null root file system.
        if (appContext == null) {
            return create__(null);
        }
		OlapRuntime runtime = appContext.getRuntime();
		File fileSystemRoot = appContext.getFileSystemRoot();
		OlapDirectories directories = appContext.getDirectories();
		OlapTenant tenant = context.getUserTenant();
		return new OlapRuntimeContext(context.getApplicationContext(), runtime, fileSystemRoot, directories, tenant);
	}

	public CdVFileSystem getVfs() {
		// Taken from the resolved directories, which are the tenant-narrowed ones for a tenant
		// context.
		return directories.getVfs();
	}

	public OlapEngineDirectoriesResolved getEngineDirectoriesResolved() {
	    return directories.asEngineDirectories();
    }

    public OlapDirectoriesResolved getDirectoriesResolved() {
        return directories;
    }

    public OlapFileSystem getRootFileSystem() {
        return rootFileSystem;
    }

    /**
     * Returns null when no application context was supplied, and otherwise defers to that context.
     */
    @Nullable public String getUserDefinedProperty(String propertyName) {
        if (appContext != null) {
            return appContext.getUserDefinedProperty(propertyName);
        }
        return null;
    }
}
