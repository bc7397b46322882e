/*
 * Models a document entity that reports itself as a doc rather than a label. docUuid and
 * docCaption map onto the inherited uuid and caption. It also stores a mime type, an editable
 * flag, an inherited-permissions flag, an attached file and discussion names. Most of these
 * accessors call assertNotGhost first, so they are guarded once an instance is a ghost. ghost()
 * builds a new OlapDocsDoc of the same repository type and passes it through the inherited
 * restoreGhost before returning it.
 */
package rallemex.dorvefen.gwt.server.reporting.model;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;

import org.jetbrains.annotations.Nullable;

import static rallemex.common.property.CdProperty.Access.FIELD;

public class OlapDocsDoc extends OlapDocsEntity {
    /**
     * getCharset returns this constant, so every document reports UTF-8 whatever its content.
     */
    public static final String DEFAULT_CHARSET = "UTF-8";
    /**
     * Unlike the FIELD properties below, these two are declared without field access. Their
     * accessors delegate to the inherited uuid and caption rather than to fields of this class.
     */
    public static final CdProperty DOC_UUID = new CdReadWriteProperty(OlapDocsDoc.class, "docUuid");
    public static final CdProperty DOC_CAPTION = new CdReadWriteProperty(OlapDocsDoc.class, "docCaption");
    public static final CdProperty APPLY_INHERITED_PERMISSIONS = new CdReadWriteProperty(OlapDocsDoc.class, "applyInheritedPermissions", FIELD);
    public static final CdProperty MIME_TYPE = new CdReadWriteProperty(OlapDocsDoc.class, "docMimeType", FIELD);
    public static final CdProperty IS_FILE_EDITABLE = new CdReadWriteProperty(OlapDocsDoc.class, "fileEditable", FIELD);
    public static final CdProperty DISCUSSION_REPORT_NAME = new CdReadWriteProperty(OlapDocsDoc.class, "discussionReportName", FIELD);
    public static final CdProperty DISCUSSION_NAME = new CdReadWriteProperty(OlapDocsDoc.class, "discussionName", FIELD);
    private final String charset = "UTF-8";
    private boolean applyInheritedPermissions;
    private String docMimeType;
    private boolean fileEditable;
    private OlapDocsDocFile file;
    @Nullable
    private String discussionReportName;
    @Nullable
    private String discussionName;

    protected OlapDocsDoc() {
    }

    public OlapDocsDoc(OlapDocsEntityRepositoryType repositoryType) {
        super(repositoryType);
    }

    @Override
    public boolean isLabel() {
        return false;
    }

    @Override
    public boolean isDoc() {
        return true;
    }

    /**
     * Returns the same value as getUuid, and setDocUuid writes through setUuid, so changing either
     * name changes both.
     */
    public String getDocUuid() {
        return getUuid();
    }

    public void setDocUuid(String docUuid) {
        setUuid(docUuid);
    }

    public String getDocCaption() {
        return getCaption();
    }

    public void setDocCaption(String docCaption) {
        setCaption(docCaption);
    }

    /**
     * Guarded by assertNotGhost, like the other data accessors; the uuid and caption accessors
     * above are not guarded here.
     */
    public boolean isApplyInheritedPermissions() {
        assertNotGhost();
        return applyInheritedPermissions;
    }

    public void setApplyInheritedPermissions(boolean applyInheritedPermissions) {
        assertNotGhost();
        this.applyInheritedPermissions = applyInheritedPermissions;
    }

    public String getCharset() {
        assertNotGhost();
        return DEFAULT_CHARSET;
    }

    public String getMimeType() {
        assertNotGhost();
        return docMimeType;
    }

    public void setMimeType(String docMimeType) {
        assertNotGhost();
        this.docMimeType = docMimeType;
    }

    public boolean isFileEditable() {
        assertNotGhost();
        return fileEditable;
    }

    public void setFileEditable(boolean fileEditable) {
        assertNotGhost();
        this.fileEditable = fileEditable;
    }

    @Override
    public OlapDocsDocFile getDocFile() {
        assertNotGhost();
        return file;
    }

    public void setDocFile(OlapDocsDocFile file) {
        assertNotGhost();
        this.file = file;
    }

    /**
     * Calling this on a ghost returns the same instance, so repeated calls allocate nothing.
     * Because subclasses such as OlapDocsDashboardDoc do not override it, ghosting one of them
     * yields a plain OlapDocsDoc without the subclass fields.
     */
    @Override
    public OlapDocsDoc ghost() {
        if (isGhost()) {
            return this;
        }

        OlapDocsDoc ghost = new OlapDocsDoc(repositoryType);
        restoreGhost(ghost);
        return ghost;
    }

    /**
     * Unlike the other setters, these two do not call assertNotGhost, so they also accept values
     * on a ghost.
     */
    public void setDiscussionReportName(String discussionReportName) {
        this.discussionReportName = discussionReportName;
    }

    public void setDiscussionName(String discussionName) {
        this.discussionName = discussionName;
    }
}
