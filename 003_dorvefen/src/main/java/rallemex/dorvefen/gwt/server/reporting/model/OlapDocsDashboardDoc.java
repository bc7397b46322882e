/*
 * Models a dashboard document as a doc entity plus the uuid, name and path of a report, and a
 * permalink kept both as a string and as an OlapPathX. It also holds optional layer and snapshot
 * strings. PERMALINK exposes the permaLink field to the property framework.
 */
package rallemex.dorvefen.gwt.server.reporting.model;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.fs.OlapPathX;

import org.jetbrains.annotations.Nullable;

import static rallemex.common.property.CdProperty.Access.FIELD;

public class OlapDocsDashboardDoc extends OlapDocsDoc {
    public static final CdProperty PERMALINK = new CdReadWriteProperty(OlapDocsDashboardDoc.class, "permaLink", FIELD);
    private String reportUuid = "";
    private String reportName = "";
    private String reportPath = "";
    private String permaLink = "";
    /**
     * Set independently of permaLink, so neither setter updates the other and callers must keep
     * the two forms consistent. It is null until setPermaLinkX is called.
     */
    @Nullable
    private OlapPathX permaLink_;
    /**
     * Starts as an empty string, but setLayer accepts null, so readers must handle both values.
     * The same holds for snapshot.
     */
    @Nullable
    private String layer = "";
    @Nullable
    private String snapshot = "";

    /**
     * Only subclasses and this package can reach this constructor, and it does not pass a
     * repository type to the superclass.
     */
    protected OlapDocsDashboardDoc() {
    }

    public OlapDocsDashboardDoc(OlapDocsEntityRepositoryType repositoryType) {
        super(repositoryType);
    }

    public String getReportUuid() {
        return reportUuid;
    }

    public void setReportUuid(String reportUuid) {
        this.reportUuid = reportUuid;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getReportPath() {
        return reportPath;
    }

    public void setReportPath(String reportPath) {
        this.reportPath = reportPath;
    }

    public String getPermaLink() {
        return permaLink;
    }

    public void setPermaLink(String permaLink) {
        this.permaLink = permaLink;
    }

    @Nullable
    public OlapPathX getPermaLinkX() {
        return permaLink_;
    }

    public void setPermaLinkX(OlapPathX permaLink) {
        this.permaLink_ = permaLink;
    }

    @Nullable
    public String getLayer() {
        return layer;
    }

    public void setLayer(@Nullable String layer) {
        this.layer = layer;
    }

    @Nullable
    public String getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(@Nullable String snapshot) {
        this.snapshot = snapshot;
    }
}
