package rallemex.dorvefen.common.executor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Daemon threads named after the pool: "dorveFen-TYPE-N".
 */
public class OlapThreadFactory implements ThreadFactory {

  private final String type;

  /**
   * Starts at 1, so the first thread is named "dorveFen-TYPE-1"; atomic because threads may be
   * created concurrently.
   */
  private final AtomicInteger count = new AtomicInteger(1);

  public OlapThreadFactory(String type) {
    this.type = type;
  }

  @Override
  public Thread newThread(Runnable runnable) {
    final Thread thread = new Thread(runnable, "dorveFen-" + type + "-" + count.getAndIncrement());
    // Daemon threads do not keep the JVM running at exit.
    thread.setDaemon(true);
    return thread;
  }
}
