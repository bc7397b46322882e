/*
 * Builds repository paths below a fixed root, in one of two naming layouts chosen by reportingMF.
 * Every path starts at NODE_ROOT_PATH, and the report folder name depends on the flag. The
 * app-local service and entity paths follow different trees in each layout. Most builders take a
 * forceGlobal argument and pass it down to NODE_ROOT_PATH; the data and discussion builders always
 * pass false.
 */
package rallemex.dorvefen.server.repository;

import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.fs.OlapPathEntry;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsAppLocalEntityType;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoEntityType;

public class PathHelper {
    private final OlapPath root;
    private final boolean reportingMF;

    public PathHelper(OlapPath root, boolean reportingMF) {
        this.root = root;
        this.reportingMF = reportingMF;
    }

    /**
     * Keeps the other helper's root but takes a new flag, giving the other layout over the same
     * root.
     */
    public PathHelper(PathHelper helper, boolean reportingMF) {
        this.root = helper.root;
        this.reportingMF = reportingMF;
    }

    public boolean isReportingMF() {
        return reportingMF;
    }

    public OlapPath NODE_ROOT_PATH(boolean forceGlobal) {
        // Both branches return root, so forceGlobal does not change the result.
        if (forceGlobal) {
            return root;
        } else {
            return root;
        }
    }

    public OlapPath NODE_ROOT_IC3_REPORT_PATH(boolean forceGlobal) {
        // The report folder entry is NODE_IC3_REPORT_NAME_MF when reportingMF is set, and
        // NODE_IC3_REPORT_NAME otherwise. All the other builders start from here.
        return NODE_ROOT_PATH(forceGlobal).append(reportingMF ? OlapDocsRepository.NODE_IC3_REPORT_NAME_MF : OlapDocsRepository.NODE_IC3_REPORT_NAME);
    }

    public OlapPath NODE_ROOT_IC3_REPORT_APP_PATH(boolean forceGlobal) {
        return NODE_ROOT_IC3_REPORT_PATH(forceGlobal).append(OlapDocsRepository.NODE_IC3_REPORT_APP_NAME);
    }

    public OlapPath NODE_ROOT_IC3_REPORT_HELP_PATH(boolean forceGlobal) {
        return NODE_ROOT_IC3_REPORT_PATH(forceGlobal).append(OlapDocsRepository.NODE_IC3_REPORT_HELP_NAME);
    }

    public OlapPath NODE_ROOT_IC3_REPORT_APP_BACKUPS_PATH(boolean forceGlobal) { return NODE_ROOT_IC3_REPORT_PATH(forceGlobal).append(OlapDocsRepository.NODE_IC3_REPORT_APP_BACKUPS_NAME); }

    public OlapPath NODE_ROOT_IC3_REPORT_DOC_PATH(boolean forceGlobal) {
        return NODE_ROOT_IC3_REPORT_PATH(forceGlobal).append(OlapDocsRepository.NODE_IC3_REPORT_DOC_NAME);
    }

    public OlapPath NODE_ROOT_IC3_REPORT_PLUGINS_PATH(boolean forceGlobal) {
        return NODE_ROOT_IC3_REPORT_PATH(forceGlobal).append(OlapDocsRepository.NODE_IC3_REPORT_PLUGINS_NAME);
    }

    public OlapPath NODE_ROOT_IC3_REPORT_APP_LOCAL_PATH(boolean forceGlobal) {
        return NODE_ROOT_IC3_REPORT_PATH(forceGlobal).append(OlapDocsRepository.NODE_IC3_REPORT_APP_LOCAL_NAME);
    }

    public OlapPath NODE_ROOT_IC3_REPORT_GIZMOS_PATH(boolean forceGlobal) {
        // Appends two entries, the data folder and then the gizmos folder, below the report
        // folder.
        return NODE_ROOT_IC3_REPORT_PATH(forceGlobal).append(OlapDocsRepository.NODE_IC3_REPORT_DATA_NAME, OlapDocsRepository.NODE_IC3_REPORT_GIZMOS_NAME);
    }

