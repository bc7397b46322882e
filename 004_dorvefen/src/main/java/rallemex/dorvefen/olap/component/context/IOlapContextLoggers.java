package rallemex.dorvefen.olap.component.context;

import rallemex.dorvefen.olap.loggers.OlapLoggers;

import org.apache.log4j.Logger;

/**
 * The loggers a request writes to; monitoring requests use their own so that their loads do not
 * flood the regular logs.
 */
public interface IOlapContextLoggers {

	/**
	 * Maps each logger to the shared one of OlapLoggers. Monitoring requests use another
	 * implementation so their loads stay out of these logs.
	 */
	IOlapContextLoggers DEFAULT = new IOlapContextLoggers() {
		@Override
		public Logger authorization() {
			return OlapLoggers.AUTHORIZATION;
		}

		@Override
		public Logger builder() {
			return OlapLoggers.BUILDER;
		}

		@Override
		public Logger builderTable() {
			return OlapLoggers.BUILDER_TABLE;
		}

		@Override
		public Logger builderFacts() {
			return OlapLoggers.BUILDER_FACTS;
		}

		@Override
		public Logger builderIncrLoad() {
			return OlapLoggers.BUILDER_INCR_LOAD;
		}

		@Override
		public Logger incrLoad() {
			return OlapLoggers.INCR_LOAD;
		}

		@Override
		public Logger schema() {
			return OlapLoggers.SCHEMA;
		}
	};

	Logger authorization();

	Logger builder();

	Logger builderTable();

	Logger builderFacts();

	Logger builderIncrLoad();

	Logger incrLoad();

	Logger schema();
}
