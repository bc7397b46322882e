/*
 * Resolves where a tenant's home directory lives under the multi-tenant directory. It also
 * rewrites cache-busting query markers in a fixed set of reporting and dashboards files, so that
 * each tenant gets its own URLs. Reporting files are copied to a uniquely named temporary file and
 * edited in place on disk. Dashboards files are edited in memory and returned as a new stream.
 * Both entry points return null when the base file name is outside their set, which leaves the
 * caller's original content untouched.
 */
package rallemex.dorvefen.tenants;

import rallemex.common.fs.CdVFileSystem;
import rallemex.common.utils.CdHtmlUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.directories.OlapDirectoriesResolved;
import rallemex.dorvefen.directories.OlapDirectoriesResolvedNotSuperAdminException;
import rallemex.dorvefen.fs.OlapFile;
import rallemex.dorvefen.fs.OlapFileSystem;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.tenant.OlapTenant;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.utils.URIBuilder;
import org.jetbrains.annotations.Nullable;

public abstract class OlapTenantUtils {

    /**
     * Base names, without any directory part, that fixReportingFile accepts; the match is exact
     * and case-sensitive.
     */
    private static final Set<String> REPORTING_FILES;
    private static final Set<String> DASHBOARDS_FILES;


    static {
        REPORTING_FILES = new HashSet<>();
        REPORTING_FILES.add("ic3report.html");
        REPORTING_FILES.add("ic3report-dev.html");
        REPORTING_FILES.add("ic3bootstrap.js");
        REPORTING_FILES.add("ic3bootstrap-dev.js");

        // Base names that fixDashboardsFile accepts; index.html gets a different rewrite from the
        // two scripts.
        DASHBOARDS_FILES = new HashSet<>();
        DASHBOARDS_FILES.add("index.html");
        DASHBOARDS_FILES.add("main.js");
        DASHBOARDS_FILES.add("remoteEntry.js");
    }

    /**
     * With the class abstract and the constructor private, it cannot be instantiated and is used
     * only through its static methods.
     */
    private OlapTenantUtils() {
    }


// --- DIRECTORY ----------------------------------------------------------------------------------------------------

    public static String getDirectory(OlapTenantDefinition tenant) {
        // Falls back to the tenant name when CdStringUtils.isEmpty reports the configured
        // directory empty, e.g. directory "" and name "t1" give "t1".
        String dir = tenant.getDirectory();
        if (CdStringUtils.isEmpty(dir)) {
            dir = tenant.getName();
        }
        return dir;
    }

    public static File getHomeDirectory(OlapDirectoriesResolved directories, OlapTenant tenant) throws OlapDirectoriesResolvedNotSuperAdminException {
        // The root check runs before anything is resolved.
        directories.assertRoot();

        // Unlike the OlapTenantDefinition overload, this takes the tenant's directory as is, with
        // no fallback to the name.
        String dir = tenant.getDirectory();

        // NOT CHECKING!!!

        File tenants = directories.getMultiTenantDirectory();
        // The path is built through an OlapFileSystem rooted at the multi-tenant directory, then
        // unwrapped to a plain java.io.File.
        OlapFile file = OlapFileSystem.createFileSystem(directories.getVfs(), tenants).create(dir);
        return file.__getUnderlying();
    }

    public static File getHomeDirectory(OlapDirectoriesResolved directories, OlapTenantDefinition tenant) throws OlapDirectoriesResolvedNotSuperAdminException {
        directories.assertRoot();

        String dir = getDirectory(tenant);

        // NOT CHECKING!!!

        File tenants = directories.getMultiTenantDirectory();
        OlapFile file = OlapFileSystem.createFileSystem(directories.getVfs(), tenants).create(dir);
        return file.__getUnderlying();
    }

    /**
     * Skips both the root check and OlapFileSystem, joining the multi-tenant directory and the
     * tenant directory directly.
     */
    public static File getHomeDirectoryForUX(OlapDirectoriesResolved directories, OlapTenantDefinition tenant) {
        String dir = getDirectory(tenant);

        // NOT CHECKING!!!

        File tenants = directories.getMultiTenantDirectory();
        return new File(tenants, dir);
    }


// --- REPORTING ----------------------------------------------------------------------------------------------------

