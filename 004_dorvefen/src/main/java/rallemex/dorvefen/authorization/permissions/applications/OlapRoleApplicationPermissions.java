/*
 * Decides, for one role, which applications and application features it may use, and turns a
 * missing right into an authorization exception. An instance is either the shared full-control
 * instance, which passes checks without reading any list, or a list of per-application feature
 * permissions supplied by the caller. Each public is/assert pair goes through the private helpers.
 * isApplicationEnabled and isApplicationFeatureEnabled find the application by name through
 * getExistingApplication, which throws a CdProgrammingException when the role has no entry for
 * that name. Report and dashboard checks add rules on top, such as administrator implying editor
 * implying reader, and the Javascript methods reduce a role's first authorized feature to a short
 * mode string.
 */
package rallemex.dorvefen.authorization.permissions.applications;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationApplicationException;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationApplicationFeatureException;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.List;

/**
 * Both constructors set all state into final fields. An instance therefore answers the same way
 * for its whole life, as long as the list it was given is not changed.
 */
public class OlapRoleApplicationPermissions {
    /**
     * Shared instance built by the protected constructor. It has no application list, so every
     * method that looks an application up tests fullControl first; iterating its null list would
     * throw a NullPointerException.
     */
    public static final OlapRoleApplicationPermissions FULL_CONTROL = new OlapRoleApplicationPermissions();

    /**
     * True only for instances made by the protected constructor. Most checks return true on it
     * before any lookup. The one check that still answers false is isReportGadgetWriterEnabled
     * with isForRename set to true.
     */
    private final boolean fullControl;
    /**
     * One entry per application, matched by exact application name; null for full control. Lookups
     * scan the list in order and take the first match, so a repeated name hides its later entries.
     */
    private final List<OlapRoleApplicationFeaturePermissions> applications;
    /**
     * Label that is only written to the authorization error log when getExistingApplication finds
     * no match; no check reads it.
     */
    private final String debug;

    /**
     * Protected, so only this class, its package and subclasses can build full-control instances;
     * FULL_CONTROL is the one built here.
     */
    protected OlapRoleApplicationPermissions() {
        this.debug = "full-control";
        this.fullControl = true;
        this.applications = null;
    }

    /**
     * Builds a restricted permission set. The list is stored as given, not copied, so later
     * changes by the caller show up in checks. It must hold an entry for every application that a
     * called check asks about; otherwise that check throws a CdProgrammingException instead of
     * answering false.
     */
    public OlapRoleApplicationPermissions(String debug, List<OlapRoleApplicationFeaturePermissions> applications) {
        this.debug = debug;
        this.fullControl = false;
        this.applications = applications;
    }

    // ---------------------------------------------------------------------------------
    //
    // APPLICATIONS
    //
    // ---------------------------------------------------------------------------------

    // -------------------------------------------
    // REPORTING
    // -------------------------------------------

    public boolean isReportingEnabled() {
        // Same test as isReportDashboardReaderEnabled: any authorized feature under
        // app.reportDashboard counts, whichever one it is.
        return isApplicationEnabled("app.reportDashboard");
    }

    // -------------------------------------------
    // MONITORING
    // -------------------------------------------

    public boolean isMonitoringEnabled() {
        return isApplicationEnabled("app.monitoring");
    }

    /**
     * Failure raises the application-level exception, which carries only the application name,
     * unlike the feature asserts below.
     */
    public void assertMonitoringEnabled() throws OlapRoleAuthorizationException {
        assertApplicationEnabled("app.monitoring");
    }

    public boolean isMonitoringCountersEnabled() {
        // Needs this exact feature name in the monitoring entry's list; another monitoring feature
        // does not count. Example: features [app.monitoring.users] make this false while
        // isMonitoringEnabled is true.
        return isApplicationFeatureEnabled("app.monitoring", "app.monitoring.counters");
    }

    public void assertMonitoringCountersEnabled() throws OlapRoleAuthorizationException {
        assertApplicationFeatureEnabled("app.monitoring", "app.monitoring.counters");
    }

    public boolean isMonitoringSchemasEnabled() {
        return isApplicationFeatureEnabled("app.monitoring", "app.monitoring.schemas");
    }

