package rallemex.dorvefen.common;

/**
 * The context a list of tasks is executed for (see OlapThreadPoolExecutorService): its tasks stop
 * being submitted once it is cancelling.
 */
public interface IOlapContext {

    boolean isCancelling();
}
