/*
 * Declares the Log4j loggers used across the server as shared constants, and decides whether debug
 * output is wanted for a request. Logger names are dot-separated, so Log4j treats a logger such as
 * "dorveFen.http.request" as a child of "dorveFen.http". A logger with no level of its own takes
 * the level of its nearest ancestor. The one-argument isDebugEnabled reads the chatty request kind
 * and the verbosity from the request info and passes them to the two-argument form, which consults
 * a dedicated logger only for a few chatty kinds.
 */
package rallemex.dorvefen.olap.loggers;

import rallemex.dorvefen.request.log.OlapChattyRequest;
import rallemex.dorvefen.request.log.OlapRequestInfo;
import rallemex.dorvefen.request.log.OlapRequestVerbosity;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * ALL > TRACE > DEBUG > INFO > WARN > ERROR > FATAL > OFF
 * <p/>
 * The delegate performs greater than or equal to test. Thus, the level hierarchy directly maps
 * to the set [ALL, DEBUG, INFO, WARN, ERROR, FATAL, OFF]. An effective level of FATAL means
 * that all logging requests except those of level FATAL or OFF will be disabled.
 */
public abstract class OlapLoggers {

    /**
     * Every name starts with "dorveFen", so a level set on that prefix reaches every logger below
     * it that has no level of its own.
     */
    public static final Logger GENERAL = Logger.getLogger( "dorveFen.general" );
    public static final Logger AI = Logger.getLogger( "dorveFen.ai" );
    /**
     * AI_REQUEST and AI_RESPONSE are children of AI, and the LLM loggers sit under
     * "dorveFen.ai.llm", which has no constant here. Enabling AI therefore enables all four unless
     * they have levels of their own.
     */
    public static final Logger AI_REQUEST = Logger.getLogger( "dorveFen.ai.request" );
    public static final Logger AI_LLM_REQUEST = Logger.getLogger( "dorveFen.ai.llm.request" );
    public static final Logger AI_RESPONSE = Logger.getLogger( "dorveFen.ai.response" );
    public static final Logger AI_LLM_RESPONSE = Logger.getLogger( "dorveFen.ai.llm.response" );
    public static final Logger SERVER = Logger.getLogger( "dorveFen.server" );
    public static final Logger SERVER_SANDBOX = Logger.getLogger( "dorveFen.server.sandbox" );
    /**
     * FILE_WATCHER and VFS use the same name, so Log4j returns one shared logger and a level set
     * for either one applies to both.
     */
    public static final Logger FILE_WATCHER = Logger.getLogger( "dorveFen.vfs" );
    public static final Logger VFS = Logger.getLogger( "dorveFen.vfs" );
    public static final Logger ALLOCATOR = Logger.getLogger( "dorveFen.allocator" );
    /**
     * This name is not dotted below "dorveFen.allocator", so it does not inherit ALLOCATOR's
     * level; its nearest ancestor is "dorveFen".
     */
    public static final Logger ALLOCATOR_BUFFER = Logger.getLogger( "dorveFen.allocatorBuffer" );
    public static final Logger NOTIFICATION = Logger.getLogger( "dorveFen.notification" );
    public static final Logger BIG_BROTHER = Logger.getLogger( "dorveFen.bigBrother" );
    public static final Logger SESSIONS = Logger.getLogger( "dorveFen.sessions" );
    public static final Logger HTTP = Logger.getLogger( "dorveFen.http" );
    /**
     * HTTP_REQUEST is a child of HTTP, while the XMLA, GWT and UX loggers sit under
     * "dorveFen.xmla", "dorveFen.gwt" and "dorveFen.ux", none of which has a constant here.
     */
    public static final Logger HTTP_REQUEST = Logger.getLogger( "dorveFen.http.request" );
    public static final Logger XMLA_REQUEST = Logger.getLogger( "dorveFen.xmla.request" );
    public static final Logger XMLA_RESPONSE = Logger.getLogger( "dorveFen.xmla.response" );
    public static final Logger GWT_REQUEST = Logger.getLogger( "dorveFen.gwt.request" );
    public static final Logger UX_REQUEST = Logger.getLogger( "dorveFen.ux.request" );
    /**
     * UX_REQUEST_BUILDER and UX_REQUEST_URL are children of UX_REQUEST, so raising UX_REQUEST to
     * DEBUG raises them too unless they are set on their own.
     */
    public static final Logger UX_REQUEST_BUILDER = Logger.getLogger( "dorveFen.ux.request.builder" );
    public static final Logger UX_REQUEST_URL = Logger.getLogger( "dorveFen.ux.request.url" );
    public static final Logger UX_RESPONSE = Logger.getLogger( "dorveFen.ux.response" );
    public static final Logger OAUTH = Logger.getLogger( "dorveFen.oauth" );
    public static final Logger GVI_SERVICE = Logger.getLogger( "dorveFen.gvi.service" );
    public static final Logger GVI_REQUEST = Logger.getLogger( "dorveFen.gvi.request" );
    public static final Logger GVI_REQUEST_META = Logger.getLogger( "dorveFen.gvi.request.meta" );
    public static final Logger GVI_RESPONSE = Logger.getLogger( "dorveFen.gvi.response" );
    public static final Logger DOC_REQUEST = Logger.getLogger( "dorveFen.doc.request" );
    public static final Logger DOC_RESPONSE = Logger.getLogger( "dorveFen.doc.response" );
    public static final Logger MDX_PARSER = Logger.getLogger( "dorveFen.mdx.parser" );
    /**
     * The info, stats, lambda, cache, set, fast crossjoin and result cache loggers are all
     * descendants of MDX_EVALUATION. MDX_EVALUATION_RESULT_CACHE sits under
     * "dorveFen.mdx.evaluation.result", not under MDX_EVALUATION_CACHE.
     */
    public static final Logger MDX_EVALUATION = Logger.getLogger( "dorveFen.mdx.evaluation" );
    public static final Logger MDX_EVALUATION_INFO = Logger.getLogger( "dorveFen.mdx.evaluation.info" );
    public static final Logger MDX_EVALUATION_STATS = Logger.getLogger( "dorveFen.mdx.evaluation.stats" );
    public static final Logger MDX_EVALUATION_FAST_CROSSJOIN = Logger.getLogger( "dorveFen.mdx.evaluation.fast.crossjoin" );
    public static final Logger MDX_EVALUATION_LAMBDA = Logger.getLogger( "dorveFen.mdx.evaluation.lambda" );
    public static final Logger MDX_EVALUATION_RESULT_CACHE = Logger.getLogger( "dorveFen.mdx.evaluation.result.cache" );
    public static final Logger MDX_EVALUATION_CACHE = Logger.getLogger( "dorveFen.mdx.evaluation.cache" );
    public static final Logger MDX_EVALUATION_SET = Logger.getLogger( "dorveFen.mdx.evaluation.set" );
    public static final Logger JDBC = Logger.getLogger( "dorveFen.sql.jdbc" );
    public static final Logger MONGO_DB = Logger.getLogger( "dorveFen.mongodb" );
    /**
     * This logger is a child of MONGO_DB, while BUILDER_MONGODB lives under "dorveFen.builder" and
     * does not follow MONGO_DB's level.
     */
    public static final Logger MONGO_DB_CONN = Logger.getLogger( "dorveFen.mongodb.conn" );
    public static final Logger WEB_REPORTING_DATASOURCE_EVALUATION = Logger.getLogger( "dorveFen.webReporting.dataSource.evaluation" );
    public static final Logger MDX_FUNCTIONS = Logger.getLogger( "dorveFen.mdx.functions" );
    public static final Logger PLUGINS = Logger.getLogger( "dorveFen.plugins" );
    public static final Logger COMMAND = Logger.getLogger( "dorveFen.command" );
    /**
     * "dorveFen.requests" is a separate branch from REQUEST's "dorveFen.request", so neither
     * inherits the other's level.
     */
    public static final Logger REQUESTS = Logger.getLogger( "dorveFen.requests" );

