package rallemex.dorvefen.server.bigbrother;

import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.embedded.DorveFenEngine;
import rallemex.dorvefen.notification.OlapNotificationService;
import rallemex.dorvefen.server.bigbrother.counters.IcBigBrotherCounter;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;

import org.joda.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Receives the samples of the counters and the audit events collected by the monitoring.
 */
public interface IcBigBrotherReporter {

   /**
    * The notification service may be null; parameter keys and their defaults are read by each
    * reporter.
    */
   void configure(@Nullable OlapNotificationService notificationService, Map<String, String> params) throws OlapConfigurationException;

   void init(@Nullable DorveFenServerApplicationContext applicationContext, IcBigBrotherMgrConfiguration config, DorveFenEngine engine, List<IcBigBrotherCounter> beans, boolean auditActivated);

   /**
    * Releases what the reporter holds, such as its open audit files.
    */
   void shutdownNow();

   void onCounterAddStarted();

   void onCounterAddCompleted();

   void onAuditAddStarted();

   void onAuditAddCompleted();

   /**
    * min, max and avg describe one reporting window of the counter.
    */
   void addCounter(int beanIdx, LocalDateTime time, double min, double max, double avg, long count);

   void addAuditOpenReport(LocalDateTime time, @Nullable String tenant, String user, String reportPath, String reportName);

   /**
    * elapsedMS is in milliseconds; reportPath, tenant and cubeName may be null and must be
    * accepted.
    */
   void addAuditMdxExecuted(LocalDateTime time, boolean fromCache, @Nullable String reportPath, @Nullable String tenant, String user, String schemaName, @Nullable String cubeName, String statement, long elapsedMS);

   /**
    * Called at the end of each reporting window.
    */
   void onTimerTick();
}