    public OlapPath NODE_ROOT_IC3_REPORT_GIZMOS_ENTITY_PATH(boolean forceGlobal, OlapDocsGizmoEntityType type) {
        // The entity type's own path sits between the gizmos folder and the shared or users folder
        // used by the next two builders.
        return NODE_ROOT_IC3_REPORT_GIZMOS_PATH(forceGlobal).append(type.path);
    }

    public OlapPath NODE_ROOT_IC3_REPORT_GIZMOS_ENTITY_SHARED_PATH(boolean forceGlobal, OlapDocsGizmoEntityType type) {
        return NODE_ROOT_IC3_REPORT_GIZMOS_ENTITY_PATH(forceGlobal, type).append(OlapDocsRepository.NODE_IC3_REPORT_DATA_SHARED_NAME);
    }

    public OlapPath NODE_ROOT_IC3_REPORT_GIZMOS_ENTITY_USERS_PATH(boolean forceGlobal, OlapDocsGizmoEntityType type) {
        return NODE_ROOT_IC3_REPORT_GIZMOS_ENTITY_PATH(forceGlobal, type).append(OlapDocsRepository.NODE_IC3_REPORT_DATA_USERS_NAME);
    }

    public OlapPath NODE_ROOT_IC3_REPORT_APP_LOCAL_SERVICE_PATH(boolean forceGlobal) {
        // With reportingMF the service folder sits under report/data, using the MF service name.
        // Without it, the service folder sits under the app-local folder.
        if (reportingMF) {
            return NODE_ROOT_IC3_REPORT_PATH(forceGlobal).append(OlapDocsRepository.NODE_IC3_REPORT_DATA_NAME, OlapDocsRepository.NODE_IC3_REPORT_APP_LOCAL_SERVICE_NAME_MF);
        } else {
            return NODE_ROOT_IC3_REPORT_APP_LOCAL_PATH(forceGlobal).append(OlapDocsRepository.NODE_IC3_REPORT_APP_LOCAL_SERVICE_NAME);
        }
    }

    public OlapPath NODE_ROOT_IC3_REPORT_APP_LOCAL_ENTITY_PATH(boolean forceGlobal, OlapDocsAppLocalEntityType type) {
        // The entity segment comes from type.pathMF() or type.path(), following the same flag as
        // the service path beneath it.
        if (reportingMF) {
            return NODE_ROOT_IC3_REPORT_APP_LOCAL_SERVICE_PATH(forceGlobal).append(type.pathMF());
        } else {
            return NODE_ROOT_IC3_REPORT_APP_LOCAL_SERVICE_PATH(forceGlobal).append(type.path());
        }
    }

    /**
     * forceGlobal is fixed to false, so this path always hangs off NODE_ROOT_PATH(false).
     */
    public OlapPath NODE_ROOT_IC3_REPORT_DATA_PATH() {
        return NODE_ROOT_IC3_REPORT_PATH(false).append(OlapDocsRepository.NODE_IC3_REPORT_DATA_NAME);
    }

    public OlapPath NODE_ROOT_IC3_REPORT_DATA_SHARED_PATH() {
        return NODE_ROOT_IC3_REPORT_PATH(false).append(OlapDocsRepository.NODE_IC3_REPORT_DATA_NAME, OlapDocsRepository.NODE_IC3_REPORT_DATA_SHARED_NAME);
    }

    public OlapPath NODE_ROOT_IC3_REPORT_DATA_USERS_PATH() {
        return NODE_ROOT_IC3_REPORT_PATH(false).append(OlapDocsRepository.NODE_IC3_REPORT_DATA_NAME, OlapDocsRepository.NODE_IC3_REPORT_DATA_USERS_NAME);
    }

    public OlapPath NODE_ROOT_IC3_REPORT_DISCUSSION_PATH() {
        return NODE_ROOT_IC3_REPORT_PATH(false).append(OlapDocsRepository.NODE_IC3_REPORT_DISCUSSION_NAME);
    }
}
