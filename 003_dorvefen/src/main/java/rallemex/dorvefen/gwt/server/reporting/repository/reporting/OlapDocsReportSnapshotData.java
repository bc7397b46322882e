/*
 * Carries a report's JSON, its optional layers JSON and a snapshot JSON, together with the
 * report's name and an optional path, as one immutable value. internalReportName derives the
 * stored file name by appending the report extension when it is missing.
 */
package rallemex.dorvefen.gwt.server.reporting.repository.reporting;

import org.jetbrains.annotations.Nullable;

public class OlapDocsReportSnapshotData {
  @Nullable
  private final String reportPath;
  private final String reportName;

  public final String reportJson;

  @Nullable
  public final String reportLayersJson;
  public final String reportSnapshotJson;

  public OlapDocsReportSnapshotData(String reportName,
                                    String reportJson,
                                    @Nullable String reportLayersJson,
                                    String reportSnapshotJson) {
    // Delegates with a null path, so reportPath() returns null for objects built this way.
    this(null, reportName, reportJson, reportLayersJson, reportSnapshotJson);
  }

  public OlapDocsReportSnapshotData(@Nullable String reportPath,
                                    String reportName,
                                    String reportJson,
                                    @Nullable String reportLayersJson,
                                    String reportSnapshotJson) {
    this.reportPath = reportPath;
    this.reportName = reportName;
    this.reportJson = reportJson;
    this.reportLayersJson = reportLayersJson;
    this.reportSnapshotJson = reportSnapshotJson;
  }

  @Nullable
  public String reportPath() {
    return reportPath;
  }

  public String reportName() {
    return reportName;
  }

  /**
   * The check is case-sensitive and only looks at the suffix. With an extension name of
   * ".icc-report", "sales" becomes "sales.icc-report", while "sales.icc-report" is returned
   * unchanged.
   */
  public String internalReportName() {
    if (!reportName.endsWith(OlapDocsReportHelper.REPORT_EXTENSION.getName())) {
      return reportName + OlapDocsReportHelper.REPORT_EXTENSION.getName();
    }
    return reportName;
  }
}