    public void assertMonitoringSchemasEnabled() throws OlapRoleAuthorizationException {
        assertApplicationFeatureEnabled("app.monitoring", "app.monitoring.schemas");
    }

    public boolean isMonitoringRequestsEnabled() {
        return isApplicationFeatureEnabled("app.monitoring", "app.monitoring.requests");
    }

    public void assertMonitoringRequestsEnabled() throws OlapRoleAuthorizationException {
        assertApplicationFeatureEnabled("app.monitoring", "app.monitoring.requests");
    }

    public boolean isMonitoringUsersEnabled() {
        return isApplicationFeatureEnabled("app.monitoring", "app.monitoring.users");
    }

    public void assertMonitoringUsersEnabled() throws OlapRoleAuthorizationException {
        assertApplicationFeatureEnabled("app.monitoring", "app.monitoring.users");
    }

    public boolean isMonitoringRolesEnabled() {
        return isApplicationFeatureEnabled("app.monitoring", "app.monitoring.roles");
    }

    public void assertMonitoringRolesEnabled() throws OlapRoleAuthorizationException {
        assertApplicationFeatureEnabled("app.monitoring", "app.monitoring.roles");
    }

    public boolean isMonitoringPluginsEnabled() {
        return isApplicationFeatureEnabled("app.monitoring", "app.monitoring.plugins");
    }

    public void assertMonitoringPluginsEnabled() throws OlapRoleAuthorizationException {
        assertApplicationFeatureEnabled("app.monitoring", "app.monitoring.plugins");
    }

    public boolean isMonitoringServicesEnabled() {
        return isApplicationFeatureEnabled("app.monitoring", "app.monitoring.services");
    }

    public void assertMonitoringServicesEnabled() throws OlapRoleAuthorizationException {
        assertApplicationFeatureEnabled("app.monitoring", "app.monitoring.services");
    }

    public boolean isMonitoringConfigurationEnabled() {
        return isApplicationFeatureEnabled("app.monitoring", "app.monitoring.configuration");
    }

    public void assertMonitoringConfigurationEnabled() throws OlapRoleAuthorizationException {
        assertApplicationFeatureEnabled("app.monitoring", "app.monitoring.configuration");
    }

    // -------------------------------------------
    // ALERT
    // -------------------------------------------

    public boolean isAlertEnabled() {
        return isApplicationEnabled("app.alert");
    }

    public void assertAlertEnabled() throws OlapRoleAuthorizationException {
        assertApplicationEnabled("app.alert");
    }

    // -------------------------------------------
    // BUILDER
    // -------------------------------------------

    public boolean isBuilderEnabled() {
        return isApplicationEnabled("app.builder");
    }

    public void assertBuilderEnabled() throws OlapRoleAuthorizationException {
        assertApplicationEnabled("app.builder");
    }

    // -------------------------------------------
    // MDXIDE
    // -------------------------------------------

    public boolean isMdxIdeEnabled() {
        return isApplicationEnabled("app.mdxIde");
    }

    public void assertMdxIdeEnabled() throws OlapRoleAuthorizationException {
        assertApplicationEnabled("app.mdxIde");
    }

    // -------------------------------------------
    // REPORTING MANAGEMENT
    // -------------------------------------------

    public boolean isReportDocManagementEnabled() {
        return isApplicationEnabled("app.reportDocManagement");
    }

    public void assertReportDocManagementEnabled() throws OlapRoleAuthorizationException {
        assertApplicationEnabled("app.reportDocManagement");
    }

    /**
     * Rights nest: administrator implies editor, and editor implies reader. Example: features
     * [app.reportDocManagement.administrator] make this true through the first call, without any
     * reader entry in the list.
     */
    public boolean isReportDocManagementReaderEnabled() {
        return isReportDocManagementEditorEnabled() || isReportDocManagementAdministratorEnabled()
                || isApplicationFeatureEnabled("app.reportDocManagement", "app.reportDocManagement.reader");
    }

    public void assertReportDocManagementReaderEnabled() throws OlapRoleAuthorizationException {
        if (!isReportDocManagementReaderEnabled()) {
            // The exception names the reader feature even when the role lacks all three levels.
            throw new OlapRoleAuthorizationApplicationFeatureException("app.reportDocManagement",
                    "app.reportDocManagement.reader");
        }
    }