    @Nullable
    public static File fixReportingFile(File tmpDirectory, String tenantName, String name, InputStream file) throws IOException {
        // getName drops any directory prefix, so "x/ic3report.html" still matches, and only the
        // base name reaches the temporary file name.
        String baseName = FilenameUtils.getName(name);
        if (!REPORTING_FILES.contains(baseName)) {
            return null;
        }

        return fixFileForTenant(tmpDirectory, tenantName, baseName, file);
    }

    private static File fixFileForTenant(File tmpDirectory, String tenantName, String name, InputStream in) throws IOException {
        // The temp name is tenantName + '_' + baseName passed through CdVFileSystem.toFileName;
        // ensureUniqueness then avoids overwriting another copy already in the directory.
        File tmp = ensureUniqueness(new File(tmpDirectory, CdVFileSystem.toFileName(tenantName + '_' + name)));
        tmp.deleteOnExit();

        // The input is copied to disk before editing; only the output stream is closed here, the
        // caller keeps the input. Copy failures are logged and rethrown with the file name.
        try (OutputStream out = new FileOutputStream(tmp)) {
            IOUtils.copyLarge(in, out);
        } catch (IOException ex) {
            OlapLoggers.DOC_REPOSITORY.error("[docs] fixing REPORTING file error [" + name + "] : " + ex.getMessage(), ex);
            throw new IOException("[docs] fixing REPORTING file error [" + name + ']', ex);
        }

        Path path = tmp.toPath();
        Charset charset = StandardCharsets.UTF_8;
        String content = new String(Files.readAllBytes(path), charset);
        // Every "?v=" gets the escaped tenant name inserted with no separator, e.g. "app.js?v=42"
        // with tenant "t1" becomes "app.js?v=t142" when escaping leaves "t1" unchanged.
        content = content.replace("?v=", "?v=" + CdHtmlUtils.escapeAttribute(tenantName));
        Files.write(path, content.getBytes(charset));

        return tmp;
    }

    /**
     * Appends _1, _2, ... to the full name, extension included, until no file exists: if
     * "t1_main.js" and "t1_main.js_1" exist, the result is "t1_main.js_2".
     */
    private static File ensureUniqueness(File file) {
        File parent = file.getParentFile();
        String name = file.getName();

        File uniqueFile = file;
        int count = 1;
        while (uniqueFile.exists()) {
            uniqueFile = new File(parent, name + '_' + count);
            count++;
        }

        return uniqueFile;
    }


// --- DASHBOARDS ---------------------------------------------------------------------------------------------------

    @Nullable
    public static InputStream fixDashboardsFile(String tenantName, String name, InputStream file) throws IOException {
        String baseName = FilenameUtils.getName(name);
        if (!DASHBOARDS_FILES.contains(baseName)) {
            return null;
        }

        return doFixDashboardsFile(tenantName, baseName, file);
    }

    private static InputStream doFixDashboardsFile(String tenantName, String name, InputStream in) throws IOException {
        // The whole stream is read as UTF-8 text; it is not closed here.
        String content = IOUtils.toString(in, StandardCharsets.UTF_8);

        if ("index.html".equals(name)) {
            // Regex replace of the literal "app/main.js?": "app/main.js?x=1" with tenant "t1"
            // becomes "app/main.js?t1_x=1".
            content = content.replaceAll("app/main\\.js\\?", "app/main.js?" + encoreUrlParameter(tenantName) + '_');
        } else {
            // Plain literal replace: "?t=42" with tenant "t1" becomes "?t=t1_42".
            content = content.replace("?t=", "?t=" + encoreUrlParameter(tenantName) + '_');
        }

        return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }

    // PRIVATE

    private static String encoreUrlParameter(String param) {
        try {
            URI uri = new URIBuilder().addParameter("t", param).build();
            String query = uri.getRawQuery();
            return query.substring(2);
        } catch (URISyntaxException ex) {// should not occur
            OlapLoggers.GENERAL.warn("encoreUrlParameter [" + param + "] error", ex);
            return param;
        }
    }
}
