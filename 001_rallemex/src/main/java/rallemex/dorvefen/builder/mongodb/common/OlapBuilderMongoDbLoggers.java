/*
 * Holds the log4j logger, category dorveFen.mongodb, that the helper uses for JSON errors.
 */
package rallemex.dorvefen.builder.mongodb.common;

import org.apache.log4j.Logger;

/**
 * Logger categories.
 */
public abstract class OlapBuilderMongoDbLoggers {
    public static final Logger GENERAL = Logger.getLogger("dorveFen.mongodb");
}
