package rallemex.dorvefen.cluster.node.context;

import rallemex.dorvefen.olap.loggers.OlapLoggers;

import org.apache.log4j.Logger;

/**
 * Builds of the monitoring schemas log to the monitoring load logger only.
 */
public final class N_MonitoringOlapContextLoggers implements N_OlapContextLoggers {

    /**
     * Stateless; the single shared instance.
     */
    public static final N_MonitoringOlapContextLoggers INSTANCE = new N_MonitoringOlapContextLoggers();

    private N_MonitoringOlapContextLoggers() {
    }

    @Override
    public Logger builder() {
        // Full and incremental builds of monitoring schemas share the one logger.
        return OlapLoggers.MONITORING_LOAD;
    }

    @Override
    public Logger builderIncrLoad() {
        return OlapLoggers.MONITORING_LOAD;
    }
}