    public boolean isReportDocManagementEditorEnabled() {
        // Administrator is tested first, so administrators count as editors even when their list
        // does not hold the editor name.
        return isReportDocManagementAdministratorEnabled() || isApplicationFeatureEnabled("app.reportDocManagement",
                "app.reportDocManagement.editor");
    }

    public void assertReportDocManagementEditorEnabled() throws OlapRoleAuthorizationException {
        // Uses the nested check rather than assertApplicationFeatureEnabled, so administrators
        // pass too.
        if (!isReportDocManagementEditorEnabled()) {
            throw new OlapRoleAuthorizationApplicationFeatureException("app.reportDocManagement",
                    "app.reportDocManagement.editor");
        }
    }

    /**
     * Top of the document-management ladder. No lower level implies it; only the exact
     * administrator feature or full control grants it.
     */
    public boolean isReportDocManagementAdministratorEnabled() {
        return isApplicationFeatureEnabled("app.reportDocManagement",
                "app.reportDocManagement.administrator");
    }

    public void assertReportDocManagementAdministratorEnabled() throws OlapRoleAuthorizationException {
        assertApplicationFeatureEnabled("app.reportDocManagement",
                "app.reportDocManagement.administrator");
    }


    public void assertReportDocManagementWriterEnabled() throws OlapRoleAuthorizationException {
        // Passes silently for full control, editors or administrators. Otherwise it falls through
        // to the editor assert, which then throws a feature exception naming
        // app.reportDocManagement.editor. No separate writer feature is tested; write access here
        // means editor rights.
        if (fullControl || isReportDocManagementEditorEnabled() || isReportDocManagementAdministratorEnabled()) {
            //nothing to do
        } else {
            assertApplicationFeatureEnabled("app.reportDocManagement", "app.reportDocManagement.editor");
        }
    }

    // -------------------------------------------
    // REPORTING DASHBOARDS
    // -------------------------------------------

    public boolean isReportDashboardReaderEnabled() {
        // Returns before the lookup, because the full-control instance has no list to search.
        if (fullControl) {
            return true;
        }

        String appName = "app.reportDashboard";
        OlapRoleApplicationFeaturePermissions app = getExistingApplication(appName);
        List<String> features = app.getAuthorizedFeatureNames();
        // Any authorized feature, reader or higher, grants reading. An entry with an empty feature
        // list denies it.
        return !features.isEmpty();
    }

    public void assertReportDashboardReaderEnabled() throws OlapRoleAuthorizationException {
        String appName = "app.reportDashboard";
        if (!isReportDashboardReaderEnabled()) {
            // The missing right is reported as app.reportDashboard.reader, built from the
            // application name.
            throw new OlapRoleAuthorizationApplicationFeatureException(appName, appName + ".reader");
        }
    }

    public void assertReportDashboardWriterEnabled() throws OlapRoleAuthorizationException {
        String appName = "app.reportDashboard";

        // Both lookups run before fullControl is tested. This works because each helper answers
        // true for full control without touching the null list.
        boolean readerSave = isApplicationFeatureEnabled("app.reportDashboard", "app.reportDashboard.readerSave");
        boolean editor = isApplicationFeatureEnabled("app.reportDashboard", "app.reportDashboard.editor");
        // Only readerSave and editor allow writing. Example: a role whose only feature is
        // app.reportDashboard.editorReader, or app.reportDashboard.reader, is refused with an
        // exception naming the editor feature.
        boolean enabled = fullControl || readerSave || editor;
        if (!enabled) {
            throw new OlapRoleAuthorizationApplicationFeatureException(appName, "app.reportDashboard.editor");
        }
    }

    // -------------------------------------------
    // REPORTING DASHBOARD DISCUSSIONS
    // -------------------------------------------

    public void assertReportDashboardDiscussionsAdministratorEnabled() throws OlapRoleAuthorizationException {
        // The order decides which exception comes out. A role lacking the document-management
        // administrator right gets that feature exception, even if it also lacks discussion editor
        // rights.
        assertReportDocManagementAdministratorEnabled();
        assertReportDashboardDiscussionsEditorEnabled();
    }

    public boolean isReportDashboardDiscussionsAdministratorEnabled() {
        // Matches the assert above. The administrator right comes from document management, not
        // from the discussion application, and discussion editor rights are needed as well.
        return isReportDocManagementAdministratorEnabled() && isReportDashboardDiscussionsEditorEnabled();
    }

