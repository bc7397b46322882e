package rallemex.dorvefen.server.bigbrother.legal;

import rallemex.common.fs.CdVFileSystem;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.embedded.DorveFenEngine;
import rallemex.dorvefen.notification.OlapNotificationService;
import rallemex.dorvefen.server.bigbrother.IcBigBrotherMgrConfiguration;
import rallemex.dorvefen.server.bigbrother.IcBigBrotherReporter;
import rallemex.dorvefen.server.bigbrother.counters.IcBigBrotherCounter;
import rallemex.dorvefen.server.bigbrother.reporter.IcBigBrotherAuditMdxExecutedData;
import rallemex.dorvefen.server.bigbrother.reporter.IcBigBrotherAuditOpenReportData;
import rallemex.dorvefen.server.bigbrother.reporter.IcBigBrotherOlapCubeReporterStateManager;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDateTime;

/**
 * Keeps the audit records (reports opened, MDX executed) in the CSV files of the audit directory
 * only: no monitoring cube, counters are not kept.
 */
public class IcBigBrotherLegalAuditReporter implements IcBigBrotherReporter {

   /**
    * Owns the two audit files; shutdownNow() closes them.
    */
   private final IcBigBrotherOlapCubeReporterStateManager auditStateManager = new IcBigBrotherOlapCubeReporterStateManager();
   /**
    * Guards both UID counters so concurrent adds get distinct, increasing UIDs and write their
    * lines in UID order.
    */
   private final Object dataLOCK = new Object();
   @Nullable
   private CdVFileSystem vfs;
   /**
    * -1 keeps that audit off; otherwise it is the UID the next record gets.
    */
   private long openReportAuditUID = -1;
   private long mdxExecutedAuditUID = -1;

   public void setVfs(CdVFileSystem vfs) {
      this.vfs = vfs;
   }

   @Override
   public void configure(@Nullable OlapNotificationService notificationService, Map<String, String> params) {
      // A missing or empty maxFileSize means 2MB and a missing maxBackupIndex means 10; a
      // non-numeric maxBackupIndex throws NumberFormatException out of configure.
      final String maxFileSize = CdStringUtils.isEmpty(params.get("maxFileSize")) ? "2MB" : params.get("maxFileSize");
      final String maxBackupIndex = params.get("maxBackupIndex");
      // Multi-tenant columns are written when the key is present at all, whatever its value.
      auditStateManager.configure(params.get("$dorveFen.withMultiTenant$") != null, params.get("$audit$"), maxFileSize, CdStringUtils.isEmpty(maxBackupIndex) ? 10 : Integer.parseInt(maxBackupIndex));
      final long openReportUID = auditStateManager.restoreOpenReportAuditUID();
      // Numbering resumes after the last UID on disk, e.g. last 41 gives 42 next; -1 (no writer or
      // unreadable file) keeps this audit off until the next configure.
      openReportAuditUID = openReportUID != -1 ? openReportUID + 1 : -1;
      final long mdxExecutedUID = auditStateManager.restoreMdxExecutedAuditUID();
      mdxExecutedAuditUID = mdxExecutedUID != -1 ? mdxExecutedUID + 1 : -1;
   }

   @Override
   public void init(@Nullable DorveFenServerApplicationContext applicationContext, IcBigBrotherMgrConfiguration config, DorveFenEngine engine, List<IcBigBrotherCounter> beans, boolean auditActivated) {
   }

   @Override
   public void shutdownNow() {
      auditStateManager.shutdownNow();
   }

   @Override
   public void onCounterAddStarted() {
   }

   @Override
   public void onCounterAddCompleted() {
   }

   @Override
   public void onAuditAddStarted() {
   }

   @Override
   public void onAuditAddCompleted() {
   }

   @Override
   public void addCounter(int beanIdx, LocalDateTime time, double min, double max, double avg, long count) {
      // legal audit only
   }

   @Override
   public void addAuditOpenReport(LocalDateTime time, @Nullable String tenant, String user, String reportPath, String reportName) {
      synchronized (dataLOCK) {
         // While this audit is off the record is dropped without any log.
         if (openReportAuditUID != -1) {
            auditStateManager.addAuditOpenReport(new IcBigBrotherAuditOpenReportData(openReportAuditUID++, time, tenant, user, reportPath, reportName));
         }
      }
   }

   @Override
   public void addAuditMdxExecuted(LocalDateTime time, boolean fromCache, @Nullable String reportPath, @Nullable String tenant, String user, String schemaName, @Nullable String cubeName, String statement, long elapsedMS) {
      synchronized (dataLOCK) {
         if (mdxExecutedAuditUID != -1) {
            // Stored in seconds, e.g. 1500 ms becomes 1.5.
            auditStateManager.addAuditMdxExecuted(new IcBigBrotherAuditMdxExecutedData(mdxExecutedAuditUID++, time, fromCache, reportPath, tenant, user, schemaName, cubeName, statement, elapsedMS / 1000d));
         }
      }
   }

   @Override
   public void onTimerTick() {
   }
}
