/*
 * Scheduling policy a task factory reports to processTasks through getSchedulingPolicy.
 */
package rallemex.dorvefen.common.executor;

public enum OlapThreadPoolExecutorTaskSchedulingPolicy {
  NONE,
  POST_ORDER,
  PARTITION,
}