    // SCHEMA stuff
    public static final Logger SCHEMA = Logger.getLogger( "dorveFen.schema" );
    public static final Logger SCHEMA_LOCK = Logger.getLogger( "dorveFen.schema.lock" );

    public static final Logger FACTS = Logger.getLogger( "dorveFen.facts" );

    // Security stuff
    public static final Logger AUTHENTICATION = Logger.getLogger( "dorveFen.authentication" );
    public static final Logger AUTHENTICATION_KEYCLOAK = Logger.getLogger( "dorveFen.authentication.keycloak" );
    /**
     * Child of "dorveFen.authentication", so it inherits that level unless it is set on its own.
     */
    public static final Logger AUTHENTICATION_AZURE_AD_B2C = Logger.getLogger( "dorveFen.authentication.azure.ad.b2c" );
    /**
     * The REQUEST and GROUPS loggers are children of the Azure AD B2C logger, so when they are
     * unset they take AUTHENTICATION's level through it.
     */
    public static final Logger AUTHENTICATION_AZURE_AD_B2C_REQUEST = Logger.getLogger( "dorveFen.authentication.azure.ad.b2c.request" );
    public static final Logger AUTHENTICATION_AZURE_AD_B2C_GROUPS = Logger.getLogger( "dorveFen.authentication.azure.ad.b2c.groups" );
    public static final Logger AUTHORIZATION = Logger.getLogger( "dorveFen.authorization" );
    public static final Logger AUTHORIZATION_ON_THE_FLY_CONTENT = Logger.getLogger( "dorveFen.authorization.onTheFly.content" );
    public static final Logger AUTHORIZATION_HEADERS = Logger.getLogger( "dorveFen.authorization.headers" );

