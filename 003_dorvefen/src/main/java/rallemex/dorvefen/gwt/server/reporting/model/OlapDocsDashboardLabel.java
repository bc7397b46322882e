/*
 * Extends a label with a report path, a permalink held as a string and as an OlapPathX, and a
 * snapshot flag. The snapshot flag can only be set through the constructor. Dashboard labels
 * always report that they are not a valid report collection.
 */
package rallemex.dorvefen.gwt.server.reporting.model;

import rallemex.dorvefen.fs.OlapPathX;

import org.jetbrains.annotations.Nullable;

public class OlapDocsDashboardLabel extends OlapDocsLabel {
    private String reportPath = "";
    private String permaLink = "";
    @Nullable
    private OlapPathX permaLink_;
    /**
     * Has no setter, so the flag is fixed at construction. The constructors without the flag leave
     * it false.
     */
    private boolean snapshot;

    protected OlapDocsDashboardLabel() {
    }

    public OlapDocsDashboardLabel(OlapDocsEntityRepositoryType repositoryType) {
        super(repositoryType);
    }

    public OlapDocsDashboardLabel(OlapDocsEntityRepositoryType repositoryType, boolean snapshot) {
        super(repositoryType);
        this.snapshot = snapshot;
    }

    /**
     * Overrides the superclass answer with a constant false for every dashboard label, snapshot or
     * not.
     */
    @Override
    public boolean isValidReportCollection() {
        return false;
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

    /**
     * The string permaLink is left unchanged here, so both setters must be called to keep the two
     * forms in step.
     */
    public void setPermaLinkX(OlapPathX permaLink) {
        this.permaLink_ = permaLink;
    }

    public boolean isSnapshot() {
        return snapshot;
    }
}
