/*
 * Server-side helper over the documents repository that turns report nodes into URLs, names and
 * paths. It reads report definitions together with their layer and snapshot documents, and it
 * creates, moves, renames and deletes reports, report folders and app-local entities. Read paths
 * start from the session's report-data root, list its child label nodes and unmarshal each one,
 * treating dashboard labels as reports and other labels as folders. Most write methods run their
 * checks and node creation through a no-save view of the session (asNoSave) and call commit on the
 * full session once the change is staged. Location asserts keep reports below the shared or users
 * roots and keep app-local entities below their type's root.
 */
package rallemex.dorvefen.gwt.server.reporting.repository.common;

import rallemex.common.collection.CdStrPair;
import rallemex.common.io.CdStringWriter;
import rallemex.common.olap.OlapEntityType;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.version.CdVersion;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.fs.OlapPathEntry;
import rallemex.dorvefen.fs.OlapPathX;
import rallemex.dorvefen.gwt.server.reporting.component.template.OlapReportHtmlInfo;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorCode;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsAppLocalEntityType;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsDashboardDoc;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsDashboardLabel;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsDoc;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsDocFile;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsEntity;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsLabel;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsLabelPath;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsName;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsNameEx;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsPermissions;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsPermsBypass;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsSession;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsSessionR;
import rallemex.dorvefen.gwt.server.reporting.repository.reporting.OlapDocsReportHelper;
import rallemex.dorvefen.gwt.server.reporting.repository.reporting.OlapDocsReportNode;
import rallemex.dorvefen.gwt.server.reporting.repository.reporting.OlapDocsReportSnapshotData;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.runtime.OlapRuntimeDashboardsVersion;
import rallemex.dorvefen.server.repository.Node;
import rallemex.dorvefen.server.repository.NodeIterator;
import rallemex.dorvefen.server.repository.NodeType;
import rallemex.dorvefen.server.repository.PathHelper;
import rallemex.dorvefen.server.repository.PathNotFoundException;
import rallemex.dorvefen.server.repository.RepositoryException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

public class OlapDocsWebReportingHelper {

    public static boolean VIZ_REPORTING_ACTIVE = true;
    public static boolean MF_REPORTING_ACTIVE = true;

    /**
     * Repository that does every label and document unmarshalling, insert, import and mime-type
     * lookup for this helper; it is the only instance state.
     */
    private final OlapDocsRepository docs;

    public OlapDocsWebReportingHelper(OlapDocsRepository docs) {
        this.docs = docs;
    }

    /**
     * Returns null for a null or empty pathInfo and for any path not listed. The third constructor
     * argument is true only for "/help". Of the two report pages, only "-dev" sets the second
     * argument. For example, servletPath "/x" with pathInfo "/ic3report-dev" gives (false, true),
     * and "/console" under "/x" gives null because the console list needs the exact servlet path.
     */
    @Nullable
    public static OlapReportHtmlInfo isReportPathInfo(String servletPath, @Nullable String pathInfo) {
        if (pathInfo == null || CdStringUtils.isEmpty(pathInfo)) return null;
        // The console, editor, viewer and similar pages count only under the "/dorveFen/report"
        // servlet path, whereas "/ic3report" and "/ic3report-dev" match under any servlet path.
        if (servletPath.equals("/dorveFen/report") &&
                (pathInfo.equals("/console") || pathInfo.equals("/editor") || pathInfo.equals("/viewer") || pathInfo.equals("/admin") ||
                 pathInfo.equals("/appEditor") || pathInfo.equals("/gadgetEditor") || pathInfo.equals("/mdxConsole") ||
                 pathInfo.equals("/help"))) {
            return new OlapReportHtmlInfo(true, false, pathInfo.equals("/help"));
        }
        if (pathInfo.equals("/ic3report")) {
            return new OlapReportHtmlInfo(false, false);
        }
        if (pathInfo.equals("/ic3report-dev")) {
            return new OlapReportHtmlInfo(false, true);
        }
        return null;
    }

    /**
     * Returns the parent URL unchanged, so for the MF templates the template folder and its parent
     * are the same node; getTemplatePathMF adds the trailing slash.
     */
    private static String getReportHtmlTemplateUrlMF(boolean help) {
        return getReportHtmlTemplateParentUrlMF(help);
    }

    /**
     * The help flag picks the help node under the MF report node; otherwise the app node is used,
     * which is also the folder getDashboardsVersion reads index.html from.
     */
    private static String getReportHtmlTemplateParentUrlMF(boolean help) {
        if (help) {
            return "/" + OlapDocsRepository.NODE_IC3_REPORT_NAME_MF + "/" + OlapDocsRepository.NODE_IC3_REPORT_HELP_NAME;
        }
        return "/" + OlapDocsRepository.NODE_IC3_REPORT_NAME_MF + "/" + OlapDocsRepository.NODE_IC3_REPORT_APP_NAME;
    }

    /**
     * Adds "/reporting" to the app parent URL; getTemplatePath then makes sure the result starts
     * and ends with "/" before a page file name is appended.
     */
    private static String getReportHtmlTemplateUrl() {
        return getReportHtmlTemplateParentUrl() + "/reporting";
    }

    private static String getReportHtmlTemplateParentUrl() {
        return "/" + OlapDocsRepository.NODE_IC3_REPORT_NAME + "/" + OlapDocsRepository.NODE_IC3_REPORT_APP_NAME;
    }

    /**
     * Takes the node's path relative to the report-data root and strips the report extension
     * through the String overload of generateReportName. A report at the root's shared/Sales plus
     * the extension gives the simple form of shared/Sales. A folder node has no extension and
     * comes back as its relative path unchanged.
     */
    public static String generateReportPath(PathHelper helper, Node node)
            throws RepositoryException, OlapDocsErrorException {
        OlapPath path = node.getPath();
        OlapPath data = helper.NODE_ROOT_IC3_REPORT_DATA_PATH();
        OlapPath relPath = path.relativeTo(data);
        return generateReportName(relPath.toSimplePath());
    }

    /**
     * Builds a string link of the form root + "?" + parameter + "=" + name, where name is the
     * extension-free path relative to the report-data root.
     */
    public static String generateReportPermaLink(
            @Nullable CdVersion clientVersion, PathHelper helper, Node node)
            throws RepositoryException, OlapDocsErrorException {
        OlapPath path = node.getPath();
        OlapPath data = helper.NODE_ROOT_IC3_REPORT_DATA_PATH();
        OlapPath relPath = path.relativeTo(data);
        String name = generateReportName(relPath.toSimplePath());
        String rootUrl;
        // Clients from 6.0.4 get a link that is relative to the current page. Older clients, and
        // callers with no version, get the absolute "/dorveFen/doc/ic3report" root.
        if ((clientVersion != null) && clientVersion.isGreaterOrEqual(CdVersion.V_6_0_4)) {
            rootUrl = "";
        } else {
            rootUrl = "/icCube/doc/ic3report";
        }
        // The query parameter depends only on the helper's reporting mode: "ic3report" for MF and
        // "name" otherwise. In MF mode, a client at or above the version threshold opening
        // shared/Sales gets "?ic3report=" followed by that path.
        String paramName;
        if (helper.isReportingMF()) {
            paramName = "ic3report";
        } else {
            paramName = "name";
        }
        return rootUrl + "?" + paramName + "=" + name;
    }

    /**
     * Structured form of the permalink: a root path plus one name/value parameter instead of a
     * built string.
     */
    public static OlapPathX generateReportPermaLinkX(
            @Nullable CdVersion clientVersion, PathHelper helper, Node node)
            throws RepositoryException, OlapDocsErrorException {
        OlapPath path = node.getPath();
        OlapPath data = helper.NODE_ROOT_IC3_REPORT_DATA_PATH();
        OlapPath relPath = path.relativeTo(data);
        // With no client version and a node outside this helper's data root, the helper is rebuilt
        // with the negated isReportingMF flag and the relative path is recomputed against that
        // helper's data root. The root URL and parameter chosen below then follow the rebuilt
        // helper.
        if ((clientVersion == null) && !path.startsWith(data)) {
            helper = new PathHelper(helper, !helper.isReportingMF());
            data = helper.NODE_ROOT_IC3_REPORT_DATA_PATH();
            relPath = path.relativeTo(data);
        }
        String reportPath = generateReportName(relPath.toSimplePath());
        OlapPath rootUrl;
        // MF mode points at the viewer page; the other mode uses the absolute document root. The
        // parameter name follows the same flag, exactly as in generateReportPermaLink.
        if (helper.isReportingMF()) {
            rootUrl = OlapPath.createFromSimplePath("/dorveFen/report/viewer");
        } else {
            rootUrl = OlapPath.createFromSimplePath("/icCube/doc/ic3report");
        }
        String paramName;
        if (helper.isReportingMF()) {
            paramName = "ic3report";
        } else {
            paramName = "name";
        }
        return new OlapPathX(rootUrl, new CdStrPair(paramName, reportPath));
    }

    /**
     * Gives the label node's identifier in UUID form; the extension is not touched.
     */
    public static String generateReportUuid(Node labelNode) {
        return labelNode.getIdentifier().toUUID();
    }

    /**
     * Prefixes the given path with the helper's report-data root. Any extension already on the
     * path is kept as it is.
     */
    public static OlapPath generateReportUuidFromPath(PathHelper helper, OlapPath path) {
        OlapPath prefix = helper.NODE_ROOT_IC3_REPORT_DATA_PATH();
        return prefix.append(path);
    }

    /**
     * Adds the report extension to the last entry when it is missing, and returns null or empty
     * paths unchanged. The call is idempotent: "Sales" becomes "Sales" plus the extension, and
     * calling it again returns the same path. Callers use it so uuid and name inputs match the
     * stored node names.
     */
    public OlapPath generateInternalReportName(OlapPath path) {
        if (path != null && !path.isEmpty()) {
            OlapPathEntry name = path.getName();
            if (!name.endsWith(OlapDocsReportHelper.REPORT_EXTENSION)) {
                path = path.addToLast(OlapDocsReportHelper.REPORT_EXTENSION.getName());
            }
            return path;
        }
        return path;
    }

    /**
     * Same extension rule as generateInternalReportName, but with no null or empty guard, so
     * callers pass a path that has a last entry.
     */
    public static OlapPath generateReportName(OlapPath path) {
        OlapPathEntry name = path.getName();
        if (!name.endsWith(OlapDocsReportHelper.REPORT_EXTENSION)) {
            path = path.addToLast(OlapDocsReportHelper.REPORT_EXTENSION.getName());
        }
        return path;
    }

    /**
     * Returns the node's own name with a trailing report extension removed.
     */
    public static String generateReportName(Node labelNode) throws
            RepositoryException, OlapDocsErrorException {
        String name = labelNode.getName().getName();
        name = generateReportName(name);
        return name;
    }

    /**
     * Null or empty input is returned as it is. Only a trailing extension is cut, by length:
     * "Sales" plus the extension gives "Sales", while a name that only contains the extension text
     * earlier is left alone.
     */
    public static String generateReportName(String name) throws
            RepositoryException, OlapDocsErrorException {
        if (CdStringUtils.isEmpty(name)) return name;
        if (name.endsWith(OlapDocsReportHelper.REPORT_EXTENSION.getName())) {
            name = name.substring(0, name.length() - OlapDocsReportHelper.REPORT_EXTENSION.length());
        }
        return name;
    }

    /**
     * Throws REPORT_PATH_INVALID unless the node sits under the shared root or strictly under the
     * users root. The strict flag only decides whether the shared check uses isStrictlyChildOf or
     * the looser isChildOf; the users check is always strict.
     */
    public static void assertReportLocation(OlapDocsSessionR session, Node node, boolean strict)
            throws OlapDocsErrorException {
        Node shared = session.getNodeRootReportDataShared();
        if (strict) {
            if (OlapDocsHelper.isStrictlyChildOf(shared, node)) return;
        } else {
            if (OlapDocsHelper.isChildOf(shared, node)) return;
        }
        Node users = session.getNodeRootReportDataUsers();
        if (OlapDocsHelper.isStrictlyChildOf(users, node)) return;
        // Placeholder so the exception still carries a path when node.getPath() throws a
        // RuntimeException. That failure is only logged, and the REPORT_PATH_INVALID error is
        // thrown either way.
        OlapPath path = OlapPath.create(OlapPathEntry.create("n/a"));
        try {
            path = node.getPath();
        } catch (RuntimeException ex) {
            OlapLoggers.DOC_REPOSITORY.error("[docs] assertReportLocation path error", ex);
        }
        throw new OlapDocsErrorException(OlapDocsErrorCode.REPORT_PATH_INVALID, path.toErrorPath());
    }

