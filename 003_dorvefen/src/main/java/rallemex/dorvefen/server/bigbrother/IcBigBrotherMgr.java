package rallemex.dorvefen.server.bigbrother;

import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.embedded.DorveFenEngine;
import rallemex.dorvefen.gwt.server.reporting.audit.OlapDocsAuditManager;
import rallemex.dorvefen.olap.component.bigbrother.IOlapBigBrotherMgr;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.bigbrother.counters.IcBigBrotherCounter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDateTime;

/**
 * The monitoring of the server: samples its counters at a fixed rate and, at the end of each
 * reporting window, gives their min/max/avg to the reporters (e.g. the monitoring cube). The
 * reporters of a configuration with an audit filter are given the MDX statements the engine
 * executes and the reports opened.
 */
public class IcBigBrotherMgr implements IOlapBigBrotherMgr, OlapDocsAuditManager.Listener {

   private final DorveFenEngine engine;
   private final List<IcBigBrotherMgrConfiguration> configurations;
   private final List<Monitor> monitors = new ArrayList<>();
   /**
    * A single daemon thread runs every sample and report task one after the other, and does not
    * keep the JVM alive.
    */
   private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
      final Thread thread = new Thread(r, "dorveFen-monitoring");
      thread.setDaemon(true);
      return thread;
   });

   public IcBigBrotherMgr(DorveFenEngine engine, List<IcBigBrotherMgrConfiguration> configurations) {
      this.engine = engine;
      this.configurations = configurations;
   }

   /**
    * Each activated configuration gets its own monitor; one that fails to set up is logged and
    * skipped, and the others still start.
    */
   public void start() {
      final List<IcBigBrotherCounter> counters = IcBigBrotherCounterFactory.getCounters();
      for (IcBigBrotherMgrConfiguration configuration : configurations) {
         if (!configuration.activated) {
            continue;
         }
         try {
            final String auditDirectory = engine.getDirectories().getAuditDirectory__().getAbsolutePath();
            final IcBigBrotherReporter[] reporters = configuration.createReporters(engine.getOlapEngineApplicationContext().isWithMultiTenant(), engine.getNotificationService(), auditDirectory);
            final List<IcBigBrotherCounter> beans = filter(counters, configuration.counterFilter);
            final boolean auditActivated = configuration.getAuditFilter() != null;
            for (IcBigBrotherReporter reporter : reporters) {
               reporter.init(engine.getApplicationContext(), configuration, engine, beans, auditActivated);
            }
            final Monitor monitor = new Monitor(configuration, beans, reporters, auditActivated);
            monitors.add(monitor);
            // The first report comes one full window after the first sample. E.g. delay 10s and
            // window 60s sample from 10s and report at 70s, 130s, and so on.
            executor.scheduleAtFixedRate(monitor::sample, configuration.initialMonitorBeansDelaySec, configuration.monitorBeansEachSec, TimeUnit.SECONDS);
            executor.scheduleAtFixedRate(monitor::report, configuration.initialMonitorBeansDelaySec + configuration.reportingWindowSec, configuration.reportingWindowSec, TimeUnit.SECONDS);
            OlapLoggers.BIG_BROTHER.info("[monitoring] started : " + beans.size() + " counter(s), " + reporters.length + " reporter(s)");
         } catch (OlapConfigurationException | RuntimeException ex) {
            OlapLoggers.BIG_BROTHER.error("[monitoring] setup error", ex);
         }
      }
      // The manager listens once, whatever the number of audit monitors; addAudit dispatches to
      // them.
      if (monitors.stream().anyMatch(monitor -> monitor.auditActivated)) {
         engine.getOlapEngineComponent().getMdxAuditManager().addListener(this);
         engine.getRepositoryManager().getAuditManager().addListener(this);
      }
   }

   public void shutdownNow() {
      // Listeners are removed first, so no audit reaches reporters being shut down.
      if (monitors.stream().anyMatch(monitor -> monitor.auditActivated)) {
         engine.getOlapEngineComponent().getMdxAuditManager().removeListener(this);
         engine.getRepositoryManager().getAuditManager().removeListener(this);
      }
      executor.shutdownNow();
      for (Monitor monitor : monitors) {
         for (IcBigBrotherReporter reporter : monitor.reporters) {
            try {
               reporter.shutdownNow();
            } catch (RuntimeException ex) {
               OlapLoggers.BIG_BROTHER.warn("[monitoring] reporter shutdown error", ex);
            }
         }
      }
   }

   /**
    * The engine tells the statements it executes (not the results it takes from its cache).
    */
   @Override
   public void onMdxExecuted(String userName, @Nullable String tenant, String schema, @Nullable String cube, String mdx, @Nullable String reportPath, long elapsedMS) {
      // Taken once, so all reporters record the same time.
      final LocalDateTime now = LocalDateTime.now();
      addAudit(reporter -> reporter.addAuditMdxExecuted(now, false, reportPath, tenant, userName, schema, cube, mdx, elapsedMS));
   }

   @Override
   public void onReportOpen(@Nullable String tenant, String user, String path, String reportName) {
      final LocalDateTime now = LocalDateTime.now();
      addAudit(reporter -> reporter.addAuditOpenReport(now, tenant, user, path, reportName));
   }

   private void addAudit(Consumer<IcBigBrotherReporter> add) {
      for (Monitor monitor : monitors) {
         if (!monitor.auditActivated) {
            continue;
         }
         for (IcBigBrotherReporter reporter : monitor.reporters) {
            // A failing reporter is logged and does not stop the others.
            try {
               reporter.onAuditAddStarted();
               add.accept(reporter);
               reporter.onAuditAddCompleted();
            } catch (RuntimeException ex) {
               OlapLoggers.BIG_BROTHER.warn("[monitoring] audit reporter error", ex);
            }
         }
      }
   }

   /**
    * The counter filter is a regular expression on the counter names ("*" for all of them).
    */
   private static List<IcBigBrotherCounter> filter(List<IcBigBrotherCounter> counters, String counterFilter) {
      if ("*".equals(counterFilter.trim())) {
         return new ArrayList<>(counters);
      }
      final Pattern pattern = Pattern.compile(counterFilter);
      final List<IcBigBrotherCounter> filtered = new ArrayList<>();
      for (IcBigBrotherCounter counter : counters) {
         if (pattern.matcher(counter.getBeanName()).matches() || pattern.matcher(counter.getGroupName() + "." + counter.getBeanName()).matches()) {
            filtered.add(counter);
         }
      }
      return filtered;
   }

   private static final class Monitor {

      private final List<IcBigBrotherCounter> beans;
      private final IcBigBrotherReporter[] reporters;
      private final boolean auditActivated;
      /**
       * Indexed like beans; the index is the one given to addCounter.
       */
      private final double[] min;
      private final double[] max;
      private final double[] sum;
      private final long[] count;

      Monitor(IcBigBrotherMgrConfiguration configuration, List<IcBigBrotherCounter> beans, IcBigBrotherReporter[] reporters, boolean auditActivated) {
         this.beans = beans;
         this.reporters = reporters;
         this.auditActivated = auditActivated;
         this.min = new double[beans.size()];
         this.max = new double[beans.size()];
         this.sum = new double[beans.size()];
         this.count = new long[beans.size()];
      }

      /**
       * Shares the monitor lock with the report, so a window is never reset in the middle of a
       * sample. A failing counter is skipped and its count not increased.
       */
      synchronized void sample() {
         for (int ii = 0; ii < beans.size(); ii++) {
            try {
               final IcBigBrotherCounter bean = beans.get(ii);
               // an INCREMENTAL counter is kept as is: the monitoring cube reports max - min
               final double value = bean.sample();
               // With count 0 the sample starts min and max afresh, which is why report resets
               // only sum and count.
               min[ii] = count[ii] == 0 ? value : Math.min(min[ii], value);
               max[ii] = count[ii] == 0 ? value : Math.max(max[ii], value);
               sum[ii] += value;
               count[ii]++;
            } catch (RuntimeException ex) {
               OlapLoggers.BIG_BROTHER.warn("[monitoring] counter [" + beans.get(ii).getBeanName() + "] error", ex);
            }
         }
      }

      void report() {
         final LocalDateTime now = LocalDateTime.now();
         synchronized (this) {
            for (IcBigBrotherReporter reporter : reporters) {
               try {
                  reporter.onCounterAddStarted();
                  for (int ii = 0; ii < beans.size(); ii++) {
                     if (count[ii] > 0) {
                        // E.g. samples 2, 4 and 9 give min 2, max 9, avg 5, count 3. Counters with
                        // no sample in the window are not reported.
                        reporter.addCounter(ii, now, min[ii], max[ii], sum[ii] / count[ii], count[ii]);
                     }
                  }
                  reporter.onCounterAddCompleted();
               } catch (RuntimeException ex) {
                  OlapLoggers.BIG_BROTHER.error("[monitoring] reporter error", ex);
               }
            }
            java.util.Arrays.fill(sum, 0);
            java.util.Arrays.fill(count, 0);
         }
         // The tick comes after the window is reset and runs outside the lock.
         for (IcBigBrotherReporter reporter : reporters) {
            try {
               reporter.onTimerTick();
            } catch (RuntimeException ex) {
               OlapLoggers.BIG_BROTHER.error("[monitoring] reporter error", ex);
            }
         }
      }
   }
}