    public void assertReportDashboardDiscussionsEditorEnabled() throws OlapRoleAuthorizationException {
        String appName = "app.reportDashboardDiscussion";
        // The exception names app.reportDashboardDiscussion.editor, built from the application
        // name.
        if (!isReportDashboardDiscussionsEditorEnabled()) {
            throw new OlapRoleAuthorizationApplicationFeatureException(appName, appName + ".editor");
        }
    }

    public boolean isReportDashboardDiscussionsEditorEnabled() {
        if (fullControl) {
            return true;
        }
        String appName = "app.reportDashboardDiscussion";
        // Only the exact editor feature grants this; a role with just the discussion reader
        // feature gets false.
        return isApplicationFeatureEnabled("app.reportDashboardDiscussion", "app.reportDashboardDiscussion.editor");
    }

    public void assertReportDashboardDiscussionsReaderEnabled() throws OlapRoleAuthorizationException {
        String appName = "app.reportDashboardDiscussion";
        if (!isReportDashboardDiscussionsReaderEnabled()) {
            throw new OlapRoleAuthorizationApplicationFeatureException(appName, appName + ".reader");
        }
    }

    public boolean isReportDashboardDiscussionsReaderEnabled() {
        if (fullControl) {
            return true;
        }

        String appName = "app.reportDashboardDiscussion";
        OlapRoleApplicationFeaturePermissions app = getExistingApplication(appName);
        List<String> features = app.getAuthorizedFeatureNames();
        // As with the dashboard reader check, any discussion feature at all grants reading.
        return !features.isEmpty();
    }

    // -------------------------------------------
    // DASHBOARD NOTE
    // -------------------------------------------

    public boolean isReportDashboardLayersReaderEnabled() {
        if (fullControl) {
            return true;
        }

        // Layers are read from the app.reportDashboardNote entry; any feature under it grants
        // reading.
        String appName = "app.reportDashboardNote";
        OlapRoleApplicationFeaturePermissions app = getExistingApplication(appName);
        List<String> features = app.getAuthorizedFeatureNames();
        return !features.isEmpty();
    }

    public boolean isReportDashboardLayersWriterEnabled() {
        String appName = "app.reportDashboardNote";
        // Writing needs the note editor feature or full control. A note reader feature alone gives
        // false.
        return fullControl || isApplicationFeatureEnabled(appName, appName + ".editor");
    }

    public void assertReportDashboardLayersWriterEnabled() throws OlapRoleAuthorizationException {
        String appName = "app.reportDashboardNote";
        if (!isReportDashboardLayersWriterEnabled()) {
            throw new OlapRoleAuthorizationApplicationFeatureException(appName, appName + ".editor");
        }
    }

    // -------------------------------------------
    // SNAPSHOTS
    // -------------------------------------------

    public boolean isReportDashboardSnapshotWriterEnabled() {
        String appName = "app.reportDashboardSnapshot";
        // Writing snapshots only needs some authorized feature in the snapshot entry, not a
        // feature named writer. The assert below still reports a failure as the .writer feature.
        return isApplicationEnabled(appName);
    }

    public void assertReportDashboardSnapshotsWriterEnabled() throws OlapRoleAuthorizationException {
        String appName = "app.reportDashboardSnapshot";
        if (!isReportDashboardSnapshotWriterEnabled()) {
            // Feature exception, not the application-level one, even though the test is
            // application-wide.
            throw new OlapRoleAuthorizationApplicationFeatureException(appName, appName + ".writer");
        }
    }

    // -------------------------------------------
    // THEMES
    // -------------------------------------------

    public boolean isReportDashboardThemesWriterEnabled() {
        String appName = "app.reportDashboardThemes";
        // Same any-feature rule as snapshots, applied to the themes entry.
        return isApplicationEnabled(appName);
    }

    public void assertReportDashboardThemesWriterEnabled() throws OlapRoleAuthorizationException {
        String appName = "app.reportDashboardThemes";
        if (!isReportDashboardThemesWriterEnabled()) {
            throw new OlapRoleAuthorizationApplicationFeatureException(appName, appName + ".writer");
        }
    }

    // -------------------------------------------
    // PAGE COMPONENTS
    // -------------------------------------------

