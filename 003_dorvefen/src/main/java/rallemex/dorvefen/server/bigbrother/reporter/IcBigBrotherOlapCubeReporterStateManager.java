package rallemex.dorvefen.server.bigbrother.reporter;

import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Writes the audit records of the monitoring cube into their (rolling) CSV files of the audit
 * directory and restores the last UID written at start-up.
 */
public class IcBigBrotherOlapCubeReporterStateManager {

  public static final String OPEN_REPORT_FILE = "dorveFen-audit-open-report.csv";
  public static final String MDX_EXECUTED_FILE = "dorveFen-audit-mdx-executed.csv";

  private boolean withMultiTenant;
  @Nullable
  private IcBigBrotherAuditWriter openReportWriter;
  @Nullable
  private IcBigBrotherAuditWriter mdxExecutedWriter;

  /**
   * Creating either writer can fail; both are then null, the error is only logged and both audits
   * stay off.
   */
  public void configure(boolean withMultiTenant, String auditDirectory, String maxFileSize, int maxBackupIndex) {
    this.withMultiTenant = withMultiTenant;
    try {
      // Each header must be built with the same flag write() later passes to format().
      openReportWriter = new IcBigBrotherAuditWriter(auditDirectory, OPEN_REPORT_FILE, IcBigBrotherAuditOpenReportData.HEADER(withMultiTenant), maxFileSize, maxBackupIndex);
      mdxExecutedWriter = new IcBigBrotherAuditWriter(auditDirectory, MDX_EXECUTED_FILE, IcBigBrotherAuditMdxExecutedData.HEADER(withMultiTenant), maxFileSize, maxBackupIndex);
    } catch (IOException ex) {
      OlapLoggers.BIG_BROTHER.error("[monitoring] audit files setup error (audit off)", ex);
      openReportWriter = null;
      mdxExecutedWriter = null;
    }
  }

  /**
   * The last UID of the open report audit file, -1 when it cannot be read (audit then off).
   */
  public long restoreOpenReportAuditUID() {
    return restore(openReportWriter);
  }

  public long restoreMdxExecutedAuditUID() {
    return restore(mdxExecutedWriter);
  }

  /**
   * Any failure, runtime ones included, gives -1 so start-up goes on with this audit off.
   */
  private static long restore(@Nullable IcBigBrotherAuditWriter writer) {
    if (writer == null) {
      return -1;
    }
    try {
      return writer.restoreAuditUID();
    } catch (IOException | RuntimeException ex) {
      OlapLoggers.BIG_BROTHER.error("[monitoring] audit file [" + writer.getAbsolutePath() + "] cannot be restored", ex);
      return -1;
    }
  }

  public void addAuditOpenReport(IcBigBrotherAuditOpenReportData data) {
    write(openReportWriter, data);
  }

  public void addAuditMdxExecuted(IcBigBrotherAuditMdxExecutedData data) {
    write(mdxExecutedWriter, data);
  }

  /**
   * A failed write is logged and the record lost; its UID is not reused.
   */
  private void write(@Nullable IcBigBrotherAuditWriter writer, IcBigBrotherAuditData data) {
    if (writer == null) {
      return;
    }
    try {
      writer.write(data.format(withMultiTenant));
    } catch (IOException ex) {
      OlapLoggers.BIG_BROTHER.error("[monitoring] audit file [" + writer.getAbsolutePath() + "] write error", ex);
    }
  }

  public void shutdownNow() {
    // A failing close is logged and does not stop the other writer from closing.
    for (IcBigBrotherAuditWriter writer : new IcBigBrotherAuditWriter[]{openReportWriter, mdxExecutedWriter}) {
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException ex) {
          OlapLoggers.BIG_BROTHER.warn("[monitoring] audit file close error", ex);
        }
      }
    }
  }
}
