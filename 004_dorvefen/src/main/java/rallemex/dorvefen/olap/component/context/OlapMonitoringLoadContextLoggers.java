package rallemex.dorvefen.olap.component.context;

import org.apache.log4j.Logger;

/**
 * Loggers of the loads run by the monitoring (big brother) reporting, kept apart from the regular
 * ones under the "dorveFen.monitoring" prefix.
 */
public class OlapMonitoringLoadContextLoggers implements IOlapContextLoggers {

	/**
	 * Single stateless instance; the constructor is private.
	 */
	public static final OlapMonitoringLoadContextLoggers INSTANCE = new OlapMonitoringLoadContextLoggers();

	/**
	 * All names sit under the "dorveFen.monitoring" prefix, so log4j levels and appenders for
	 * monitoring loads are set apart; builder.table, builder.facts and builder.incrLoad inherit
	 * from builder.
	 */
	private static final Logger AUTHORIZATION = Logger.getLogger("dorveFen.monitoring.authorization");
	private static final Logger BUILDER = Logger.getLogger("dorveFen.monitoring.builder");
	private static final Logger BUILDER_TABLE = Logger.getLogger("dorveFen.monitoring.builder.table");
	private static final Logger BUILDER_FACTS = Logger.getLogger("dorveFen.monitoring.builder.facts");
	private static final Logger BUILDER_INCR_LOAD = Logger.getLogger("dorveFen.monitoring.builder.incrLoad");
	private static final Logger INCR_LOAD = Logger.getLogger("dorveFen.monitoring.incrLoad");
	private static final Logger SCHEMA = Logger.getLogger("dorveFen.monitoring.schema");

	private OlapMonitoringLoadContextLoggers() {
	}

	@Override
	public Logger authorization() {
		return AUTHORIZATION;
	}

	@Override
	public Logger builder() {
		return BUILDER;
	}

	@Override
	public Logger builderTable() {
		return BUILDER_TABLE;
	}

	@Override
	public Logger builderFacts() {
		return BUILDER_FACTS;
	}

	@Override
	public Logger builderIncrLoad() {
		return BUILDER_INCR_LOAD;
	}

	@Override
	public Logger incrLoad() {
		return INCR_LOAD;
	}

	@Override
	public Logger schema() {
		return SCHEMA;
	}
}