    public boolean isReportDashboardPageComponentsWriterEnabled() {
        String appName = "app.reportDashboardPageComponents";
        // Same any-feature rule, applied to the page components entry.
        return isApplicationEnabled(appName);
    }

    public void assertReportDashboardPageComponentsWriterEnabled() throws OlapRoleAuthorizationException {
        String appName = "app.reportDashboardPageComponents";
        if (!isReportDashboardPageComponentsWriterEnabled()) {
            throw new OlapRoleAuthorizationApplicationFeatureException(appName, appName + ".writer");
        }
    }

    // -------------------------------------------
    // REPORT GADGETS
    // -------------------------------------------

    public boolean isReportGadgetWriterEnabled(boolean isForRename) {
        String appName = "app.reportGadget";
        // Rename is refused before full control is considered. So this returns false for every
        // role, FULL_CONTROL included, whenever isForRename is true.
        if (isForRename) {
            return false;
        }
        // Apart from rename, the writer feature or full control grants access.
        return fullControl || isApplicationFeatureEnabled(appName, appName + ".writer");
    }

    public void assertReportGadgetWriterEnabled(boolean isForRename) throws OlapRoleAuthorizationException {
        String appName = "app.reportGadget";
        // With isForRename true this always throws, whatever the role holds.
        if (!isReportGadgetWriterEnabled(isForRename)) {
            throw new OlapRoleAuthorizationApplicationFeatureException(appName, appName + ".writer");
        }
    }

    // -------------------------------------------
    // DASHBOARD APPLICATIONS
    // -------------------------------------------

    public boolean isReportDashboardApplicationWriterEnabled(boolean isForCreate) {
        String appName = "app.reportDashboardApplication";
        // Example: features [app.reportDashboardApplication.writer_limited] give false when
        // isForCreate is true and true when it is false. Features
        // [app.reportDashboardApplication.writer] give true in both cases.
        if (isForCreate) {
            // Create : writer mandatory
            return fullControl || isApplicationFeatureEnabled(appName, appName + ".writer");
        } else {
            // Updates : writer_limited OR writer mandatory
            return fullControl || isApplicationFeatureEnabled(appName, appName + ".writer") || isApplicationFeatureEnabled(appName, appName + ".writer_limited");
        }
    }

    public void assertReportDashboardApplicationWriterEnabled(boolean isForCreate) throws OlapRoleAuthorizationException {
        String appName = "app.reportDashboardApplication";
        if (!isReportDashboardApplicationWriterEnabled(isForCreate)) {
            // The exception always names the full writer feature, including when an update was
            // refused because writer_limited was missing too.
            throw new OlapRoleAuthorizationApplicationFeatureException(appName, appName + ".writer");
        }
    }

    public boolean isReportDashboardApplicationCreateEnabled() {
        String appName = "app.reportDashboardApplication";
        // Same rule as the create branch of isReportDashboardApplicationWriterEnabled:
        // writer_limited is not enough.
        return fullControl || isApplicationFeatureEnabled(appName, appName + ".writer");
    }

    public void assertReportDashboardApplicationCreatedEnabled() throws OlapRoleAuthorizationException {
        String appName = "app.reportDashboardApplication";
        if (!isReportDashboardApplicationCreateEnabled()) {
            throw new OlapRoleAuthorizationApplicationFeatureException(appName, appName + ".writer");
        }
    }

    // -------------------------------------------
    // DASHBOARD WIDGET TEMPLATES
    // -------------------------------------------

    public boolean isReportDashboardWidgetTemplatesWriterEnabled() {
        String appName = "app.reportDashboardWidgetTemplates";
        // Any feature under the widget templates entry grants writing.
        return isApplicationEnabled(appName);
    }

    public void assertReportDashboardWidgetTemplatesWriterEnabled() throws OlapRoleAuthorizationException {
        String appName = "app.reportDashboardWidgetTemplates";
        if (!isReportDashboardWidgetTemplatesWriterEnabled()) {
            throw new OlapRoleAuthorizationApplicationFeatureException(appName, appName + ".writer");
        }
    }

    // -------------------------------------------
    // DASHBOARD LOCALIZATIONS
    // -------------------------------------------

