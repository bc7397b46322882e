package rallemex.dorvefen.cluster.node.context;

import rallemex.dorvefen.olap.loggers.OlapLoggers;

import org.apache.log4j.Logger;

/**
 * Node-context loggers taken from the shared OlapLoggers; a single stateless instance.
 */
public final class N_DefaultOlapContextLoggers implements N_OlapContextLoggers {

    public static final N_DefaultOlapContextLoggers INSTANCE = new N_DefaultOlapContextLoggers();

    private N_DefaultOlapContextLoggers() {
    }

    @Override
    public Logger builder() {
        return OlapLoggers.BUILDER;
    }

    @Override
    public Logger builderIncrLoad() {
        return OlapLoggers.BUILDER_INCR_LOAD;
    }
}
