package rallemex.dorvefen.server.bigbrother;

import rallemex.dorvefen.builder.executor.pool.OlapBuilderTableExecutorPool;
import rallemex.dorvefen.olap.eval.evaluator.OlapMdxExecutorsManager;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.server.bigbrother.counters.IcBigBrotherCounter;
import rallemex.dorvefen.server.http.DorveFenHttpComponent;
import rallemex.dorvefen.server.request.executor.DorveFenServerTaskExecutor;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The counters sampled by the monitoring.
 */
public final class IcBigBrotherCounterFactory {

   /**
    * Empty until createCounters replaces it as a whole; volatile, so other threads see the new
    * list.
    */
   private static volatile List<IcBigBrotherCounter> counters = new ArrayList<>();

   private IcBigBrotherCounterFactory() {
   }

   /**
    * The counters of the server (as created by createCounters and completed by setupExtraCollectors).
    */
   public static List<IcBigBrotherCounter> getCounters() {
      return counters;
   }

   public static List<IcBigBrotherCounter> createCounters(DorveFenRequestStatusManager requestStatusManager, DorveFenServerTaskExecutor taskExecutor, OlapMdxExecutorsManager mdxExecutorsManager, OlapBuilderTableExecutorPool builderTableExecutorPool, @Nullable DorveFenHttpComponent httpComponent) {
      final List<IcBigBrotherCounter> counters = new ArrayList<>();
      // GAUGE counters give a current value. INCREMENTAL ones only grow, like completed tasks or
      // GC time.
      counters.add(new IcBigBrotherCounter("Requests", "Active Requests", "count of the requests being processed", IcBigBrotherCounter.Type.GAUGE, () -> requestStatusManager.getAllActiveRequestStatus().size()));
      counters.add(new IcBigBrotherCounter("Requests", "Active Tasks", "count of the request tasks being executed", IcBigBrotherCounter.Type.GAUGE, taskExecutor::getActiveTaskCount));
      counters.add(new IcBigBrotherCounter("Requests", "Completed Tasks", "count of the request tasks executed", IcBigBrotherCounter.Type.INCREMENTAL, taskExecutor::getCompletedTaskCount));
      // The HTTP sessions counter exists only with an HTTP component.
      if (httpComponent != null) {
         counters.add(new IcBigBrotherCounter("HTTP", "HTTP Sessions", "count of the HTTP sessions", IcBigBrotherCounter.Type.GAUGE, httpComponent::getHttpSessionCount));
      }
      // Callers passing the returned list to setupExtraCollectors extend this same list.
      IcBigBrotherCounterFactory.counters = counters;
      return counters;
   }

   /**
    * Adds the counters of the JVM (memory, threads, garbage collectors).
    */
   public static void setupExtraCollectors(List<IcBigBrotherCounter> counters) {
      final Runtime runtime = Runtime.getRuntime();
      // Bytes in MB: 512 MiB total with 128 MiB free gives 384.0.
      counters.add(new IcBigBrotherCounter("JVM", "Used Memory (MB)", "memory used by the JVM", IcBigBrotherCounter.Type.GAUGE, () -> (runtime.totalMemory() - runtime.freeMemory()) / (1024d * 1024d)));
      counters.add(new IcBigBrotherCounter("JVM", "Total Memory (MB)", "memory allocated by the JVM", IcBigBrotherCounter.Type.GAUGE, () -> runtime.totalMemory() / (1024d * 1024d)));
      final ThreadMXBean threads = ManagementFactory.getThreadMXBean();
      counters.add(new IcBigBrotherCounter("JVM", "Threads", "count of the live threads", IcBigBrotherCounter.Type.GAUGE, threads::getThreadCount));
      // One counter per collector the JVM reports, named after it.
      for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
         counters.add(new IcBigBrotherCounter("JVM", "GC " + gc.getName() + " (ms)", "time spent in the garbage collector", IcBigBrotherCounter.Type.INCREMENTAL, gc::getCollectionTime));
      }
   }
}