    /**
     * Mirror of assertReportLocation for a parent node. The shared root is always tested with
     * isChildOf, and the strict flag switches the users-root test between isChildOf and
     * isStrictlyChildOf. Save-as passes strict=true, so the users root itself is rejected as a
     * parent.
     */
    public static void assertParentReportLocation(OlapDocsSessionR session, Node node, boolean strict)
            throws OlapDocsErrorException {
        Node shared = session.getNodeRootReportDataShared();
        if (OlapDocsHelper.isChildOf(shared, node)) return;
        Node users = session.getNodeRootReportDataUsers();
        if (!strict) {
            if (OlapDocsHelper.isChildOf(users, node)) return;
        } else {
            if (OlapDocsHelper.isStrictlyChildOf(users, node)) return;
        }
        OlapPath path = OlapPath.create(OlapPathEntry.create("n/a"));
        try {
            path = node.getPath();
        } catch (RuntimeException ex) {
            OlapLoggers.DOC_REPOSITORY.error("[docs] assertReportLocation path error", ex);
        }
        throw new OlapDocsErrorException(OlapDocsErrorCode.REPORT_PATH_INVALID, path.toErrorPath());
    }

    /**
     * Accepts only nodes under the app-local root for the given type (isChildOf); any other node
     * raises REPORT_PATH_INVALID with its path, or "n/a" if the path cannot be read.
     */
    public static void assertParentAppLocalEntityLocation(OlapDocsSessionR session, OlapDocsAppLocalEntityType type, Node node)
            throws OlapDocsErrorException {
        Node users = session.getNodeRootReportAppLocalEntity(type);
        if (OlapDocsHelper.isChildOf(users, node)) return;
        OlapPath path = OlapPath.create(OlapPathEntry.create("n/a"));
        try {
            path = node.getPath();
        } catch (RuntimeException ex) {
            OlapLoggers.DOC_REPOSITORY.error("[docs] assertParentAppLocalEntityLocation(" + type.id() + ") path error", ex);
        }
        throw new OlapDocsErrorException(OlapDocsErrorCode.REPORT_PATH_INVALID, path.toErrorPath());
    }

