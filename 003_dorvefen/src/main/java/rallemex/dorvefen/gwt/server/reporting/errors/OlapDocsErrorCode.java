/*
 * Defines the error codes for the reporting documents area as shared constant instances, each
 * wrapping a string key that is passed unchanged to CdErrorCode. The constructor's @PropertyKey
 * annotation ties each key to the resource bundle with this class's qualified name, so IDE
 * inspections can check that a key exists there. Every key declared here begins with DOCS_, and
 * nearly all are simply DOCS_ followed by the constant's name. Callers use the constants directly,
 * and code elsewhere may create further codes through the public constructor.
 */
package rallemex.dorvefen.gwt.server.reporting.errors;

import rallemex.common.exception.CdErrorCode;

import org.jetbrains.annotations.PropertyKey;

/**
 * Stops IDE inspections from flagging constants that nothing in this class refers to.
 */
@SuppressWarnings("unused")
public class OlapDocsErrorCode extends CdErrorCode {
    /**
     * None of the keys below start with this value, since they all begin with DOCS_.
     */
    public static final String PREFIX = "REPORT_";
    /**
     * Repository-level and session keys; the key string is DOCS_ plus the constant name, e.g.
     * UPLOAD_ERROR maps to DOCS_UPLOAD_ERROR.
     */
    public static final OlapDocsErrorCode UNEXPECTED_REPOSITORY_ERROR = new OlapDocsErrorCode("DOCS_UNEXPECTED_REPOSITORY_ERROR");
    public static final OlapDocsErrorCode REPOSITORY_SETUP_SHARE_ERROR = new OlapDocsErrorCode("DOCS_REPOSITORY_SETUP_SHARE_ERROR");
    public static final OlapDocsErrorCode CANNOT_CREATE_SESSION = new OlapDocsErrorCode("DOCS_CANNOT_CREATE_SESSION");
    public static final OlapDocsErrorCode DOWNLOAD_ERROR = new OlapDocsErrorCode("DOCS_DOWNLOAD_ERROR");
    public static final OlapDocsErrorCode UPLOAD_ERROR = new OlapDocsErrorCode("DOCS_UPLOAD_ERROR");
    public static final OlapDocsErrorCode BACKUP_ERROR = new OlapDocsErrorCode("DOCS_BACKUP_ERROR");
    public static final OlapDocsErrorCode RESTORE_ERROR = new OlapDocsErrorCode("DOCS_RESTORE_ERROR");
    public static final OlapDocsErrorCode ZIP_IMPORT_ERROR = new OlapDocsErrorCode("DOCS_ZIP_IMPORT_ERROR");
    /**
     * The report and dashboard install codes come in pairs, one ERROR and one NOT_AUTH, giving
     * callers separate keys for a failure and for a refused authorization.
     */
    public static final OlapDocsErrorCode INSTALL_IC3_REPORT_ERROR = new OlapDocsErrorCode("DOCS_INSTALL_IC3_REPORT_ERROR");
    public static final OlapDocsErrorCode INSTALL_IC3_REPORT_NOT_AUTH = new OlapDocsErrorCode("DOCS_INSTALL_IC3_REPORT_NOT_AUTH");
    public static final OlapDocsErrorCode INSTALL_IC3_DASHBOARDS_ERROR = new OlapDocsErrorCode("DOCS_INSTALL_IC3_DASHBOARDS_ERROR");
    public static final OlapDocsErrorCode INSTALL_IC3_DASHBOARDS_NOT_AUTH = new OlapDocsErrorCode("DOCS_INSTALL_IC3_DASHBOARDS_NOT_AUTH");
    /**
     * This constant breaks the naming pattern: REPORT_APP_NODE_NOT_FOUND maps to
     * DOCS_APP_NODE_NOT_FOUND, not to DOCS_REPORT_APP_NODE_NOT_FOUND. Search by the key string
     * when tracing a message back to this constant.
     */
    public static final OlapDocsErrorCode REPORT_APP_NODE_NOT_FOUND = new OlapDocsErrorCode("DOCS_APP_NODE_NOT_FOUND");
    public static final OlapDocsErrorCode OWNER_UPDATE_ERROR = new OlapDocsErrorCode("DOCS_OWNER_UPDATE_ERROR");
    public static final OlapDocsErrorCode LABEL_NOT_FOUND = new OlapDocsErrorCode("DOCS_LABEL_NOT_FOUND");
    public static final OlapDocsErrorCode DOC_NOT_FOUND = new OlapDocsErrorCode("DOCS_DOC_NOT_FOUND");
    public static final OlapDocsErrorCode DOC_NOT_FOUND_X = new OlapDocsErrorCode("DOCS_DOC_NOT_FOUND_X");
    /**
     * Charset and I/O codes come in DOC and DOC_FILE variants, and the I/O ones also in UPLOAD
     * variants. Each is its own bundle key, so choosing a different one changes the message shown.
     */
    public static final OlapDocsErrorCode DOC_CHARSET_NOT_SUPPORTED = new OlapDocsErrorCode("DOCS_DOC_CHARSET_NOT_SUPPORTED");
    public static final OlapDocsErrorCode DOC_FILE_CHARSET_NOT_SUPPORTED = new OlapDocsErrorCode("DOCS_DOC_FILE_CHARSET_NOT_SUPPORTED");
    public static final OlapDocsErrorCode DOC_UPLOAD_IO_ERROR = new OlapDocsErrorCode("DOCS_DOC_UPLOAD_IO_ERROR");
    public static final OlapDocsErrorCode DOC_FILE_IO_ERROR = new OlapDocsErrorCode("DOCS_DOC_FILE_IO_ERROR");
    public static final OlapDocsErrorCode DOC_FILE_UPLOAD_IO_ERROR = new OlapDocsErrorCode("DOCS_DOC_FILE_UPLOAD_IO_ERROR");
    public static final OlapDocsErrorCode DOC_FILE_UPLOAD_MISSING = new OlapDocsErrorCode("DOCS_DOC_FILE_UPLOAD_MISSING");
    /**
     * Write-access and node-kind codes, split by label and by doc in the same way as the not-found
     * keys above.
     */
    public static final OlapDocsErrorCode LABEL_NOT_WRITE_ACCESS = new OlapDocsErrorCode("DOCS_LABEL_NOT_WRITE_ACCESS");
    public static final OlapDocsErrorCode DOC_NOT_WRITE_ACCESS = new OlapDocsErrorCode("DOCS_DOC_NOT_WRITE_ACCESS");
    public static final OlapDocsErrorCode NODE_NOT_LABEL = new OlapDocsErrorCode("DOCS_NODE_NOT_LABEL");
    public static final OlapDocsErrorCode NODE_NOT_DOC = new OlapDocsErrorCode("DOCS_NODE_NOT_DOC");
    public static final OlapDocsErrorCode REPORT_UNEXPECTED_ERROR = new OlapDocsErrorCode("DOCS_REPORT_UNEXPECTED_ERROR");
    public static final OlapDocsErrorCode REPORT_USER_DIRECTORY_SETUP = new OlapDocsErrorCode("DOCS_REPORT_USER_DIRECTORY_SETUP");
    /**
     * Separate open-non-existing keys exist for reports, apps, gadgets and gizmos. Each needs its
     * own entry in the resource bundle.
     */
    public static final OlapDocsErrorCode REPORT_OPEN_NON_EXISTING = new OlapDocsErrorCode("DOCS_REPORT_OPEN_NON_EXISTING");
    public static final OlapDocsErrorCode REPORT_APP_OPEN_NON_EXISTING = new OlapDocsErrorCode("DOCS_REPORT_APP_OPEN_NON_EXISTING");
    public static final OlapDocsErrorCode REPORT_GADGET_OPEN_NON_EXISTING = new OlapDocsErrorCode("DOCS_REPORT_GADGET_OPEN_NON_EXISTING");
    public static final OlapDocsErrorCode REPORT_GIZMO_OPEN_NON_EXISTING = new OlapDocsErrorCode("DOCS_REPORT_GIZMO_OPEN_NON_EXISTING");
    public static final OlapDocsErrorCode REPORT_TYPE_MISMATCH = new OlapDocsErrorCode("DOCS_REPORT_TYPE_MISMATCH");
    public static final OlapDocsErrorCode REPORT_SAVE_AS_EXISTING = new OlapDocsErrorCode("DOCS_REPORT_SAVE_AS_EXISTING");
    public static final OlapDocsErrorCode REPORT_RENAME_EXISTING = new OlapDocsErrorCode("DOCS_REPORT_RENAME_EXISTING");
    public static final OlapDocsErrorCode REPORT_RENAME_IS_FOLDER = new OlapDocsErrorCode("DOCS_REPORT_RENAME_IS_FOLDER");
    public static final OlapDocsErrorCode REPORT_PATH_INVALID = new OlapDocsErrorCode("DOCS_REPORT_PATH_INVALID");
    public static final OlapDocsErrorCode REPORT_SNAPSHOT_MISMATCH = new OlapDocsErrorCode("DOCS_REPORT_SNAPSHOT_MISMATCH");
    public static final OlapDocsErrorCode REPORT_FOLDER_EXISTING = new OlapDocsErrorCode("DOCS_REPORT_FOLDER_EXISTING");
    public static final OlapDocsErrorCode REPORT_WEB_REPORTING_KIT_MISSING = new OlapDocsErrorCode("DOCS_REPORT_WEB_REPORTING_KIT_MISSING");
    public static final OlapDocsErrorCode REPORT_WEB_DASHBOARDS_KIT_MISSING = new OlapDocsErrorCode("DOCS_REPORT_WEB_DASHBOARDS_KIT_MISSING");
    public static final OlapDocsErrorCode REPORT_SNAPSHOT_NOT_AUTH = new OlapDocsErrorCode("DOCS_REPORT_SNAPSHOT_NOT_AUTH");
    /**
     * Discussion and comment codes; the DUPLICATED and MISSING keys are distinct entries, not one
     * key with parameters.
     */
    public static final OlapDocsErrorCode DISCUSSION_ERROR = new OlapDocsErrorCode("DOCS_DISCUSSION_ERROR");
    public static final OlapDocsErrorCode DUPLICATED_DISCUSSION = new OlapDocsErrorCode("DOCS_DUPLICATED_DISCUSSION");
    public static final OlapDocsErrorCode DISCUSSION_CLOSED = new OlapDocsErrorCode("DOCS_DISCUSSION_CLOSED");
    public static final OlapDocsErrorCode DUPLICATED_COMMENT = new OlapDocsErrorCode("DOCS_DUPLICATED_COMMENT");
    public static final OlapDocsErrorCode MISSING_DISCUSSION = new OlapDocsErrorCode("DOCS_MISSING_DISCUSSION");
    public static final OlapDocsErrorCode MISSING_COMMENT = new OlapDocsErrorCode("DOCS_MISSING_COMMENT");
    public static final OlapDocsErrorCode MISSING_SCHEMA = new OlapDocsErrorCode("DOCS_MISSING_SCHEMA");
    public static final OlapDocsErrorCode COMMENT_SUBCUBE_TYPE_MISMATCH = new OlapDocsErrorCode("DOCS_COMMENT_SUBCUBE_TYPE_MISMATCH");
    public static final OlapDocsErrorCode COMMENT_SUBCUBE_ERROR = new OlapDocsErrorCode("DOCS_COMMENT_SUBCUBE_ERROR");
    public static final OlapDocsErrorCode COMMENT_REPLY_DIMENSIONALITY = new OlapDocsErrorCode("DOCS_COMMENT_REPLY_DIMENSIONALITY");
    public static final OlapDocsErrorCode MOVE_EXISTING_DESTINATION = new OlapDocsErrorCode("DOCS_MOVE_EXISTING_DESTINATION");
    public static final OlapDocsErrorCode TENANT_FILE_SYSTEM_ROOT_MISSING = new OlapDocsErrorCode("DOCS_TENANT_FILE_SYSTEM_ROOT_MISSING");
    public static final OlapDocsErrorCode REPORT_APP_LOCAL_ENTITY_EXISTING = new OlapDocsErrorCode("DOCS_REPORT_APP_LOCAL_ENTITY_EXISTING");
    public static final OlapDocsErrorCode GADGET_RENAMED_ERROR = new OlapDocsErrorCode("DOCS_GADGET_RENAMED_ERROR");
    /**
     * Fixed serialization id, so serialized codes stay readable across builds while this value is
     * unchanged.
     */
    private static final long serialVersionUID = -7477719756984458275L;

    public OlapDocsErrorCode(@PropertyKey(resourceBundle = "rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorCode") String value) {
        super(value);
    }
}