    public boolean isReportDashboardLocalizationsWriterEnabled() {
        String appName = "app.reportDashboardLocalizations";
        // Any feature under the localizations entry grants writing.
        return isApplicationEnabled(appName);
    }

    public void assertReportDashboardLocalizationsWriterEnabled() throws OlapRoleAuthorizationException {
        String appName = "app.reportDashboardLocalizations";
        if (!isReportDashboardLocalizationsWriterEnabled()) {
            throw new OlapRoleAuthorizationApplicationFeatureException(appName, appName + ".writer");
        }
    }

    // -------------------------------------------
    // DASHBOARD DATA SOURCES
    // -------------------------------------------

    public boolean isReportDashboardDataSourcesWriterEnabled() {
        String appName = "app.reportDashboardDataSources";
        // This class has only a boolean form for data sources, with no matching assert.
        return isApplicationEnabled(appName);
    }

    // -------------------------------------------
    // XMLA
    // -------------------------------------------

    public boolean isXmlaEnabled() {
        // XMLA, GVI and UX use only the plain any-feature rule and the application-level
        // exception.
        return isApplicationEnabled("app.xmla");
    }

    public void assertXmlaEnabled() throws OlapRoleAuthorizationException {
        assertApplicationEnabled("app.xmla");
    }

    // -------------------------------------------
    // GVI
    // -------------------------------------------

    public boolean isGviEnabled() {
        return isApplicationEnabled("app.gvi");
    }

    public void assertGviEnabled() throws OlapRoleAuthorizationException {
        assertApplicationEnabled("app.gvi");
    }

    // -------------------------------------------
    // UX
    // -------------------------------------------

    public boolean isUxEnabled() {
        return isApplicationEnabled("app.ux");
    }

    public void assertUxEnabled() throws OlapRoleAuthorizationException {
        assertApplicationEnabled("app.ux");
    }

    // ---------------------------------------------------------------------------------
    //
    // Javascript methods
    //
    // ---------------------------------------------------------------------------------

    public String getDashboardJavascriptInfo() {
        // Full control maps to the highest dashboard mode, editor, without a lookup.
        if (fullControl) {
            return "editor";
        }

        OlapRoleApplicationFeaturePermissions perms = getExistingApplication("app.reportDashboard");
        List<String> features = perms.getAuthorizedFeatureNames();

        if (!features.isEmpty()) {
            // Only the first authorized feature decides the mode, and later entries are ignored,
            // so the list order set by the caller matters. Example: [app.reportDashboard.reader,
            // app.reportDashboard.editor] gives reader.
            String feature = features.get(0);
            if ("app.reportDashboard.reader".equals(feature)) {
                return "reader";
            }
            if ("app.reportDashboard.readerSave".equals(feature)) {
                return "readerSave";
            }
            if ("app.reportDashboard.editorReader".equals(feature)) {
                return "editorReader";
            }
            if ("app.reportDashboard.editor".equals(feature)) {
                return "editor";
            }
            // An unknown first feature name is treated as a programming error rather than mapped
            // to a default mode.
            throw new CdProgrammingException("internal error : unsupported dashboards feature [" + feature + "]");
        }

        // An entry with no authorized features gives the empty string, distinct from every mode
        // name above.
        return "";
    }

    public String getDashboardDiscussionJavascriptInfo() {
        if (fullControl) {
            // Discussions recognize only reader and editor as first feature; any other name
            // throws.
            return "editor";
        }

        OlapRoleApplicationFeaturePermissions perms = getExistingApplication("app.reportDashboardDiscussion");
        List<String> features = perms.getAuthorizedFeatureNames();

        if (!features.isEmpty()) {
            String feature = features.get(0);
            if ("app.reportDashboardDiscussion.reader".equals(feature)) {
                return "reader";
            }
            if ("app.reportDashboardDiscussion.editor".equals(feature)) {
                return "editor";
            }
            throw new CdProgrammingException("internal error : unsupported dashboards discussions feature [" + feature + "]");
        }

        return "";
    }

