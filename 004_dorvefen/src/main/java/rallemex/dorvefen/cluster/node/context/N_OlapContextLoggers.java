package rallemex.dorvefen.cluster.node.context;

import org.apache.log4j.Logger;

/**
 * The loggers of the node-side work of a request; monitoring requests log elsewhere so they do not
 * flood the builder logs.
 */
public interface N_OlapContextLoggers {

    Logger builder();

    /**
     * An implementation may return the same logger as builder().
     */
    Logger builderIncrLoad();
}