    /**
     * Makes the given path relative to the report-data root's path, renders it in simple form and
     * strips a trailing report extension. Runtime failures are wrapped in OlapDocsErrorException.
     */
    public static String asPathFromReportRootData(OlapDocsSessionR session, OlapPath pathUUID)
            throws OlapDocsErrorException {
        try {
            Node node = session.getNodeRootReportData();
            OlapPath pathR = node.getPath();
            OlapPath pathFromRoot = pathUUID.relativeTo(pathR);
            String pathS = pathFromRoot.toSimplePath();
            if (pathS.endsWith(OlapDocsReportHelper.REPORT_EXTENSION.getName())) {
                pathS = pathS.substring(0, pathS.length() - OlapDocsReportHelper.REPORT_EXTENSION.length());
            }
            return pathS;
        } catch (RuntimeException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Cuts the label path at the report-data root's UUID, so the result is the part of the path
     * relative to that root.
     */
    public static OlapDocsLabelPath getParentPathFromReportRootData(OlapDocsSessionR session, OlapDocsLabelPath path)
            throws OlapDocsErrorException {
        try {
            Node node = session.getNodeRootReportData();
            return path.truncate(node.getIdentifier().toUUID());
        } catch (RuntimeException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Describes the shared root as a report node. Runtime failures are logged and turn into a null
     * result rather than an exception.
     */
    @Nullable
    public static OlapDocsReportNode getRootReportDataSharedPathInfo(OlapDocsSessionR session)
            throws OlapDocsErrorException {
        try {
            Node ic3shared = session.getNodeRootReportDataShared();
            // Path and name both come from the node's own name, so the reported path is a single
            // entry relative to the data root.
            OlapPathEntry path = ic3shared.getName();
            OlapPathEntry name = ic3shared.getName();
            OlapPath uuid = ic3shared.getIdentifier();
            return new OlapDocsReportNode(session.NODE_ROOT_IC3_REPORT_DATA_PATH(), path.toPath(), name, uuid);
        } catch (RuntimeException ex) {
            OlapLoggers.DOC_REPOSITORY.error("[docs] shared directory error", ex);
            return null;
        }
    }

    /**
     * Same as the shared variant but for the users root. It takes a full session rather than a
     * read-only one.
     */
    @Nullable
    public static OlapDocsReportNode getRootReportDataUsersPathInfo(OlapDocsSession session)
            throws OlapDocsErrorException {
        try {
            Node ic3users = session.getNodeRootReportDataUsers();
            OlapPathEntry path = ic3users.getName();
            OlapPathEntry name = ic3users.getName();
            OlapPath uuid = ic3users.getIdentifier();
            return new OlapDocsReportNode(session.NODE_ROOT_IC3_REPORT_DATA_PATH(), path.toPath(), name, uuid);
        } catch (RuntimeException ex) {
            OlapLoggers.DOC_REPOSITORY.error("[docs] users directory error", ex);
            return null;
        }
    }

    /**
     * Describes the current user's own folder; the result is null when the session has no per-user
     * node or when reading it fails.
     */
    @Nullable
    public static OlapDocsReportNode getRootReportDataUserPathInfo(OlapDocsSessionR session)
            throws OlapDocsErrorException {
        try {
            Node ic3users = session.getNodeRootReportDataUsers();
            Node node = session.getNodeRootReportDataUser();
            if (node == null) return null;
            // The path is built as the users root name followed by the user node name, giving the
            // two-entry path of that folder below the data root.
            OlapPath path = OlapPath.create(ic3users.getName(), node.getName());
            OlapPathEntry name = node.getName();
            OlapPath uuid = node.getIdentifier();
            return new OlapDocsReportNode(session.NODE_ROOT_IC3_REPORT_DATA_PATH(), path, name, uuid);
        } catch (RuntimeException ex) {
            OlapLoggers.DOC_REPOSITORY.error("[docs] user directory error", ex);
            return null;
        }
    }

    /**
     * Reads index.html from the MF app template folder and parses its lines into a dashboards
     * version. Returns null when the entity is missing, is not a document, or retrieval fails;
     * failures are only logged.
     */
    @Nullable
    public OlapRuntimeDashboardsVersion getDashboardsVersion(OlapDocsSessionR session) {
        OlapRuntimeDashboardsVersion version = null;
        try {
            String url = getReportHtmlTemplateParentUrlMF(false) + "/index.html";
            OlapDocsEntity entity = docs.retrieveEntityByUrl(session, url);
            if (entity instanceof OlapDocsDoc) {
                version = getDashboardVersion((OlapDocsDoc) entity);
            }
        } catch (OlapDocsErrorException ex) {
            OlapLoggers.DOC_REPOSITORY.error("[docs] could not retrieve the Web Dashboards version", ex);
        }
        return version;
    }

    /**
     * Loads the whole document content as lines and lets OlapRuntimeDashboardsVersion.parse decide
     * the version, which may be null.
     */
    @Nullable
    public OlapRuntimeDashboardsVersion getDashboardVersion(OlapDocsDoc entity)
            throws OlapDocsErrorException {
        OlapDocsDoc doc = entity;

        OlapDocsDocFile file = doc.getDocFile();
        List<String> lines = file.getContentAsLines();

        return OlapRuntimeDashboardsVersion.parse(lines);
    }

    /**
     * Scans ic3version.html under the reporting app folder for the first line starting with the
     * fixed prefix. The text after the prefix, trimmed, is the version.
     */
    @Nullable
    public String getReportingVersion(OlapDocsSessionR session) {
        String version = null;
        try {
            String url = getReportHtmlTemplateParentUrl() + "/ic3version.html";
            OlapDocsEntity entity = docs.retrieveEntityByUrl(session, url);
            if (entity instanceof OlapDocsDoc) {
                OlapDocsDoc doc = (OlapDocsDoc) entity;
                OlapDocsDocFile file = doc.getDocFile();
                List<String> lines = file.getContentAsLines();
                for (String line : lines) {
                    // For a line made of the prefix followed by " X ", the loop keeps " X " and
                    // stops, and the trim below turns it into "X".
                    final String prefix = "dorveFen Web Reporting :";
                    if (line.startsWith(prefix)) {
                        version = line.substring(prefix.length());
                        break;
                    }
                }
            }
        } catch (OlapDocsErrorException ex) {
            OlapLoggers.DOC_REPOSITORY.error("[docs] could not retrieve the Web Reporting version", ex);
        }
        if (version != null) {
            version = version.trim();
        }
        // A missing file, a missing prefix line or a prefix followed only by blanks all give null,
        // never an empty string.
        if (version == null || CdStringUtils.isEmpty(version)) {
            return null;
        }
        return version;
    }

    /**
     * Reads the print page from the reporting template folder; with test set, the file name gains
     * "-test", giving "ic3report-print-test.html". Returns null if the URL does not resolve to a
     * document.
     */
    @Nullable
    public List<String> getReportPrintHtmlTemplate(OlapDocsSessionR session, boolean test)
            throws OlapDocsErrorException {
        String path = getTemplatePath();
        String url = path + "ic3report-print" + (test ? "-test" : "") + ".html";

        if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {
            OlapLoggers.DOC_REPOSITORY.debug("[docs] report index.html (print) [" + url + "]");
        }

        OlapDocsEntity entity = docs.retrieveEntityByUrl(session, url);
        if (entity instanceof OlapDocsDoc) {
            OlapDocsDoc doc = (OlapDocsDoc) entity;
            OlapDocsDocFile file = doc.getDocFile();
            return file.getContentAsLines();
        }
        return null;
    }

    /**
     * Reads "ic3report.html", or "ic3report-dev.html" when dev is set, from the reporting template
     * folder as lines. Returns null if the URL does not resolve to a document.
     */
    @Nullable
    public List<String> getReportHtmlTemplate(OlapDocsSessionR session, boolean dev)
            throws OlapDocsErrorException {
        String path = getTemplatePath();
        String url = path + "ic3report" + (dev ? "-dev" : "") + ".html";

        if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {
            OlapLoggers.DOC_REPOSITORY.debug("[docs] report index.html [" + url + "]");
        }

        OlapDocsEntity entity = docs.retrieveEntityByUrl(session, url);
        if (entity instanceof OlapDocsDoc) {
            OlapDocsDoc doc = (OlapDocsDoc) entity;
            OlapDocsDocFile file = doc.getDocFile();
            return file.getContentAsLines();
        }
        return null;
    }

    /**
     * Normalizes the template folder so that plain file names can be appended directly to it.
     */
    private String getTemplatePath() {
        String path = getReportHtmlTemplateUrl();
        if (!path.startsWith("/")) path = "/" + path;
        if (!path.endsWith("/")) path = path + "/";
        return path;
    }

    /**
     * Reads index.html from the MF app or help folder; the dev flag is not used in building the
     * URL.
     */
    @Nullable
    public List<String> getReportHtmlTemplateMF(OlapDocsSessionR session, boolean dev, boolean help)
            throws OlapDocsErrorException {
        String path = getTemplatePathMF(help);
        String url = path + "index.html";

        if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {
            OlapLoggers.DOC_REPOSITORY.debug("[docs] report index.html [" + url + "]");
        }

        OlapDocsEntity entity = docs.retrieveEntityByUrl(session, url);
        if (entity instanceof OlapDocsDoc) {
            OlapDocsDoc doc = (OlapDocsDoc) entity;
            OlapDocsDocFile file = doc.getDocFile();
            // Called on the file before its content is read, so the lines returned are the ones
            // read after this call.
            file.performRequireTenantCacheBusting(doc);
            return file.getContentAsLines();
        }
        return null;
    }

    private String getTemplatePathMF(boolean help) {
        String path = getReportHtmlTemplateUrlMF(help);
        if (!path.startsWith("/")) path = "/" + path;
        if (!path.endsWith("/")) path = path + "/";
        return path;
    }

    /**
     * Collects every visible dashboard below the report-data root into one flat list. Repository
     * errors are wrapped in OlapDocsErrorException.
     */
    public List<OlapDocsName> getFlatReportNames(OlapDocsSessionR session)
            throws OlapDocsErrorException {
        try {
            List<OlapDocsName> names = new ArrayList<>();
            Node nodeRootReportData = session.getNodeRootReportData();

            if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {
                OlapLoggers.DOC_REPOSITORY.debug("[docs] get flat report names (" +
                        nodeRootReportData.getPath() + ")");
            }

            doGetFlatReportNames(session, names, nodeRootReportData);

            return names;
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Depth-first walk: at each level the dashboards are added first, then each non-dashboard
     * child is descended in discovery order. Ghost dashboards are skipped, but a non-dashboard
     * child is descended even when its label is a ghost.
     */
    private void doGetFlatReportNames(
            OlapDocsSessionR session, List<OlapDocsName> names,
            Node node)
            throws OlapDocsErrorException, RepositoryException {
        List<Node> allChildNodes = OlapDocsLabelHelper.discoverChildLabelNodes(node);
        List<Node> childLabelNodes = new ArrayList<>();
       for (Node childNode : allChildNodes) {
            OlapDocsLabel childNodeLabel = docs.unmarshallLabel(session, childNode, null);
            if (childNodeLabel instanceof OlapDocsDashboardLabel) {
                if (!childNodeLabel.isGhost()) {
                    // The folder path from the data root down to the dashboard's parent, made of
                    // node path entries; it is joined below with the label caption rather than the
                    // node name.
                    OlapPath path = getReportPath(session, childNode);
                    OlapPathEntry name = OlapPathEntry.create(childNodeLabel.getLabelCaption());
                    OlapPath fullName = path.append(name);
                    // Both forms carry the report extension: the UUID form comes from the label
                    // UUID, and the name form comes from the folder path plus the caption.
                    OlapPath reportUUID = generateReportName(OlapPath.createFromUUID(childNodeLabel.getLabelUuid()));
                    OlapPath reportName = generateReportName(fullName);
                    names.add(new OlapDocsName(reportUUID, reportName));
                }
            } else {
                childLabelNodes.add(childNode);
            }
        }
        for (Node childNode : childLabelNodes) {
            doGetFlatReportNames(session, names, childNode);
        }
    }

    /**
     * Climbs from the dashboard's parent, inserting each entry at the front, so the result reads
     * from the top down. It stops at a null or empty path or when the parent path equals the
     * root's identifier, and that stopping entry is left out.
     */
    private OlapPath getReportPath(OlapDocsSessionR session, Node dashboard)
            throws OlapDocsErrorException, RepositoryException {
        List<OlapPathEntry> entries = new ArrayList<>();
        Node root = session.getNodeRootReportData();
        OlapPath parentPath = dashboard.getPath().getParent();
        while (parentPath != null &&
                !parentPath.isEmpty() &&
                !root.getIdentifier().equals(parentPath)) {
            entries.add(0, parentPath.getName());
            parentPath = parentPath.getParent();
        }
        return OlapPath.create(entries);
    }

    /**
     * Lists only the direct children of the folder at path, relative to the report-data root. A
     * null path gives an empty list, and a missing folder surfaces as a wrapped repository error.
     */
    public List<OlapDocsNameEx> listReportNamesX(OlapDocsSessionR session, @Nullable OlapPath path)
            throws OlapDocsErrorException {
        if (path == null) {
            return new ArrayList<>();
        }
        try {
            List<OlapDocsNameEx> names = new ArrayList<>();
            Node rootReportData = session.getNodeRootReportData();

            if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {
                OlapLoggers.DOC_REPOSITORY.debug("[docs] get tree report names (" +
                        rootReportData.getPath() + ") (path:" + path + ")");
            }
            Node root = rootReportData.getNode(path);
            // Non-strict parent check, so the folder must lie below the shared or users root, the
            // users root itself included.
            assertParentReportLocation(session, root, false);

            List<Node> allChildNodes = OlapDocsLabelHelper.discoverChildLabelNodes(root);
            for (Node allChildNode : allChildNodes) {
                OlapDocsNameEx name = doListReportNamesX(session, allChildNode);
                if (name != null) {
                    names.add(name);
                }
            }

            return names;
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Maps one child to its listing entry, or null for a ghost. Dashboards become REPORT or
     * REPORT_SNAPSHOT with extension-free names; any other label becomes REPORT_FOLDER with its
     * UUID and caption as stored. Both kinds carry last-modified dates.
     */
    @Nullable
    private OlapDocsNameEx doListReportNamesX(
            OlapDocsSessionR session, Node node)
            throws OlapDocsErrorException, RepositoryException {
        OlapDocsLabel nodeLabel = docs.unmarshallLabel(session, node, null);
        if (nodeLabel instanceof OlapDocsDashboardLabel) {
            if (nodeLabel.isGhost()) return null;
            OlapDocsDashboardLabel dashboardLabel = (OlapDocsDashboardLabel) nodeLabel;
            OlapEntityType type = dashboardLabel.isSnapshot() ? OlapEntityType.REPORT_SNAPSHOT : OlapEntityType.REPORT;
            // The unique name comes from getUuid with the extension stripped, while the folder
            // branch uses getLabelUuid as it is.
            String uniqueName = generateReportName(nodeLabel.getUuid());
            PathHelper helper = session.pathHelper();
            String path = generateReportPath(helper, node);
            String name = generateReportName(nodeLabel.getLabelCaption());
            Date lastModified = dashboardLabel.getLastModified();
            return new OlapDocsNameEx(type, uniqueName, path, name, lastModified);
        } else {
            if (nodeLabel.isGhost()) return null;
            String uniqueName = nodeLabel.getLabelUuid();
            PathHelper helper = session.pathHelper();
            String path = generateReportPath(helper, node);
            String name = nodeLabel.getLabelCaption();
            Date lastModified = nodeLabel.getLastModified();
            return new OlapDocsNameEx(OlapEntityType.REPORT_FOLDER, uniqueName, path, name, lastModified);
        }
    }

    /**
     * Recursive search below path that collects at most max matches. The same non-strict location
     * check as listReportNamesX is applied.
     */
    public List<OlapDocsNameEx> searchReportNames(OlapDocsSessionR session, OlapPath path, String pattern,
                                                  boolean folderOnly, int max)
            throws OlapDocsErrorException {
        try {
            List<OlapDocsNameEx> names = new ArrayList<>();
            Node rootReportData = session.getNodeRootReportData();

            if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {
                OlapLoggers.DOC_REPOSITORY.debug("[docs] get tree report names (" +
                        rootReportData.getPath() + ") (path:" + path + ")");
            }

            Node root = rootReportData.getNode(path);
            assertParentReportLocation(session, root, false);

            doSearchReportNames(session, names, root, pattern, folderOnly, max);

            return names;
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Each level is scanned fully before its folders are searched, so results are breadth-first
     * within a level and depth-first across levels. A max of zero or less returns at once with
     * nothing added.
     */
    private void doSearchReportNames(
            OlapDocsSessionR session, List<OlapDocsNameEx> names, Node root,
            String pattern, boolean folderOnly, int max)
            throws OlapDocsErrorException, RepositoryException {
        if (names.size() >= max) return;

        List<Node> children = OlapDocsLabelHelper.discoverChildLabelNodes(root);
        List<Node> folders = new ArrayList<>();
        for (Node child : children) {
            OlapDocsNameEx name = doListReportNamesX(session, child);
            if (name != null) {
                // A match on the pattern is added unless folderOnly is set and the entry is not a
                // folder; matching folders are added and also searched.
                if (name.isAccepting(pattern)) {
                    if (name.isFolder() || !folderOnly) {
                        names.add(name);
                    }
                    // Stops scanning this level once the cap is reached. Folders gathered so far
                    // are still visited, but each recursive call returns at once because of the
                    // size check at its start.
                    if (names.size() >= max) {
                        break;
                    }
                }
                // Folders are collected whether or not they matched, so a non-matching folder can
                // still yield matching descendants. For example, with max=2 and one match in
                // folder a and two in folder b, the result holds the match in a and the first one
                // in b.
                if (name.isFolder()) {
                    folders.add(child);
                }
            }
        }

        for (Node folder : folders) {
            doSearchReportNames(session, names, folder,
                pattern, folderOnly, max);
        }
    }

    /**
     * Builds a nested tree for the direct children of path, each folder carrying its visible
     * descendants. A null path gives an empty list.
     */
    public List<OlapDocsNameEx> getTreeReportNames(OlapDocsSessionR session, @Nullable OlapPath path)
            throws OlapDocsErrorException {
        if (path == null) {
            return new ArrayList<>();
        }
        try {
            List<OlapDocsNameEx> names = new ArrayList<>();
            Node rootReportData = session.getNodeRootReportData();

            if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {
                OlapLoggers.DOC_REPOSITORY.debug("[docs] get tree report names (" +
                        rootReportData.getPath() + ") (path:" + path + ")");
            }
            Node root = rootReportData.getNode(path);
            assertParentReportLocation(session, root, false);

            List<Node> allChildNodes = OlapDocsLabelHelper.discoverChildLabelNodes(root);
            for (Node allChildNode : allChildNodes) {
                OlapDocsNameEx name = doGetTreeReportNames(session, allChildNode);
                if (name != null) {
                    names.add(name);
                }
            }

            return names;
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Same tree built from the report-data root itself, with no location check.
     */
    public List<OlapDocsNameEx> getTreeReportNames(OlapDocsSessionR session)
            throws OlapDocsErrorException {
        try {
            List<OlapDocsNameEx> names = new ArrayList<>();
            Node rootReportData = session.getNodeRootReportData();

            if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {
                OlapLoggers.DOC_REPOSITORY.debug("[docs] get tree report names (" +
                        rootReportData.getPath() + ")");
            }

            List<Node> allChildNodes = OlapDocsLabelHelper.discoverChildLabelNodes(rootReportData);
            for (Node allChildNode : allChildNodes) {
                OlapDocsNameEx name = doGetTreeReportNames(session, allChildNode);
                if (name != null) {
                    names.add(name);
                }
            }

            return names;
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Returns a report leaf or a folder with its children. A dashboard that is a ghost gives null;
     * a ghost folder is kept only when it still has visible descendants.
     */
    @Nullable
    private OlapDocsNameEx doGetTreeReportNames(
            OlapDocsSessionR session, Node node)
            throws OlapDocsErrorException, RepositoryException {
        OlapDocsLabel nodeLabel = docs.unmarshallLabel(session, node, null);
        if (nodeLabel instanceof OlapDocsDashboardLabel) {
            if (nodeLabel.isGhost()) return null;
            OlapDocsDashboardLabel dashboardLabel = (OlapDocsDashboardLabel) nodeLabel;
            OlapEntityType type = dashboardLabel.isSnapshot() ? OlapEntityType.REPORT_SNAPSHOT : OlapEntityType.REPORT;
            String uniqueName = generateReportName(nodeLabel.getUuid());
            PathHelper helper = session.pathHelper();
            String path = generateReportPath(helper, node);
            String name = generateReportName(nodeLabel.getLabelCaption());
            return new OlapDocsNameEx(type, uniqueName, path, name);
        } else {
            // Dashboard children are mapped inline here using getLabelUuid, while folder children
            // recurse. A ghost folder below is dropped only if nothing under it survives.
            List<OlapDocsNameEx> childNames = new ArrayList<>();
            List<Node> nodeChildren = OlapDocsLabelHelper.discoverChildLabelNodes(node);
            for (Node nodeChild : nodeChildren) {
                OlapDocsLabel nodeChildLabel = docs.unmarshallLabel(session, nodeChild, null);
                if (nodeChildLabel instanceof OlapDocsDashboardLabel) {
                    if (!nodeChildLabel.isGhost()) {
                        OlapDocsDashboardLabel dashboardLabel = (OlapDocsDashboardLabel) nodeChildLabel;
                        OlapEntityType type = dashboardLabel.isSnapshot() ? OlapEntityType.REPORT_SNAPSHOT : OlapEntityType.REPORT;
                        String uniqueName = generateReportName(nodeChildLabel.getLabelUuid());
                        PathHelper helper = session.pathHelper();
                        String path = generateReportPath(helper, nodeChild);
                        String name = generateReportName(nodeChildLabel.getLabelCaption());
                        childNames.add(new OlapDocsNameEx(type, uniqueName, path, name));
                    }
                } else {
                    OlapDocsNameEx childName = doGetTreeReportNames(session, nodeChild);
                    if (childName != null) {
                        childNames.add(childName);
                    }
                }
            }
            // A ghost folder whose subtree yielded no entries is hidden entirely; with any
            // surviving child it is shown so the child stays reachable.
            if (nodeLabel.isGhost()) {
                if (childNames.isEmpty()) {
                    return null;
                }
            }
            String uniqueName = nodeLabel.getLabelUuid();
            PathHelper helper = session.pathHelper();
            String path = generateReportPath(helper, node);
            String name = nodeLabel.getLabelCaption();
            return new OlapDocsNameEx(OlapEntityType.REPORT_FOLDER, uniqueName, path, name, childNames);
        }
    }

    /**
     * Tells whether a report can be opened. Missing, ghost or non-dashboard reports cause
     * getReportDefinition to throw rather than return false.
     */
    public boolean isReportDefinitionVisible(OlapDocsSessionR session, String reportPath)
            throws OlapDocsErrorException {
        Node rootReportData = session.getNodeRootReportData();
        OlapPath rootReportDataPath = rootReportData.getPath();
        if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {
            OlapLoggers.DOC_REPOSITORY.debug("[docs] report (" +
                    rootReportDataPath + ") (" + reportPath + ")");
        }
        OlapPath reportUuid, reportName;
        // A path that starts with the data root's simple path is treated as a UUID path; anything
        // else is treated as a report name relative to the root.
        if (reportPath.startsWith(rootReportDataPath.toSimplePath())) {
            reportUuid = OlapPath.createFromUUID(reportPath);
            reportName = null;
        } else {
            reportUuid = null;
            reportName = OlapPath.createFromSimplePath(reportPath);
        }
        OlapDocsDashboardDoc report = getReportDefinition(session, reportUuid, reportName);
        if (report.isGhost()) return false;
        return true;
    }

    /**
     * Loads a dashboard definition by UUID, or by name when no UUID is given, then attaches its
     * layer and snapshot JSON. Both lookup inputs are first given the report extension.
     */
    public OlapDocsDashboardDoc getReportDefinition(
            OlapDocsSessionR session, @Nullable OlapPath reportUuid, @Nullable OlapPath reportName)
            throws OlapDocsErrorException {
        reportUuid = generateInternalReportName(reportUuid);
        reportName = generateInternalReportName(reportName);
        try {
            Node rootReportData = session.getNodeRootReportData();

            if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {
                OlapLoggers.DOC_REPOSITORY.debug("[docs] get report (" +
                        rootReportData.getPath() + ") (uuid:" + reportUuid +
                        ") (name:" + reportName + ")");
            }

            Node reportNode;
            // A non-empty UUID wins, and any name passed alongside it is then only used in error
            // messages. With both inputs null or empty, REPORT_OPEN_NON_EXISTING is thrown.
            if (reportUuid != null && !reportUuid.isEmpty()) {
                reportNode = session.getNodeByIdentifier(reportUuid);
            } else if (reportName != null && !reportName.isEmpty()) {
                // A name not already under the shared or users folder is taken as shared: "Sales"
                // becomes "Sales" plus the extension, then "shared/Sales" plus the extension,
                // resolved from the data root.
                if (!reportName.startsWith(OlapDocsRepository.NODE_IC3_REPORT_DATA_SHARED_NAME.toPath()) &&
                    !reportName.startsWith(OlapDocsRepository.NODE_IC3_REPORT_DATA_USERS_NAME.toPath())) {
                    reportName = reportName.prepend(OlapPathEntry.create("shared"));
                }
                reportNode = rootReportData.getNode(reportName);
            } else {
                throw new OlapDocsErrorException(
                    OlapDocsErrorCode.REPORT_OPEN_NON_EXISTING, reportName + " (" + reportUuid + ")");
            }

            // A node found by identifier may lie anywhere in the repository, so only nodes below
            // the report-data root are accepted.
            if (!reportNode.isChildOf(rootReportData)) {
                throw new OlapDocsErrorException(
                    OlapDocsErrorCode.REPORT_OPEN_NON_EXISTING, reportName + " (" + reportUuid + ")");
            }

            // The label must be a dashboard label, and a ghost label is reported as non-existing
            // so hidden reports cannot be opened.
            OlapDocsDashboardLabel reportLabel = (OlapDocsDashboardLabel) docs.unmarshallLabel(session, reportNode, null);
            if (reportLabel.isGhost()) {
                throw new OlapDocsErrorException(
                    OlapDocsErrorCode.REPORT_OPEN_NON_EXISTING, reportName + " (" + reportUuid + ")");
            }

            Node reportDefinitionNode = reportNode.getNode(OlapDocsReportHelper.REPORT_DEFINITION_NAME);

            // The definition document is unmarshalled with its parent label path and the trailing
            // flag set to true; a ghost document is reported as non-existing as well.
            OlapDocsLabelPath labelPath = OlapDocsLabelHelper.getLabelParentPath(session, reportNode);
            OlapDocsDoc reportDefinitionDoc = docs.unmarshallDoc(session, reportNode, reportDefinitionNode, null, labelPath, true);
            if (reportDefinitionDoc.isGhost()) {
                throw new OlapDocsErrorException(
                    OlapDocsErrorCode.REPORT_OPEN_NON_EXISTING, reportName + " (" + reportUuid + ")");
            }

            // A definition that is not a dashboard document gives REPORT_TYPE_MISMATCH in this
            // method.
            if (!(reportDefinitionDoc instanceof OlapDocsDashboardDoc)) {
                throw new OlapDocsErrorException(
                    OlapDocsErrorCode.REPORT_TYPE_MISMATCH, reportName + " (" + reportUuid + ")");
            }

            OlapDocsDashboardDoc dashboardDoc = (OlapDocsDashboardDoc) reportDefinitionDoc;

            // The layer is read only for sessions allowed to read layers; otherwise it stays null.
            // The snapshot is set either way, possibly null.
            String layer = unmarshallReportLayer(session, reportNode);
            dashboardDoc.setLayer(layer);

            String snapshot = unmarshallReportSnapshot(session, reportNode);
            dashboardDoc.setSnapshot(snapshot);

            return dashboardDoc;
        } catch (PathNotFoundException ex) {
            // A missing node anywhere in the lookup becomes REPORT_OPEN_NON_EXISTING with the name
            // and UUID; other repository errors are wrapped as they are.
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.REPORT_OPEN_NON_EXISTING, reportName + " (" + reportUuid + ")");
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Name-only version of getReportDefinition. The same shared-prefix rule, root check, ghost
     * checks and layer/snapshot attachment apply, and every failure, a type mismatch included, is
     * reported as REPORT_OPEN_NON_EXISTING with the name given.
     */
    public OlapDocsDashboardDoc getReportDefinitionNG(
            OlapDocsSessionR session, OlapPath reportName)
            throws OlapDocsErrorException {
        OlapPath reportPath = generateInternalReportName(reportName);
        try {
            Node rootReportData = session.getNodeRootReportData();

            if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {
                OlapLoggers.DOC_REPOSITORY.debug("[docs] get report (" +
                        rootReportData.getPath() + ") : " + reportPath);
            }

            // A null or empty name is rejected before any lookup; generateInternalReportName
            // passes such values through unchanged.
            if (reportPath == null || reportPath.isEmpty()) {
                throw new OlapDocsErrorException(
                        OlapDocsErrorCode.REPORT_OPEN_NON_EXISTING, String.valueOf(reportName));
            }
            if (!reportPath.startsWith(OlapDocsRepository.NODE_IC3_REPORT_DATA_SHARED_NAME.toPath()) &&
                    !reportPath.startsWith(OlapDocsRepository.NODE_IC3_REPORT_DATA_USERS_NAME.toPath())) {
                reportPath = reportPath.prepend(OlapPathEntry.create("shared"));
            }
            Node reportNode = rootReportData.getNode(reportPath);

            if (!reportNode.isChildOf(rootReportData)) {
                throw new OlapDocsErrorException(
                        OlapDocsErrorCode.REPORT_OPEN_NON_EXISTING, String.valueOf(reportName));
            }

            OlapDocsDashboardLabel reportLabel =
                    (OlapDocsDashboardLabel) docs.unmarshallLabel(session, reportNode, null);
            if (reportLabel.isGhost()) {
                throw new OlapDocsErrorException(
                        OlapDocsErrorCode.REPORT_OPEN_NON_EXISTING, String.valueOf(reportName));
            }

            Node reportDefinitionNode = reportNode.getNode(OlapDocsReportHelper.REPORT_DEFINITION_NAME);

            OlapDocsLabelPath labelPath = OlapDocsLabelHelper.getLabelParentPath(session, reportNode);
            OlapDocsDoc reportDefinitionDoc = docs.unmarshallDoc(
                    session, reportNode, reportDefinitionNode, null, labelPath, true);
            if (reportDefinitionDoc.isGhost()) {
                throw new OlapDocsErrorException(
                        OlapDocsErrorCode.REPORT_OPEN_NON_EXISTING, String.valueOf(reportName));
            }

            if (!(reportDefinitionDoc instanceof OlapDocsDashboardDoc)) {
                throw new OlapDocsErrorException(
                        OlapDocsErrorCode.REPORT_OPEN_NON_EXISTING, String.valueOf(reportName));
            }

            OlapDocsDashboardDoc dashboardDoc = (OlapDocsDashboardDoc) reportDefinitionDoc;

            String layer = unmarshallReportLayer(session, reportNode);
            dashboardDoc.setLayer(layer);

            String snapshot = unmarshallReportSnapshot(session, reportNode);
            dashboardDoc.setSnapshot(snapshot);

            return dashboardDoc;
        } catch (PathNotFoundException ex) {
            throw new OlapDocsErrorException(
                    ex, OlapDocsErrorCode.REPORT_OPEN_NON_EXISTING, String.valueOf(reportName));
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Returns the default snapshot JSON stored under the report's snapshots label, or null when
     * that label or document is missing or a ghost.
     */
    @Nullable
    private String unmarshallReportSnapshot(
            OlapDocsSessionR session, Node reportNode)
            throws OlapDocsErrorException {
        try {
            if (!reportNode.hasNode(OlapDocsReportHelper.REPORT_SNAPSHOTS_NAME)) return null;

            Node snapshotsNode = reportNode.getNode(OlapDocsReportHelper.REPORT_SNAPSHOTS_NAME);
            OlapDocsLabel snapshotsLabel = docs.unmarshallLabel(session, snapshotsNode, null);
            if (snapshotsLabel.isGhost()) return null;
            if (!snapshotsNode.hasNode(OlapDocsReportHelper.DEFAULT_REPORT_SNAPSHOT_NAME)) return null;
            Node snapshotNode = snapshotsNode.getNode(OlapDocsReportHelper.DEFAULT_REPORT_SNAPSHOT_NAME);
            OlapDocsLabelPath labelPath = null;
            OlapDocsDoc snapshotDoc = docs.unmarshallDoc(session, snapshotNode, null, labelPath, true);
            if (snapshotDoc.isGhost()) return null;
            OlapDocsDocFile snapshotFile = snapshotDoc.getDocFile();
            // Integer.MAX_VALUE is passed as the read limit, so the whole document text is read
            // into the string.
            CdStringWriter json = snapshotFile.getContentAsString(Integer.MAX_VALUE);
            return json.toString();
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Returns the default layer JSON stored under the report's layers label, or null when the
     * session may not read layers or when any label or document on the way is missing or a ghost.
     */
    @Nullable
    private String unmarshallReportLayer(
            OlapDocsSessionR session, Node reportNode)
            throws OlapDocsErrorException {
        if (!session.isLayersReader()) {
            return null;
        }
        try {
            if (!reportNode.hasNode(OlapDocsReportHelper.REPORT_LAYERS_NAME)) return null;

            Node layersNode = reportNode.getNode(OlapDocsReportHelper.REPORT_LAYERS_NAME);
            OlapDocsLabel layersLabel = docs.unmarshallLabel(session, layersNode, null);
            if (layersLabel.isGhost()) return null;
            if (!layersNode.hasNode(OlapDocsReportHelper.DEFAULT_REPORT_LAYER_NAME)) return null;
            Node layerNode = layersNode.getNode(OlapDocsReportHelper.DEFAULT_REPORT_LAYER_NAME);
            OlapDocsLabelPath labelPath = null;
            OlapDocsDoc layerDoc = docs.unmarshallDoc(session, layerNode, null, labelPath, true);
            if (layerDoc.isGhost()) return null;
            OlapDocsDocFile layerFile = layerDoc.getDocFile();
            CdStringWriter json = layerFile.getContentAsString(Integer.MAX_VALUE);
            return json.toString();
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Creates a folder named name under the folder toUuid and commits. The target must be a
     * non-ghost, writable report collection below the shared or users root.
     */
    public OlapDocsReportNode createReportFolder(
            OlapDocsSession session, OlapPath toUuid, String toNameError, OlapPath name)
            throws OlapDocsErrorException {
        try {
            OlapDocsSessionR sessionR = session.asNoSave();
            Node toNode = session.getNodeByIdentifier(toUuid);
            OlapDocsLabel toNodeAsLabel = docs.unmarshallLabel(sessionR, toNode, null);
            // A ghost target or one that cannot hold reports is reported as LABEL_NOT_FOUND, with
            // the caller's display name and UUID in the message.
            if (toNodeAsLabel.isGhost() || !toNodeAsLabel.isValidReportCollection()) {
                throw new OlapDocsErrorException(OlapDocsErrorCode.LABEL_NOT_FOUND, toNameError + " (" + toUuid + ")");
            }
            OlapDocsLabelHelper.assertLabelNodeWritable(sessionR, toNode);
            // Non-strict check, so the shared root itself can receive new folders.
            assertReportLocation(sessionR, toNode, false);
            // An existing child with the same name is rejected with REPORT_FOLDER_EXISTING instead
            // of being merged or replaced.
            if (toNode.hasNode(name)) {
                throw new OlapDocsErrorException(
                        OlapDocsErrorCode.REPORT_FOLDER_EXISTING, name.toErrorPath());
            }
            Node folderNode = toNode.addDirectory(name);
            session.commit();
            return new OlapDocsReportNode(
                    session.NODE_ROOT_IC3_REPORT_DATA_PATH(), folderNode.getPath(),
                    folderNode.getName(), folderNode.getIdentifier()
            );
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Moves folder fromUuid into folder toUuid, keeping its name. Both folders must be valid
     * writable collections strictly below their roots, and the source's parent must be writable
     * too, since the folder leaves it.
     */
    public OlapDocsReportNode moveReportFolder(
            OlapDocsSession session, OlapPath toUuid, String toNameError,
            OlapPath fromUuid, String fromNameError)
            throws OlapDocsErrorException {
        try {
            OlapDocsSessionR sessionR = session.asNoSave();
            Node toNode = session.getNodeByIdentifier(toUuid);
            OlapDocsLabel toNodeAsLabel = docs.unmarshallLabel(sessionR, toNode, null);
            if (toNodeAsLabel.isGhost() || !toNodeAsLabel.isValidReportCollection()) {
                throw new OlapDocsErrorException(OlapDocsErrorCode.LABEL_NOT_FOUND, toNameError + " (" + toUuid + ")");
            }
            OlapDocsLabelHelper.assertLabelNodeWritable(sessionR, toNode);
            assertReportLocation(sessionR, toNode, true);

            Node fromNode = session.getNodeByIdentifier(fromUuid);
            OlapDocsLabel fromNodeAsLabel = docs.unmarshallLabel(sessionR, fromNode, null);
            if (fromNodeAsLabel.isGhost() || !fromNodeAsLabel.isValidReportCollection()) {
                throw new OlapDocsErrorException(OlapDocsErrorCode.LABEL_NOT_FOUND, fromNameError + " (" + fromUuid + ")");
            }
            OlapDocsLabelHelper.assertLabelNodeWritable(sessionR, fromNode);
            OlapDocsLabelHelper.assertLabelNodeWritable(sessionR, fromNode.getParent());
            assertReportLocation(sessionR, fromNode, true);
            OlapPathEntry fromNodeName = fromNode.getName();
            OlapPath fromP = fromNode.getPath();
            OlapPath toP = toNode.getPath().append(fromNodeName);
            Node movedNode;
            // Moving a folder onto its current location does nothing and does not commit.
            // Otherwise a name clash in the target raises REPORT_FOLDER_EXISTING before any move.
            if (!fromP.equals(toP)) {
                if (toNode.hasNode(fromNodeName)) {
                    throw new OlapDocsErrorException(OlapDocsErrorCode.REPORT_FOLDER_EXISTING, fromNode.getName().toErrorPath());
                }
                session.move(fromP, toP);
                session.commit();
                // The node is fetched again at its new path after the commit, so the returned
                // report node has the moved path.
                movedNode = session.getNode(toP);
            } else {
                movedNode = fromNode;
            }
            return new OlapDocsReportNode(
                    session.NODE_ROOT_IC3_REPORT_DATA_PATH(), movedNode.getPath(),
                    movedNode.getName(), movedNode.getIdentifier()
            );
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Renames a folder in place within its parent. Both the folder and its parent must be
     * writable, and the folder must be strictly below the shared or users root.
     */
    public OlapDocsReportNode renameReportFolder(
            OlapDocsSession session, OlapPath fromUuid, String fromNameError, OlapPath name)
            throws OlapDocsErrorException {
        try {
            OlapDocsSessionR sessionR = session.asNoSave();
            Node fromNode = session.getNodeByIdentifier(fromUuid);
            OlapDocsLabel fromNodeAsLabel = docs.unmarshallLabel(sessionR, fromNode, null);
            if (fromNodeAsLabel.isGhost() || !fromNodeAsLabel.isValidReportCollection()) {
                throw new OlapDocsErrorException(OlapDocsErrorCode.LABEL_NOT_FOUND, fromNameError + " (" + fromUuid + ")");
            }
            Node fromNodeParent = fromNode.getParent();
            OlapDocsLabelHelper.assertLabelNodeWritable(sessionR, fromNode);
            OlapDocsLabelHelper.assertLabelNodeWritable(sessionR, fromNodeParent);
            assertReportLocation(sessionR, fromNode, true);
            OlapPathEntry fromNodeName = fromNode.getName();
            // Only the last entry of name is used, so a name such as a/b renames the folder to b
            // in its current parent.
            OlapPathEntry toNodeName = name.getName();
            Node movedNode;
            // An unchanged name returns the folder untouched without committing. A clash with a
            // sibling raises REPORT_FOLDER_EXISTING.
            if (!fromNodeName.equals(toNodeName)) {
                if (fromNodeParent.hasNode(toNodeName)) {
                    throw new OlapDocsErrorException(OlapDocsErrorCode.REPORT_FOLDER_EXISTING, name.toErrorPath());
                }
                OlapPath from = fromNode.getPath();
                OlapPath to = fromNodeParent.getPath().append(toNodeName);
                session.move(from, to);
                session.commit();
                movedNode = session.getNode(to);
            } else {
                movedNode = fromNode;
            }
            return new OlapDocsReportNode(
                    session.NODE_ROOT_IC3_REPORT_DATA_PATH(), movedNode.getPath(),
                    movedNode.getName(), movedNode.getIdentifier()
            );
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Overwrites the definition of an existing report found by UUID. The node must be strictly
     * below a root, carry a dashboard label and be writable, and its definition document must be
     * writable as well.
     */
    public OlapDocsDashboardLabel saveReportDefinition(
            OlapDocsSession session, boolean forReportingNG,
            OlapPath reportUuid, OlapPath reportName, String reportJson, @Nullable String reportLayersJson)
            throws OlapDocsErrorException {
        if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {
            OlapLoggers.DOC_REPOSITORY.debug("[docs] save report (uuid:" + reportUuid +
                ") (name:" + reportName + ")");
        }
        try {
            OlapDocsSessionR sessionR = session.asNoSave();
            Node reportNode = session.getNodeByIdentifier(reportUuid);
            assertReportLocation(sessionR, reportNode, true);

            if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {
                OlapLoggers.DOC_REPOSITORY.debug("[docs] save report node (" +
                    reportNode.getPath() + ")");
            }

            OlapDocsLabel existingLabel = docs.unmarshallLabel(sessionR, reportNode, null);
            // Any label other than a dashboard label is thrown as a RuntimeException rather than
            // an OlapDocsErrorException.
            if (!(existingLabel instanceof OlapDocsDashboardLabel)) {
                throw new RuntimeException("internal error: unexpected report type [" + existingLabel.getClass() + "]");
            }

            OlapDocsDashboardLabel reportLabel = (OlapDocsDashboardLabel) existingLabel;

            OlapDocsLabelHelper.assertLabelNodeWritable(sessionR, reportNode);

            Node reportDefinitionNode = reportNode.getNode(OlapDocsReportHelper.REPORT_DEFINITION_NAME);

            OlapDocsLabelPath labelPath = OlapDocsLabelHelper.getLabelParentPath(sessionR, reportNode);
            // The existing definition document is loaded (with false as the trailing flag) and
            // handed to the save, so its stored metadata is reused for the import.
            OlapDocsDoc reportDefinitionDoc = docs.unmarshallDoc(sessionR, reportNode, reportDefinitionNode, null, labelPath, false);
            OlapDocsDocHelper.assertDocNodeWritable(sessionR, reportDefinitionNode);

            // No snapshot is written here; layers are written only when reportLayersJson is
            // non-empty and the session may write layers.
            doSaveReportDefinition(sessionR, reportLabel, (OlapDocsDashboardDoc)reportDefinitionDoc, reportJson, reportLayersJson, null);

            session.commit();

            return reportLabel;
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Saves a report under a new name, creating any missing intermediate folders, and commits once
     * at the end.
     */
    public OlapDocsDashboardLabel saveAsReportDefinition(
            OlapDocsSession session, boolean forReportingNG,
            boolean overwrite, OlapPath reportName,
            @Nullable OlapPath reportFolderUuid, @Nullable OlapPath reportFolderName,
            String reportJson, @Nullable String reportLayersJson)
            throws OlapDocsErrorException {
        // The name gets the report extension before anything else, so the existence check and the
        // new label caption both use the extended name.
        reportName = generateInternalReportName(reportName);
        if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {
            OlapLoggers.DOC_REPOSITORY.debug("[docs] save-as report (name:" + reportName +
                ") (folder-uuid:" + reportFolderUuid + ") (folder-name:" + reportFolderName + ")");
        }

        try {
            OlapDocsSessionR sessionR = session.asNoSave();
            // Resolves the parent folder: the given folder or the user's or shared root, then each
            // entry of reportName except the last, creating missing folders on the way.
            Node parentNode = getOrCreateReportPathNodeForWrite(sessionR, reportName, reportFolderUuid, reportFolderName);
            assertParentReportLocation(sessionR, parentNode, true);

            OlapDocsDashboardLabel reportLabel;
            // An existing report of that name is replaced only when overwrite is set, and its
            // label must be writable; otherwise REPORT_SAVE_AS_EXISTING is thrown. A new dashboard
            // label is inserted when the name is free.
            if (parentNode.hasNode(reportName.getName())) {
                if (!overwrite) {
                    throw new OlapDocsErrorException(OlapDocsErrorCode.REPORT_SAVE_AS_EXISTING, reportName.toErrorPath());
                }
                Node reportNode = parentNode.getNode(reportName.getName());
                reportLabel = (OlapDocsDashboardLabel) docs.unmarshallLabel(sessionR, reportNode, null);
                OlapDocsLabelHelper.assertLabelNodeWritable(sessionR, reportNode);
            } else {
                reportLabel = new OlapDocsDashboardLabel(docs.getType());
                reportLabel.setLabelCaption(reportName.getName().getName());
                docs.insertLabel(sessionR, OlapDocsLabelHelper.getLabelPath(sessionR, parentNode), reportLabel);
            }

            // A fresh definition document is built each time, with inherited permissions and a
            // mime type looked up from the definition file name.
            OlapDocsDashboardDoc reportDefinitionDoc = new OlapDocsDashboardDoc(docs.getType());
            reportDefinitionDoc.setDocCaption(OlapDocsReportHelper.REPORT_DEFINITION_NAME.getName());
            reportDefinitionDoc.setApplyInheritedPermissions(true);
            String mimeType = docs.getMimeTypeByExtension(OlapDocsReportHelper.REPORT_DEFINITION_NAME.getName());
            boolean editable = docs.isEditableMimeType(mimeType);
            reportDefinitionDoc.setMimeType(mimeType);
            reportDefinitionDoc.setFileEditable(editable);

            doSaveReportDefinition(sessionR, reportLabel, reportDefinitionDoc, reportJson, reportLayersJson, null);

            session.commit();

            return reportLabel;
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Moves a report into another folder and/or gives it another name. Missing targets default to
     * the current name and the UUID's parent.
     */
    public OlapDocsDashboardLabel moveReportDefinition(
            OlapDocsSession session, boolean overwrite,
            OlapPath reportUuid, @Nullable OlapPath toReportName, @Nullable OlapPath toReportFolderUuid)
            throws OlapDocsErrorException {
        // At least one of the new name and the new folder must be given; with neither,
        // REPORT_UNEXPECTED_ERROR is thrown.
        if (toReportName == null && toReportFolderUuid == null) {
            throw new OlapDocsErrorException(OlapDocsErrorCode.REPORT_UNEXPECTED_ERROR, "missing report name");
        }
        // Taken before the extension is added, so the default name and the error messages use the
        // extension-free form.
        OlapPath reportNAME = extractReportName(reportUuid);

        if (toReportName == null) toReportName = reportNAME;
        // The default folder is reportUuid with its last entry removed, which
        // getOrCreateReportFolder resolves as an identifier or as a path below the shared or user
        // root.
        if (toReportFolderUuid == null) toReportFolderUuid = reportUuid.removeLast();

        reportUuid = generateInternalReportName(reportUuid);
        toReportName = generateInternalReportName(toReportName);

        try {
            OlapDocsSessionR sessionR = session.asNoSave();

            Node reportNode = session.getNodeByIdentifier(reportUuid);

            OlapDocsLabelHelper.assertLabelNodeWritable(sessionR, reportNode);
            OlapDocsLabel existingReportLabel = docs.unmarshallLabel(sessionR, reportNode, null);
            if (!(existingReportLabel instanceof OlapDocsDashboardLabel)) {
                throw new OlapDocsErrorException(
                        OlapDocsErrorCode.REPORT_RENAME_IS_FOLDER, reportNAME.toErrorPath());
            }

            // Only the folder value is used to resolve the destination, so no folders are created
            // from the new name.
            Node whereTo = getOrCreateReportPathNodeForWrite(sessionR, null, toReportFolderUuid, null);
            OlapDocsLabelHelper.assertLabelNodeWritable(sessionR, whereTo);

            OlapPath fromP = reportNode.getPath();
            OlapPath toP = whereTo.getPath().append(toReportName.getName());
            // A move onto the same path does nothing and commits nothing. A clash is rejected
            // without overwrite; with overwrite the existing node is removed and the report moved
            // before a single commit.
            if (!fromP.equals(toP)) {
                if (whereTo.hasNode(toReportName.getName())) {
                    if (!overwrite) {
                        throw new OlapDocsErrorException(OlapDocsErrorCode.REPORT_RENAME_EXISTING, reportNAME.toErrorPath());
                    }
                    Node exiting = whereTo.getNode(toReportName.getName());
                    session.removeItem(exiting.getPath());
                }
                session.move(fromP, toP);
                session.commit();
                reportNode = session.getNode(toP);
            }

            // The label is read back from the node after the move, or from the original node when
            // nothing moved.
            return (OlapDocsDashboardLabel) docs.unmarshallLabel(sessionR, reportNode, null);
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Renames a report, possibly into another folder. Entries of the new name before its last one
     * become folders below the target folder, so a new name a/b creates folder a if needed and
     * names the report b plus the extension.
     */
    public OlapDocsDashboardLabel renameReportDefinition(
            OlapDocsSession session, boolean overwrite,
            OlapPath reportUuid, OlapPath reportName, OlapPath reportNewName,
            @Nullable OlapPath reportFolderUuid, @Nullable OlapPath reportFolderName)
            throws OlapDocsErrorException {
        reportUuid = generateInternalReportName(reportUuid);
        reportNewName = generateInternalReportName(reportNewName);

        try {
            OlapDocsSessionR sessionR = session.asNoSave();

            Node reportNode = session.getNodeByIdentifier(reportUuid);

            OlapDocsLabelHelper.assertLabelNodeWritable(sessionR, reportNode);
            OlapDocsLabel existingReportLabel = docs.unmarshallLabel(sessionR, reportNode, null);
            if (!(existingReportLabel instanceof OlapDocsDashboardLabel)) {
                throw new OlapDocsErrorException(
                        OlapDocsErrorCode.REPORT_RENAME_IS_FOLDER, reportName.toErrorPath());
            }

            Node whereTo = getOrCreateReportPathNodeForWrite(sessionR, reportNewName, reportFolderUuid, reportFolderName);
            OlapDocsLabelHelper.assertLabelNodeWritable(sessionR, whereTo);

            OlapPath fromP = reportNode.getPath();
            // The same move rules as moveReportDefinition apply: a no-op when the paths match, and
            // overwrite only when it is allowed.
            OlapPath toP = whereTo.getPath().append(reportNewName.getName());
            if (!fromP.equals(toP)) {
                if (whereTo.hasNode(reportNewName.getName())) {
                    if (!overwrite) {
                        throw new OlapDocsErrorException(OlapDocsErrorCode.REPORT_RENAME_EXISTING, reportName.toErrorPath());
                    }
                    Node exiting = whereTo.getNode(reportNewName.getName());
                    session.removeItem(exiting.getPath());
                }
                session.move(fromP, toP);
                session.commit();
                reportNode = session.getNode(toP);
            }

            return (OlapDocsDashboardLabel) docs.unmarshallLabel(sessionR, reportNode, null);
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Writes only the layers document of the report found by UUID, then commits; the report name
     * is not used.
     */
    public void saveReportLayersDefinition(
            OlapDocsSession session,
            OlapPath reportUuid, OlapPath reportName,
            String reportLayersJson)
            throws OlapDocsErrorException {
        try {
            OlapDocsSessionR sessionR = session.asNoSave();
            Node reportNode = session.getNodeByIdentifier(reportUuid);
            // saveReportLayers returns without writing for empty JSON or a session that may not
            // write layers, and the commit below still runs.
            saveReportLayers(sessionR, reportNode, reportLayersJson);
            session.commit();
            return;
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Saves a master snapshot report and, if given, its embedded snapshot reports, all in one
     * commit.
     */
    public OlapDocsDashboardLabel saveAsReportSnapshotDefinition(
            OlapDocsSession session,
            @Nullable OlapPath masterReportFolderUuid, @Nullable OlapPath masterReportFolderName,
            OlapDocsReportSnapshotData master, @Nullable List<OlapDocsReportSnapshotData> embeddeds)
            throws OlapDocsErrorException {
        try {
            OlapDocsSessionR sessionR = session.asNoSave();
            // The master name gains the extension and decides the parent folder, with intermediate
            // folders created as in save-as.
            OlapPath masterReportName = generateInternalReportName(
                OlapPath.createFromSimplePath(master.reportName()));
            Node parentNode = getOrCreateReportPathNodeForWrite(
                sessionR, masterReportName, masterReportFolderUuid, masterReportFolderName);
            assertParentReportLocation(sessionR, parentNode, true);
            // A report of the same internal name that has no snapshots child is rejected with
            // REPORT_SNAPSHOT_MISMATCH, so a plain report is not turned into a snapshot.
            OlapDocsDashboardLabel reportLabel = doSaveAsReportSnapshotDefinition(sessionR, parentNode, master);

            // Embedded snapshots are stored under a dedicated child label of the master node. That
            // node is looked up by the last entry of masterReportName and the child label is
            // created on first use.
            if (embeddeds != null) {
                Node embeddedsParent = parentNode.getNode(masterReportName.getName());
                Node embeddedsNode = getOrCreateEmbeddedsSnapshotNode(sessionR, embeddedsParent);
                for(OlapDocsReportSnapshotData embedded: embeddeds) {
                    doSaveAsReportSnapshotDefinition(sessionR, embeddedsNode, embedded);
                }
            }

            session.commit();

            return reportLabel;
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Deletes a dashboard report by UUID. The report and its parent must be writable, and snapshot
     * reports also need snapshot-writer rights, otherwise REPORT_SNAPSHOT_NOT_AUTH is thrown.
     */
    public void deleteReport(
            OlapDocsSession session,
            OlapPath reportUuid, OlapPath reportName)
            throws OlapDocsErrorException {
        reportUuid = generateInternalReportName(reportUuid);
        reportName = generateInternalReportName(reportName);
        try {
            OlapDocsSessionR sessionR = session.asNoSave();
            Node reportNode = session.getNodeByIdentifier(reportUuid);

            OlapDocsLabelHelper.assertLabelNodeWritable(sessionR, reportNode);
            OlapDocsLabelHelper.assertParentLabelNodeWritable(sessionR, reportNode);

            OlapDocsLabel nodeLabel = docs.unmarshallLabel(sessionR, reportNode, null);
            // A UUID that resolves to a folder or another non-dashboard label is refused rather
            // than deleting the subtree.
            if (!(nodeLabel instanceof OlapDocsDashboardLabel)) {
                throw new OlapDocsErrorException(OlapDocsErrorCode.UNEXPECTED_REPOSITORY_ERROR, "not a report ["+reportName+"]");
            }
            OlapDocsDashboardLabel dashboard = (OlapDocsDashboardLabel) nodeLabel;

            if (dashboard.isSnapshot() && !session.isSnapshotWriter()) {
                throw new OlapDocsErrorException(OlapDocsErrorCode.REPORT_SNAPSHOT_NOT_AUTH);
            }

            session.removeItem(reportNode.getPath());
            session.commit();
            return;
        } catch (PathNotFoundException ex) {
            // A report that cannot be found counts as already deleted, so the method returns
            // without error.
            return;
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Deletes a folder and everything under it. The folder and its parent must be writable, and
     * the folder must be strictly below the shared or users root. A missing folder is treated as
     * already gone.
     */
    public void deleteReportFolder(
            OlapDocsSession session,
            OlapPath reportFolderUuid, OlapPath reportFolderName)
            throws OlapDocsErrorException {
        try {
            OlapDocsSessionR sessionR = session.asNoSave();
            Node reportNode = session.getNodeByIdentifier(reportFolderUuid);

            OlapDocsLabelHelper.assertLabelNodeWritable(sessionR, reportNode);
            OlapDocsLabelHelper.assertParentLabelNodeWritable(sessionR, reportNode);
            assertReportLocation(sessionR, reportNode, true);

            OlapDocsLabel nodeLabel = docs.unmarshallLabel(sessionR, reportNode, null);
            // The exact class is compared, so labels of any subclass, dashboard labels included,
            // are refused as folders.
            if (!nodeLabel.getClass().equals(OlapDocsLabel.class)) {
                throw new OlapDocsErrorException(OlapDocsErrorCode.UNEXPECTED_REPOSITORY_ERROR, "not a report folder ["+reportFolderName+"]");
            }

            session.removeItem(reportNode.getPath());
            session.commit();
            return;
        } catch (PathNotFoundException ex) {
            return;
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Imports the report JSON as the definition document under the label's UUID, then optionally
     * the layers and the snapshot. No commit happens here; every caller commits afterwards.
     */
    private void doSaveReportDefinition(
            OlapDocsSessionR session,
            OlapDocsLabel reportLabel, OlapDocsDashboardDoc reportDefinitionDoc, String reportJson, @Nullable String reportLayersJson,
            @Nullable String reportSnapshot
    ) throws OlapDocsErrorException, RepositoryException {

        // The JSON is always encoded as UTF-8 for the definition import, and the stream is closed
        // in the finally block even when an import fails.
        byte[] bytes = reportJson.getBytes(StandardCharsets.UTF_8);
        InputStream uploadedFile = new ByteArrayInputStream(bytes);

        try {
            docs.importDoc(session, true,
                    OlapPath.createFromUUID(reportLabel.getUuid()),
                    reportDefinitionDoc, uploadedFile);

            // Layers and snapshot are each written only when their JSON is non-empty, and each
            // looks up the report node again by label UUID after the definition import.
            if (CdStringUtils.isNotEmpty(reportLayersJson)) {
                Node reportNode = session.getNodeByIdentifier(OlapPath.createFromUUID(reportLabel.getLabelUuid()));
                saveReportLayers(session, reportNode, reportLayersJson);
            }

            if (CdStringUtils.isNotEmpty(reportSnapshot)) {
                Node reportNode = session.getNodeByIdentifier(OlapPath.createFromUUID(reportLabel.getLabelUuid()));
                saveReportSnapshot(session, reportNode, reportSnapshot);
            }

        } finally {
            IOUtils.closeQuietly(uploadedFile);
        }
    }

    /**
     * Finds or creates the folder a report will be written into. The start is the folder given by
     * reportFolderUuid, otherwise the user's root, otherwise the shared root. The folder name is
     * used only in the debug log.
     */
    private Node getOrCreateReportPathNodeForWrite(
            OlapDocsSessionR session,
            @Nullable OlapPath fullName,
            @Nullable OlapPath reportFolderUuid, @Nullable OlapPath reportFolderName)
            throws OlapDocsErrorException, RepositoryException {

        if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {
            OlapLoggers.DOC_REPOSITORY.debug("[docs] save report node (report:" + fullName +
                ") (folder-uuid:" + reportFolderUuid + ") (folder-name:" + reportFolderName + ")");
        }

        Node node = null;
        if (reportFolderUuid != null) {
            node = getOrCreateReportFolder(session, reportFolderUuid);
        } else {
            node = session.getNodeRootReportDataUser();
            if (node == null) {
                node = session.getNodeRootReportDataShared();
            }
        }

        if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {
            OlapLoggers.DOC_REPOSITORY.debug("[docs] save report node (" +
                node.getPath() + ")");
        }

        // Every entry of fullName except the last is a folder: for a/b/Report, folders a and a/b
        // are ensured and a/b is returned. A single-entry name, or a null one, returns the
        // starting node.
        if (fullName != null) {
            List<OlapPathEntry> entries = fullName.getEntries();
            for (int ii = 0; ii < entries.size() - 1; ++ii) {
                OlapPathEntry entry = entries.get(ii);
                if (node.hasNode(entry)) {
                    node = node.getNode(entry);
                    OlapDocsLabel nodeLabel = docs.unmarshallLabel(session, node, null);
                    // An existing entry that is not a valid report collection, such as a report,
                    // makes the whole path invalid with REPORT_PATH_INVALID.
                    if (!nodeLabel.isValidReportCollection()) {
                        throw new OlapDocsErrorException(
                                OlapDocsErrorCode.REPORT_PATH_INVALID, fullName.toErrorPath());
                    }
                } else {
                    // A missing entry is created as a new folder label whose caption is the entry
                    // name, inserted under the current node's label.
                    OlapDocsLabel parentLabel = docs.unmarshallLabel(session, node, null);
                    OlapDocsLabel label = new OlapDocsLabel(docs.getType());
                    label.setCaption(entry.getName());
                    node = docs.insertLabel(session, new OlapDocsLabelPath(parentLabel), label);
                }
            }
        }

        return node;
    }

    /**
     * Resolves a folder reference: first as a node identifier, then as a path below the shared
     * root, then below the user's root. Missing folders along a path are created.
     */
    private Node getOrCreateReportFolder(OlapDocsSessionR session, OlapPath reportFolder)
            throws OlapDocsErrorException, RepositoryException {
        Node node = null;
        // check if folder has been uuidized or not
        try {
            node = session.getNodeByIdentifier(reportFolder);
            OlapDocsLabel nodeLabel = docs.unmarshallLabel(session, node, null);
            if (!nodeLabel.isValidReportCollection()) {
                throw new OlapDocsErrorException(
                        OlapDocsErrorCode.REPORT_PATH_INVALID, reportFolder.toErrorPath());
            }
        } catch (PathNotFoundException ex) {
            // silent
        }
        // If the value did not resolve as an identifier, it is tried as a full path. The shared
        // root is tried first, and the user root only when the path is not below the shared root.
        if (node == null) {
            node = getOrCreateReportFolder(session, session.getNodeRootReportDataShared(), reportFolder);
            if (node == null) {
                node = getOrCreateReportFolder(session, session.getNodeRootReportDataUser(), reportFolder);
            }
        }
        // A reference that matches no identifier and lies below neither root gives
        // REPORT_PATH_INVALID.
        if (node == null) {
            throw new OlapDocsErrorException(
                    OlapDocsErrorCode.REPORT_PATH_INVALID, reportFolder.toErrorPath());
        }
        return node;
    }

    /**
     * Returns null when there is no base node, when the folder path is not below the base path, or
     * when it is not strictly deeper. Otherwise it walks and creates the remaining entries.
     */
    @Nullable
    private Node getOrCreateReportFolder(OlapDocsSessionR session, @Nullable Node existingNode, OlapPath reportFolder)
            throws OlapDocsErrorException, RepositoryException {
        if (existingNode == null) return null;
        OlapPath existingPath = existingNode.getPath();
        if (!reportFolder.startsWith(existingPath)) return null;
        int sizeE = existingPath.size();
        int sizeR = reportFolder.size();
        if (sizeR <= sizeE) return null;
        // Keeps only the entries past the base: with a base path of 2 entries and a folder path of
        // 4, subPath(2) leaves the last 2 entries to walk.
        OlapPath relativePath = reportFolder.subPath(sizeE);
        List<OlapPathEntry> relativePathEntries = relativePath.getEntries();
        Node node = existingNode;
        for (OlapPathEntry relativePathEntry : relativePathEntries) {
            if (node.hasNode(relativePathEntry)) {
                node = node.getNode(relativePathEntry);
                OlapDocsLabel nodeLabel = docs.unmarshallLabel(session, node, null);
                // Existing entries must be report collections; a report met on the way makes the
                // path invalid.
                if (!nodeLabel.isValidReportCollection()) {
                    throw new OlapDocsErrorException(
                            OlapDocsErrorCode.REPORT_PATH_INVALID, reportFolder.toErrorPath());
                }
            } else {
                OlapDocsLabel parentLabel = docs.unmarshallLabel(session, node, null);
                OlapDocsLabel label = new OlapDocsLabel(docs.getType());
                label.setCaption(relativePathEntry.getName());
                node = docs.insertLabel(session, new OlapDocsLabelPath(parentLabel), label);
            }
        }
        return node;
    }

    /**
     * Writes the default layer document under the report's layers label, creating the label if
     * needed. It returns quietly for empty JSON or when the session may not write layers.
     */
    private void saveReportLayers(
        OlapDocsSessionR session, Node reportNode, @Nullable String layersJson)
            throws OlapDocsErrorException {
        if (CdStringUtils.isEmpty(layersJson)) return;
        if (!session.isLayersWriter()) return;
        String charset = "UTF-8";
        try {
            Node layersNode;
            if (reportNode.hasNode(OlapDocsReportHelper.REPORT_LAYERS_NAME)) {
                layersNode = reportNode.getNode(OlapDocsReportHelper.REPORT_LAYERS_NAME);
            } else {
                OlapDocsLabel layersLabel = new OlapDocsLabel(docs.getType());
                layersLabel.setCaption(OlapDocsReportHelper.REPORT_LAYERS_NAME.getName());
                OlapDocsLabelPath parentLabelPath = OlapDocsLabelHelper.getLabelPath(session, reportNode);
                layersNode = docs.insertLabel(session, parentLabelPath, layersLabel);
            }

            OlapPathEntry docName = OlapDocsReportHelper.DEFAULT_REPORT_LAYER_NAME;
            OlapDocsDoc doc = new OlapDocsDoc(docs.getType());
            doc.setDocCaption(docName.getName());
            doc.setApplyInheritedPermissions(true);
            doc.setMimeType(docs.getMimeTypeByExtension(docName.getName()));
            doc.setFileEditable(docs.isEditableMimeType(docs.getMimeTypeByExtension(docName.getName())));

            // The JSON is encoded with the new document's charset, so its import matches how the
            // document will be read back.
            byte[] contentAsBytes = layersJson.getBytes(doc.getCharset());
            InputStream contentAsStream = new ByteArrayInputStream(contentAsBytes);
            docs.importDoc(session, true,
                    layersNode.getIdentifier(), doc, contentAsStream);
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        } catch (UnsupportedEncodingException ex) {
            // An unsupported charset is reported as DOC_FILE_CHARSET_NOT_SUPPORTED together with
            // the layer document name.
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.DOC_FILE_CHARSET_NOT_SUPPORTED,
                    "UTF-8", OlapDocsReportHelper.DEFAULT_REPORT_LAYER_NAME.getName());
        }
    }

    /**
     * Same steps as saveReportLayers for the default snapshot document, except that there is no
     * permission gate; callers pass only non-empty JSON.
     */
    private void saveReportSnapshot(
            OlapDocsSessionR session, Node reportNode, String snapshotJson)
            throws OlapDocsErrorException {
        String charset = "UTF-8";
        try {
            Node snapshotsNode;
            if (reportNode.hasNode(OlapDocsReportHelper.REPORT_SNAPSHOTS_NAME)) {
                snapshotsNode = reportNode.getNode(OlapDocsReportHelper.REPORT_SNAPSHOTS_NAME);
            } else {
                OlapDocsLabel snapshotsLabel = new OlapDocsLabel(docs.getType());
                snapshotsLabel.setCaption(OlapDocsReportHelper.REPORT_SNAPSHOTS_NAME.getName());
                OlapDocsLabelPath parentLabelPath = OlapDocsLabelHelper.getLabelPath(session, reportNode);
                snapshotsNode = docs.insertLabel(session, parentLabelPath, snapshotsLabel);
            }

            OlapPathEntry docName = OlapDocsReportHelper.DEFAULT_REPORT_SNAPSHOT_NAME;
            OlapDocsDoc doc = new OlapDocsDoc(docs.getType());
            doc.setDocCaption(docName.getName());
            doc.setApplyInheritedPermissions(true);
            doc.setMimeType(docs.getMimeTypeByExtension(docName.getName()));
            doc.setFileEditable(docs.isEditableMimeType(docs.getMimeTypeByExtension(docName.getName())));

            byte[] contentAsBytes = snapshotJson.getBytes(doc.getCharset());
            InputStream contentAsStream = new ByteArrayInputStream(contentAsBytes);
            docs.importDoc(session, true,
                    snapshotsNode.getIdentifier(), doc, contentAsStream);
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        } catch (UnsupportedEncodingException ex) {
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.DOC_FILE_CHARSET_NOT_SUPPORTED,
                    "UTF-8", OlapDocsReportHelper.DEFAULT_REPORT_SNAPSHOT_NAME.getName());
        }
    }

    /**
     * Returns the embedded-snapshots label under the master report node, creating it on first use.
     */
    private Node getOrCreateEmbeddedsSnapshotNode(OlapDocsSessionR session, Node embeddedsParent)
            throws OlapDocsErrorException, RepositoryException {
        Node embeddedNode;
        if (embeddedsParent.hasNode(OlapDocsReportHelper.REPORT_EMBEDDED_SNAPSHOTS_NAME)) {
            embeddedNode = embeddedsParent.getNode(OlapDocsReportHelper.REPORT_EMBEDDED_SNAPSHOTS_NAME);
        } else {
            OlapDocsLabel snapshotsLabel = new OlapDocsLabel(docs.getType());
            snapshotsLabel.setCaption(OlapDocsReportHelper.REPORT_EMBEDDED_SNAPSHOTS_NAME.getName());
            OlapDocsLabelPath parentLabelPath = OlapDocsLabelHelper.getLabelPath(session, embeddedsParent);
            embeddedNode = docs.insertLabel(session, parentLabelPath, snapshotsLabel);
        }

        return embeddedNode;
    }

    /**
     * Creates or updates one snapshot report under parentNode and imports its definition, layers
     * and snapshot JSON. The caller commits.
     */
    private OlapDocsDashboardLabel doSaveAsReportSnapshotDefinition(
            OlapDocsSessionR session, Node parentNode, OlapDocsReportSnapshotData snapshotData)
            throws OlapDocsErrorException {
        try {
            OlapDocsDashboardLabel reportLabel;
            // An existing node must carry a writable dashboard label and already hold snapshots; a
            // new name gets a fresh dashboard label captioned with the internal report name.
            if (parentNode.hasNode(OlapPathEntry.create(snapshotData.internalReportName()))) {
                Node reportNode = parentNode.getNode(OlapPathEntry.create(snapshotData.internalReportName()));
                reportLabel = (OlapDocsDashboardLabel) docs.unmarshallLabel(session, reportNode, null);
                OlapDocsLabelHelper.assertLabelNodeWritable(session, reportNode);
                if (!reportNode.hasNode(OlapDocsReportHelper.REPORT_SNAPSHOTS_NAME)) {
                    throw new OlapDocsErrorException(OlapDocsErrorCode.REPORT_SNAPSHOT_MISMATCH);
                }
            } else {
                reportLabel = new OlapDocsDashboardLabel(docs.getType());
                reportLabel.setLabelCaption(snapshotData.internalReportName());
                docs.insertLabel(session, OlapDocsLabelHelper.getLabelPath(session, parentNode), reportLabel);
            }

            OlapDocsDashboardDoc reportDefinitionDoc = new OlapDocsDashboardDoc(docs.getType());
            reportDefinitionDoc.setDocCaption(OlapDocsReportHelper.REPORT_DEFINITION_NAME.getName());
            reportDefinitionDoc.setApplyInheritedPermissions(true);
            String mimeType = docs.getMimeTypeByExtension(OlapDocsReportHelper.REPORT_DEFINITION_NAME.getName());
            boolean textual = docs.isEditableMimeType(mimeType);
            reportDefinitionDoc.setMimeType(mimeType);
            reportDefinitionDoc.setFileEditable(textual);

            doSaveReportDefinition(session, reportLabel, reportDefinitionDoc,
                    snapshotData.reportJson, snapshotData.reportLayersJson, snapshotData.reportSnapshotJson);

            return reportLabel;
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    //
    // APP LOCAL ENTITY
    //

    public List<OlapDocsAppLocalEntity> listAppLocalEntityNames(
            OlapDocsSessionR session, OlapDocsAppLocalEntityType type)
            throws OlapDocsErrorException {
        // Lists every app-local document of the given type that the session can read, with paths
        // relative to that type's root. Repository errors are wrapped.
        try {
            List<OlapDocsAppLocalEntity> names = new ArrayList<>();
            Node root = session.getNodeRootReportAppLocalEntity(type);
            OlapPath rootP = root.getPath();

            if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {
                OlapLoggers.DOC_REPOSITORY.debug("[docs] list " + type.id() + " names (" +
                    root.getPath() + ")");
            }

            listAppLocalEntityNames(session, type, rootP, names, root);

            return names;
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Depth-first walk over child nodes. Documents become entries, labels of either label type are
     * descended, and other node types are ignored.
     */
    private void listAppLocalEntityNames(
            OlapDocsSessionR session, OlapDocsAppLocalEntityType type,
            OlapPath rootP, List<OlapDocsAppLocalEntity> names, Node node)
            throws OlapDocsErrorException, RepositoryException {
        try {
            try (NodeIterator children = node.getNodes()) {
                while (children.hasNext()) {
                    Node childNode = children.nextNode();
                    NodeType childNodeType = childNode.getPrimaryNodeType();
                    if (childNodeType.isNodeType("report:Doc")) {
                        // Unreadable documents are skipped silently rather than failing the
                        // listing.
                        if (!OlapDocsAppLocalHelper.hasReadAccess(session, type, childNode)) continue;
                        OlapPath path = childNode.getPath();
                        // For a document at root/a/b, the entry path is a/b and the caption is b.
                        OlapPath rPath = path.relativeTo(rootP);
                        String caption = rPath.getName().getName();
                        Date lastModified = childNode.getLastModified();
                        names.add(new OlapDocsAppLocalEntity(rPath, caption, lastModified));
                    } else if (childNodeType.isNodeType("report:LabelInternal") ||
                               childNodeType.isNodeType("report:Label")) {
                        listAppLocalEntityNames(session, type, rootP, names, childNode);
                    }
                }
            }
        } catch (IOException ex) {
            // The iterator is closed by try-with-resources, and an IOException from closing it is
            // wrapped as an OlapDocsErrorException.
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Reads an app-local document as text. Returns null when the path is missing, is not a
     * document, or is not readable by the session; a node outside the type root throws instead.
     */
    @Nullable
    public String getAppLocalEntity(
            OlapDocsSessionR session, OlapDocsAppLocalEntityType type, OlapPath path)
            throws OlapDocsErrorException {
        try {
            Node root = session.getNodeRootReportAppLocalEntity(type);

            if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {
                OlapLoggers.DOC_REPOSITORY.debug("[docs] get " + type.id() + " (" + root.getPath() + ") " + path);
            }

            OlapPath absPath = root.getPath().append(path);
            Node node = session.getNode(absPath);
            NodeType nType = node.getPrimaryNodeType();
            if (!nType.isNodeType("report:Doc")) return null;
            assertParentAppLocalEntityLocation(session, type, node);
            if(!OlapDocsAppLocalHelper.hasReadAccess(session, type, node)) return null;

            // READ is passed as the permission bypass once hasReadAccess has passed, and the whole
            // content is read through the Integer.MAX_VALUE limit.
            OlapDocsPermissions bypassPerms = OlapDocsPermissions.READ;
            OlapDocsDoc doc = docs.unmarshallDoc(session, node, bypassPerms, null, true);
            OlapDocsDocFile file = doc.getDocFile();
            CdStringWriter content = file.getContentAsString(Integer.MAX_VALUE);
            return content.toString();
        } catch (PathNotFoundException ex) {
            return null;
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * @return the node saved / created if any. null instead.
     */
    @Nullable
    public Node saveAppLocalEntity(
            OlapDocsSession session, OlapDocsAppLocalEntityType type,
            @Nullable OlapPath prevPath,
            OlapPath path, String content)
            throws OlapDocsErrorException {

        // Any missing parent folders of path are created first, and that parent's identifier
        // becomes the import target.
        try {
            Node root = session.getNodeRootReportAppLocalEntity(type);

            if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {
                OlapLoggers.DOC_REPOSITORY.debug("[docs] save " + type.id() + " (" + root.getPath() + ") " + path);
            }

            Node node = getOrCreateAppLocalEntityNode(session.asNoSave(), root, path.getParent());
            OlapPath nodeUUID = node.getIdentifier();

            // Both the create and the write checks run against the parent folder and the entry
            // name; either failing makes the method return null instead of throwing.
            if(!OlapDocsAppLocalHelper.canCreateApplication(session.asNoSave(), type, node, path.getName())) return null;
            if(!OlapDocsAppLocalHelper.hasWriteAccess(session.asNoSave(), type, node, path.getName())) return null;

            // Only applications are renamed: the old node moves from prevPath to path before the
            // import, so the content is then written at the new location.
            if (isAppRename(type, prevPath, path)) {
                OlapPath from = root.getPath().append(prevPath);
                OlapPath to = root.getPath().append(path);
                session.move(from, to);
            }

            OlapDocsPermsBypass bypassPerms = OlapDocsPermsBypass.WRITE;

            OlapDocsDocHelper helper = new OlapDocsDocHelper(docs);
            OlapDocsDoc doc = OlapDocsDocHelper.createDoc(docs, path.getName());

            // The content is encoded as UTF-8 and imported with the WRITE bypass, since access was
            // already checked above.
            Node imported = helper.importDoc(
                    session, bypassPerms, true, nodeUUID, doc,
                    new BufferedInputStream(new ByteArrayInputStream(content.getBytes(Charset.forName("UTF-8")))));

            return imported;
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * True only for an application with a previous path that differs from the new one; for example
     * prevPath a/x and path a/y is a rename, while a null prevPath never is.
     */
    private boolean isAppRename(OlapDocsAppLocalEntityType type, @Nullable OlapPath prevPath, OlapPath path) {
        if (type != OlapDocsAppLocalEntityType.APPLICATION) return false;
        if (prevPath == null) return false;
        return !prevPath.equals(path);
    }

    /**
     * Deletes an app-local document. A missing path, a non-document node or missing write access
     * all return quietly; only a node outside the type root or another repository error throws.
     */
    public void deleteAppLocalEntity(
            OlapDocsSession session, OlapDocsAppLocalEntityType type, OlapPath path)
            throws OlapDocsErrorException {
        try {
            Node root = session.getNodeRootReportAppLocalEntity(type);

            if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {
                OlapLoggers.DOC_REPOSITORY.debug("[docs] delete " + type.id() + " (" + root.getPath() + ") " + path);
            }
            OlapPath absPath = root.getPath().append(path);

            Node node = session.getNode(absPath);
            NodeType nType = node.getPrimaryNodeType();
            if (!nType.isNodeType("report:Doc")) return;

            assertParentAppLocalEntityLocation(session.asNoSave(), type, node);
            if(!OlapDocsAppLocalHelper.hasWriteAccess(session.asNoSave(), type, node)) return;

            session.removeItem(node.getPath());
            session.commit();
            return;
        } catch (PathNotFoundException ex) {
            return;
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Moves an app-local document within its type root and commits. Parent folders of the
     * destination are created first, before the source is checked.
     */
    public void moveAppLocalEntity(
            OlapDocsSession session, OlapDocsAppLocalEntityType type, OlapPath pathFrom, OlapPath pathTo)
            throws OlapDocsErrorException {
        try {
            Node root = session.getNodeRootReportAppLocalEntity(type);
            OlapPath rootP = root.getPath();

            if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {
                OlapLoggers.DOC_REPOSITORY.debug("[docs] move " + type.id() + " (" + root.getPath() + ") from:" + pathFrom + " to:" + pathTo);
            }
            getOrCreateAppLocalEntityNode(session.asNoSave(), root, pathTo.getParent());

            OlapPath absPathFrom = root.getPath().append(pathFrom);
            OlapPath absPathTo = root.getPath().append(pathTo);
            Node node = session.getNode(absPathFrom);
            NodeType nType = node.getPrimaryNodeType();
            // A source that is not a document is rejected with REPORT_PATH_INVALID, while missing
            // write access returns quietly.
            if (!nType.isNodeType("report:Doc")) {
                throw new OlapDocsErrorException(OlapDocsErrorCode.REPORT_PATH_INVALID, pathFrom.toErrorPath());
            }
            assertParentAppLocalEntityLocation(session.asNoSave(), type, node);
            if(!OlapDocsAppLocalHelper.hasWriteAccess(session.asNoSave(), type, node)) return;
            // The destination must lie under the type root, so a pathTo with parent steps cannot
            // move the document out of it.
            if (!session.isAncestorOf(rootP, absPathTo)) {
                throw new OlapDocsErrorException(OlapDocsErrorCode.REPORT_PATH_INVALID, pathTo.toErrorPath());
            }
            session.move(absPathFrom, absPathTo);
            session.commit();
            return;
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Copies an app-local document within its type root and commits. It needs the same
     * document-type and location checks as the move, but no write-access check.
     */
    public void copyAppLocalEntity(
            OlapDocsSession session, OlapDocsAppLocalEntityType type, OlapPath pathFrom, OlapPath pathTo)
            throws OlapDocsErrorException {
        try {
            Node root = session.getNodeRootReportAppLocalEntity(type);
            OlapPath rootP = root.getPath();

            if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {
                OlapLoggers.DOC_REPOSITORY.debug("[docs] copy " + type.id() + " (" + root.getPath() + ") from:" + pathFrom + " to:" + pathTo);
            }
            getOrCreateAppLocalEntityNode(session.asNoSave(), root, pathTo.getParent());

            OlapPath absPathFrom = root.getPath().append(pathFrom);
            OlapPath absPathTo = root.getPath().append(pathTo);
            Node node = session.getNode(absPathFrom);
            NodeType nType = node.getPrimaryNodeType();
            if (!nType.isNodeType("report:Doc")) {
                throw new OlapDocsErrorException(OlapDocsErrorCode.REPORT_PATH_INVALID, pathFrom.toErrorPath());
            }
            assertParentAppLocalEntityLocation(session.asNoSave(), type, node);
            if (!session.isAncestorOf(rootP, absPathTo)) {
                throw new OlapDocsErrorException(OlapDocsErrorCode.REPORT_PATH_INVALID, pathTo.toErrorPath());
            }
            Node exitingNode = null;
            if (session.nodeExists(absPathTo)) {
                exitingNode = session.getNode(absPathTo);
            }
            // The copy and commit run whether or not a node already exists at the destination.
            session.copy(absPathFrom, absPathTo);
            session.commit();
            return;
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Walks path below root and creates any missing entry as a folder label. A null or empty path
     * returns the root itself, and existing entries are used without any type check.
     */
    private Node getOrCreateAppLocalEntityNode(OlapDocsSessionR session, Node root, OlapPath path)
            throws OlapDocsErrorException, RepositoryException {
        if (path == null || path.isEmpty()) return root;
        Node node = root;
        for (OlapPathEntry entry : path.getEntries()) {
            if (node.hasNode(entry)) {
                node = node.getNode(entry);
            } else {
                OlapDocsLabel parentLabel = docs.unmarshallLabel(session, node, null);
                OlapDocsLabel label = new OlapDocsLabel(docs.getType());
                label.setCaption(entry.getName());
                node = docs.insertLabel(session, new OlapDocsLabelPath(parentLabel), label);
            }
        }
        return node;
    }

    /**
     * Takes the last entry of the path and strips a trailing report extension: x/Sales plus the
     * extension gives a one-entry path Sales.
     */
    private static OlapPath extractReportName(OlapPath reportUuid)
            throws OlapDocsErrorException {
        List<OlapPathEntry> entries = reportUuid.getEntries();
        String name;
        if (entries.size() > 0) {
            OlapPathEntry entry = entries.get(entries.size() - 1);
            String report = entry.getName();
            String ext = OlapDocsReportHelper.REPORT_EXTENSION.getName();
            if (report.endsWith(ext)) {
                name = report.substring(0, report.length() - ext.length());
            } else {
                name = report;
            }
        } else {
            name = null;
        }
        // An empty path, or a last entry that is only the extension, leaves no name and raises
        // REPORT_UNEXPECTED_ERROR.
        if (CdStringUtils.isEmpty(name)) {
            throw new OlapDocsErrorException(OlapDocsErrorCode.REPORT_UNEXPECTED_ERROR,
                "invalid report UUID : " + reportUuid);
        }
        return OlapPath.create(OlapPathEntry.create(name));
    }

}