    public String getDashboardNoteJavascriptInfo() {
        if (fullControl) {
            // Notes follow the same reader/editor mapping as discussions, read from the
            // app.reportDashboardNote entry.
            return "editor";
        }

        OlapRoleApplicationFeaturePermissions perms = getExistingApplication("app.reportDashboardNote");
        List<String> features = perms.getAuthorizedFeatureNames();

        if (!features.isEmpty()) {
            String feature = features.get(0);
            if ("app.reportDashboardNote.reader".equals(feature)) {
                return "reader";
            }
            if ("app.reportDashboardNote.editor".equals(feature)) {
                return "editor";
            }
            throw new CdProgrammingException("internal error : unsupported dashboards notes feature [" + feature + "]");
        }

        return "";
    }

    public String getDashboardSnapshotJavascriptInfo() {
        if (fullControl) {
            // Single-level applications report writer both for full control and for their one
            // known feature; any other first feature throws.
            return "writer";
        }

        OlapRoleApplicationFeaturePermissions perms = getExistingApplication("app.reportDashboardSnapshot");
        List<String> features = perms.getAuthorizedFeatureNames();

        if (!features.isEmpty()) {
            String feature = features.get(0);
            if ("app.reportDashboardSnapshot.writer".equals(feature)) {
                return "writer";
            }
            throw new CdProgrammingException("internal error : unsupported dashboards snapshots feature [" + feature + "]");
        }

        return "";
    }

    public String getDashboardPageComponentsJavascriptInfo() {
        if (fullControl) {
            // Same single-level pattern, for the page components entry.
            return "writer";
        }

        OlapRoleApplicationFeaturePermissions perms = getExistingApplication("app.reportDashboardPageComponents");
        List<String> features = perms.getAuthorizedFeatureNames();

        if (!features.isEmpty()) {
            String feature = features.get(0);
            if ("app.reportDashboardPageComponents.writer".equals(feature)) {
                return "writer";
            }
            throw new CdProgrammingException("internal error : unsupported dashboards page components feature [" + feature + "]");
        }

        return "";
    }

    public String getGadgetJavascriptInfo() {
        if (fullControl) {
            // Unlike isReportGadgetWriterEnabled, this has no rename case: full control always
            // reports writer.
            return "writer";
        }

        OlapRoleApplicationFeaturePermissions perms = getExistingApplication("app.reportGadget");
        List<String> features = perms.getAuthorizedFeatureNames();

        if (!features.isEmpty()) {
            String feature = features.get(0);
            if ("app.reportGadget.writer".equals(feature)) {
                return "writer";
            }
            throw new CdProgrammingException("internal error : unsupported gadget feature [" + feature + "]");
        }

        return "";
    }

    public String getDashboardApplicationJavascriptInfo() {
        if (fullControl) {
            return "writer";
        }

        OlapRoleApplicationFeaturePermissions perms = getExistingApplication("app.reportDashboardApplication");
        List<String> features = perms.getAuthorizedFeatureNames();

        if (!features.isEmpty()) {
            String feature = features.get(0);

            // writer_limited is tested before writer. Since only the first feature is read, the
            // order of these two tests does not change the result.
            if ("app.reportDashboardApplication.writer_limited".equals(feature)) {
                return "writer_limited";
            }
            if ("app.reportDashboardApplication.writer".equals(feature)) {
                return "writer";
            }
            throw new CdProgrammingException("internal error : unsupported dashboards application feature [" + feature + "]");
        }

        return "";
    }

    public String getDashboardThemesJavascriptInfo() {
        // Same single-level pattern, for the themes entry.
        if (fullControl) {
            return "writer";
        }

        OlapRoleApplicationFeaturePermissions perms = getExistingApplication("app.reportDashboardThemes");
        List<String> features = perms.getAuthorizedFeatureNames();

        if (!features.isEmpty()) {
            String feature = features.get(0);
            if ("app.reportDashboardThemes.writer".equals(feature)) {
                return "writer";
            }
            throw new CdProgrammingException("internal error : unsupported dashboards themes feature [" + feature + "]");
        }

        return "";
    }

    public String getDashboardWidgetTemplatesJavascriptInfo() {
        // Same single-level pattern, for the widget templates entry.
        if (fullControl) {
            return "writer";
        }

        OlapRoleApplicationFeaturePermissions perms = getExistingApplication("app.reportDashboardWidgetTemplates");
        List<String> features = perms.getAuthorizedFeatureNames();

        if (!features.isEmpty()) {
            String feature = features.get(0);
            if ("app.reportDashboardWidgetTemplates.writer".equals(feature)) {
                return "writer";
            }
            throw new CdProgrammingException("internal error : unsupported dashboards WIDGET templates feature [" + feature + "]");
        }

        return "";
    }