    // Other loggers
    public static final Logger SCHEDULER = Logger.getLogger( "dorveFen.scheduler" );
    public static final Logger FILE_UPLOAD = Logger.getLogger( "dorveFen.fileUpload" );
    public static final Logger RESOURCE_REPOSITORY = Logger.getLogger( "dorveFen.resourceRepository" );
    public static final Logger DOC_REPOSITORY = Logger.getLogger( "dorveFen.docRepository" );
    public static final Logger DOC_REPOSITORY_SESSION = Logger.getLogger( "dorveFen.docRepository.session" );
    public static final Logger CLEANER = Logger.getLogger( "dorveFen.cleaner" );
    /**
     * "dorveFen.incrLoad" is unrelated in the hierarchy to BUILDER_INCR_LOAD, which sits under
     * "dorveFen.builder".
     */
    public static final Logger INCR_LOAD = Logger.getLogger( "dorveFen.incrLoad" );

    // Backup stuff
    public static final Logger BACKUP = Logger.getLogger( "dorveFen.backup" );

    // Loggers for 'backup & restore. Very NOISY. Do not enable for general usage!
    public static final Logger BACKUP_X = Logger.getLogger( "dorveFen.backup.x" );

    // Builder loggers
    public static final Logger BUILDER = Logger.getLogger( "dorveFen.builder" );
    public static final Logger BUILDER_INCR_LOAD = Logger.getLogger( "dorveFen.builder.incrLoad" );
    /**
     * This logger is a child of BUILDER_INCR_LOAD and follows its level unless given one of its
     * own.
     */
    public static final Logger BUILDER_INCR_LOAD_ROWS = Logger.getLogger( "dorveFen.builder.incrLoad.rows" );
    public static final Logger BUILDER_STATS = Logger.getLogger( "dorveFen.builder.stats" );
    public static final Logger BUILDER_TABLE = Logger.getLogger( "dorveFen.builder.table" );
    public static final Logger BUILDER_VIEW = Logger.getLogger( "dorveFen.builder.view" );
    public static final Logger BUILDER_VIEW_JAVA = Logger.getLogger( "dorveFen.builder.view.java" );
    public static final Logger BUILDER_VIEW_JAVASCRIPT = Logger.getLogger( "dorveFen.builder.view.javascript" );
    /**
     * "dorveFen.builder.groupBy" is a child of BUILDER, not of BUILDER_VIEW, despite the
     * constant's name.
     */
    public static final Logger BUILDER_VIEW_GROUP_BY = Logger.getLogger( "dorveFen.builder.groupBy" );
    public static final Logger BUILDER_FACTS = Logger.getLogger( "dorveFen.builder.facts" );
    public static final Logger BUILDER_GOOGLE = Logger.getLogger( "dorveFen.builder.google" );
    public static final Logger BUILDER_GOOGLE_BQS = Logger.getLogger( "dorveFen.builder.google.bqs" );
    public static final Logger BUILDER_MONGODB = Logger.getLogger( "dorveFen.builder.mongodb" );

