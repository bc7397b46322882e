/*
 * Print job for a report. It holds the JS options, the master report snapshot and any embedded
 * snapshots, and logs them on creation unless the command line is the MF kind. The printing side
 * can then look up a snapshot by name. The Chrome navigate URL uses the "printReport" action, and
 * the PDF file is named after the master report.
 */
package rallemex.dorvefen.server.request.processor.print;

import rallemex.dorvefen.gwt.server.reporting.repository.reporting.OlapDocsReportSnapshotData;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.principal.OlapPrincipal;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class DorveFenAbstractPrintReportJob extends DorveFenPrintJob {

  @Nullable
  private final String                                 optionsJS;
  private final OlapDocsReportSnapshotData                 master;
  @Nullable
  private final List<OlapDocsReportSnapshotData>           embeddeds;

  public DorveFenAbstractPrintReportJob(DorveFenPrintService printService,
                                      String             requestUUID,
                                      OlapPrincipal          principal,
                                      @Nullable String   rootVersion,
                                      int                timeout,
                                      DorveFenPrintJobCommandLine commandLine,
                                      @Nullable String   optionsJS,
                                      OlapDocsReportSnapshotData master,
                                      @Nullable List<OlapDocsReportSnapshotData>   embeddeds) {
    super(printService, requestUUID, principal, rootVersion, timeout, commandLine);

    this.optionsJS  = optionsJS;
    this.master     = master;
    this.embeddeds  = embeddeds;

    // The parameter logging is skipped for MF command lines, but the command line's own print()
    // below runs for every kind.
    if (!(commandLine instanceof DorveFenPrintJobCommandLineMF)) {
      OlapLoggers.PRINT.info("[printing] ");
      OlapLoggers.PRINT.info("[printing]   timeout     : " + timeout);
      OlapLoggers.PRINT.info("[printing]   option (JS) : " + optionsJS);
      // The master and embedded snapshots are logged only when present.
      if (master != null) {
        OlapLoggers.PRINT.info("[printing]  snapshot (n) : " + master.reportName());
        OlapLoggers.PRINT.info("[printing]  snapshot (p) : " + master.reportPath());
      }
      if (embeddeds != null) {
        for (OlapDocsReportSnapshotData embedded : embeddeds) {
          OlapLoggers.PRINT.info("[printing] snapshot (en) : " + embedded.reportName());
          OlapLoggers.PRINT.info("[printing] snapshot (ep) : " + embedded.reportPath());
        }
      }
    }
    getCommandLine().print();
  }

  @Override
  public String getChromeNavigateURL(String listeningUrl) {
    return commandLine.getChromeNavigateURL(listeningUrl, uuid, "printReport");
  }

  @Override
  public String getPdfName() {
    return master.reportName() + ".pdf";
  }

  public String getReportPath() {
    return master.reportName();
  }

  /**
   * Returns null here, since this class holds no report parameters.
   */
  @Nullable
  public String getReportParams() {
    return null;
  }

  /**
   * Returns null here, since this class holds no print state.
   */
  @Nullable
  public DorveFenPrintState   getReportState() {
    return null;
  }

  @Nullable
  public String getOptionsJS() {
    return optionsJS;
  }

  /**
   * A null name gives null. An exact match on the master's report name returns the master.
   * Otherwise each embedded snapshot is matched exactly on its path, or, when it has no path, by
   * the requested name ending with its report name. For example, an embedded snapshot with no path
   * and the name "Sales" matches a request for "/shared/Sales". The first match wins, and no match
   * gives null.
   */
  @Nullable
  public OlapDocsReportSnapshotData getSnapshot(@Nullable String reportName) {
    OlapLoggers.PRINT.info("[printing] requesting snapshot : " + reportName);

    if (reportName == null) return null;

    if (reportName.equals(master.reportName())) return master;

    if (embeddeds != null) {
      for (OlapDocsReportSnapshotData embedded : embeddeds) {
        String embeddedReportPath = embedded.reportPath();
        if (embeddedReportPath != null) {
          if (reportName.equals(embeddedReportPath)) return embedded;
        } else
        if (reportName.endsWith(embedded.reportName())) return embedded;
      }
    }
    return null;
  }
}