    public String getDashboardLocalizationsJavascriptInfo() {
        // Same single-level pattern, for the localizations entry.
        if (fullControl) {
            return "writer";
        }

        OlapRoleApplicationFeaturePermissions perms = getExistingApplication("app.reportDashboardLocalizations");
        List<String> features = perms.getAuthorizedFeatureNames();

        if (!features.isEmpty()) {
            String feature = features.get(0);
            if ("app.reportDashboardLocalizations.writer".equals(feature)) {
                return "writer";
            }
            throw new CdProgrammingException("internal error : unsupported dashboards localizations feature [" + feature + "]");
        }

        return "";
    }

    public String getDashboardDataSourcesJavascriptInfo() {
        // Same single-level pattern, for the data sources entry.
        if (fullControl) {
            return "writer";
        }

        OlapRoleApplicationFeaturePermissions perms = getExistingApplication("app.reportDashboardDataSources");
        List<String> features = perms.getAuthorizedFeatureNames();

        if (!features.isEmpty()) {
            String feature = features.get(0);
            if ("app.reportDashboardDataSources.writer".equals(feature)) {
                return "writer";
            }
            throw new CdProgrammingException("internal error : unsupported dashboards data-sources feature [" + feature + "]");
        }

        return "";
    }

    // ---------------------------------------------------------------------------------
    //
    // Private methods
    //
    // ---------------------------------------------------------------------------------

    private boolean isApplicationEnabled(String applicationName) {
        // Full control skips the lookup entirely.
        if (fullControl) {
            return true;
        }

        OlapRoleApplicationFeaturePermissions application = getExistingApplication(applicationName);
        // Enabled means the role's entry lists at least one authorized feature, whichever one it
        // is.
        return !application.getAuthorizedFeatureNames().isEmpty();
    }

    private void assertApplicationEnabled(String applicationName) throws OlapRoleAuthorizationException {
        if (!isApplicationEnabled(applicationName)) {
            // The application-level failure carries only the application name.
            throw new OlapRoleAuthorizationApplicationException(applicationName);
        }
    }

    private boolean isApplicationFeatureEnabled(String applicationName, String featureName) {
        // Full control skips the lookup, so feature names are never checked for it.
        if (fullControl) {
            return true;
        }

        OlapRoleApplicationFeaturePermissions application = getExistingApplication(applicationName);
        // Exact match through List.contains, so the name must agree in case and with its full
        // prefix: app.monitoring.users, not users.
        return application.getAuthorizedFeatureNames().contains(featureName);
    }

    private void assertApplicationFeatureEnabled(String applicationName, String featureName) throws OlapRoleAuthorizationException {
        // The feature exception carries both the application name and the feature name.
        if (!isApplicationFeatureEnabled(applicationName, featureName)) {
            throw new OlapRoleAuthorizationApplicationFeatureException(applicationName, featureName);
        }
    }

    private OlapRoleApplicationFeaturePermissions getExistingApplication(String applicationName) {
        // Linear scan in list order; the first entry with an equal name wins.
        for (OlapRoleApplicationFeaturePermissions application : applications) {
            if (application.getAppName().equals(applicationName)) {
                return application;
            }
        }

        // Before failing, logs the debug label, the entry count and the name of every application
        // present, so the log shows what the role did have.
        OlapLoggers.AUTHORIZATION.error("application   dbg : " + debug);
        OlapLoggers.AUTHORIZATION.error("application count : " + applications.size());
        for (OlapRoleApplicationFeaturePermissions application : applications) {
            OlapLoggers.AUTHORIZATION.error("application       : " + application.getAppName());
        }

        // A missing entry is treated as a programming error rather than a denial: it surfaces as
        // CdProgrammingException, not as OlapRoleAuthorizationException.
        throw new CdProgrammingException("missing application [" + applicationName + "] permission");
    }

    // ---------------------------------------------------------------------------------
    //
    // OTHERS
    //
    // ---------------------------------------------------------------------------------

    public boolean isBigBrotherEnabled() {
        // Delegates to the monitoring counters feature, so the result follows the
        // app.monitoring.counters right exactly.
        return isMonitoringCountersEnabled();
    }
}