    // Loggers for 'monitoring schema'
    public static final Logger MONITORING_LOAD = Logger.getLogger( "dorveFen.monitoring.load" );

    // Backup assert
    public static final Logger BACKUP_ASSERT = Logger.getLogger( "dorveFen.backup.assert" );
    /**
     * BACKUP_SAVE, BACKUP_RESTORE, BACKUP_ASSERT and the noisy BACKUP_X are all children of
     * BACKUP. Setting BACKUP to DEBUG therefore turns all of them on unless each one has its own
     * level.
     */
    public static final Logger BACKUP_SAVE = Logger.getLogger( "dorveFen.backup.save" );
    public static final Logger BACKUP_RESTORE = Logger.getLogger( "dorveFen.backup.restore" );

    // Printing!
    public static final Logger PRINT = Logger.getLogger( "dorveFen.print" );
    public static final Logger PRINT_TEMPLATE = Logger.getLogger( "dorveFen.print.template" );
    public static final Logger PRINT_CONSOLE = Logger.getLogger( "dorveFen.print.console" );

    public static final Logger REQUEST = Logger.getLogger( "dorveFen.request" );
    /**
     * The cancelling, timeout and cancelled loggers and the two chatty-request loggers below are
     * children of REQUEST. REQUEST at DEBUG therefore also enables the loggers that isDebugEnabled
     * checks for chatty requests, unless those are set on their own.
     */
    public static final Logger REQUEST_CANCELLING_MANAGER = Logger.getLogger( "dorveFen.request.cancellingManager" );
    public static final Logger REQUEST_TIMEOUT_MANAGER = Logger.getLogger( "dorveFen.request.timeoutManager" );
    public static final Logger REQUEST_CANCELLED = Logger.getLogger( "dorveFen.request.cancelled" );

    // Chatty requests!
    public static final Logger REQUEST_SCHEMA_LAST_UPDATE = Logger.getLogger( "dorveFen.request.schemaLastUpdate" );
    /**
     * isDebugEnabled consults this logger for getDiscussionsUpdate, and consults
     * REQUEST_SCHEMA_LAST_UPDATE for schemaLastUpdate.
     */
    public static final Logger REQUEST_GET_DISCUSSIONS_UPDATE = Logger.getLogger( "dorveFen.request.getDiscussionsUpdate" );

    public static final Logger TASK_EVALUATION = Logger.getLogger( "dorveFen.task.evaluation" );

    // Discover schema for database import!
    public static final Logger DISCOVER_SCHEMA = Logger.getLogger( "dorveFen.discover.schema" );

    /**
     * requestInfo itself is dereferenced, so it cannot be null. Either value read from it may be
     * null and is passed on unchanged.
     */
    public static boolean isDebugEnabled( OlapRequestInfo requestInfo ) {
        final OlapChattyRequest request = requestInfo.isChattyRequest();
        final OlapRequestVerbosity verbosity = requestInfo.getVerbosity();
        return isDebugEnabled( request, verbosity );
    }

    public static boolean isDebugEnabled( @Nullable OlapChattyRequest request, @Nullable OlapRequestVerbosity verbosity ) {
        // Quiet verbosity overrides everything, even a chatty request whose logger has DEBUG on.
        // Because the enum constant is on the left, a null verbosity simply fails the test and
        // falls through.
        if ( OlapRequestVerbosity.quiet == verbosity ) {
            return false;
        }
        // Only the three chatty kinds listed get their own logger's answer. A null request, or any
        // kind the switch does not list, reaches the final true.
        if ( request != null ) {
            switch ( request ) {
                case getDiscussionsUpdate: {
                    return OlapLoggers.REQUEST_GET_DISCUSSIONS_UPDATE.isDebugEnabled();
                }
                case loadMonitoringSchema: {
                    // This kind is answered by MONITORING_LOAD, which is not under
                    // "dorveFen.request", so raising REQUEST does not change it.
                    return OlapLoggers.MONITORING_LOAD.isDebugEnabled();
                }
                case schemaLastUpdate: {
                    return OlapLoggers.REQUEST_SCHEMA_LAST_UPDATE.isDebugEnabled();
                }
            }
        }
        // Non-chatty requests get true without any logger level being checked. For example, a null
        // verbosity with a null request gives true, while quiet verbosity gives false for any
        // request.
        return true;
    }
}
