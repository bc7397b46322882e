/*
 * Builds the set of admin use cases for one query context by binding each UxAdminUseCaseName to a
 * query meta, sometimes with a query URL, actions and a trailing integer. All registration happens
 * in the constructor after super(queryContext), so the base repository is set up before the first
 * register call. Several entries depend on the context (print server, cluster, roles, tenant
 * authorization, editable auth service) or on static reporting flags, so repositories built from
 * different contexts can hold different use cases. The server configuration entries reuse one
 * meta, ServerConf or ServerConfFile, and are told apart only by the type given to createQueryUrl
 * and createActions.
 */
package rallemex.dorvefen.ux.admin.usecase;

import rallemex.dorvefen.ux.admin.queries.configuration.file.UxServerConfFileType;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.usecase.repository.UxUseCaseRepository;

import static rallemex.dorvefen.gwt.server.reporting.repository.common.OlapDocsWebReportingHelper.MF_REPORTING_ACTIVE;
import static rallemex.dorvefen.gwt.server.reporting.repository.common.OlapDocsWebReportingHelper.VIZ_REPORTING_ACTIVE;
import static rallemex.dorvefen.ux.admin.queries.alerts.UxAlertsQueryMeta.Alerts;
import static rallemex.dorvefen.ux.admin.queries.alerts.UxCreateAlertQueryMeta.CreateAlert;
import static rallemex.dorvefen.ux.admin.queries.configuration.file.UxServerConfFileQueryMeta.ServerConfFile;
import static rallemex.dorvefen.ux.admin.queries.configuration.properties.UxServerConfQueryMeta.ServerConf;
import static rallemex.dorvefen.ux.admin.queries.configuration.properties.UxServerConfType.Cluster;
import static rallemex.dorvefen.ux.admin.queries.configuration.properties.UxServerConfType.Directories;
import static rallemex.dorvefen.ux.admin.queries.configuration.properties.UxServerConfType.JavaProperties;
import static rallemex.dorvefen.ux.admin.queries.configuration.properties.UxServerConfType.License;
import static rallemex.dorvefen.ux.admin.queries.configuration.properties.UxServerConfType.NetworkInterfaces;
import static rallemex.dorvefen.ux.admin.queries.configuration.properties.UxServerConfType.OlapProperties;
import static rallemex.dorvefen.ux.admin.queries.configuration.properties.UxServerConfType.ServerProperties;
import static rallemex.dorvefen.ux.admin.queries.configuration.properties.UxServerConfType.Unknown;
import static rallemex.dorvefen.ux.admin.queries.configuration.properties.UxServerConfType.UserDefinedProperties;
import static rallemex.dorvefen.ux.admin.queries.configuration.properties.UxServerConfType.Version;
import static rallemex.dorvefen.ux.admin.queries.dashboards.UxDashboardsTableQueryMeta.DashboardsTable;
import static rallemex.dorvefen.ux.admin.queries.docs.UxDocsQueryMeta.Docs;
import static rallemex.dorvefen.ux.admin.queries.init.UxAdminHomeQueryMeta.AdminHome;
import static rallemex.dorvefen.ux.admin.queries.plugins.UxPluginsQueryMeta.Plugins;
import static rallemex.dorvefen.ux.admin.queries.reporting.UxReportingQueryMeta.Reporting;
import static rallemex.dorvefen.ux.admin.queries.restapi.UxRestApiConsoleQueryMeta.RestApiConsole;
import static rallemex.dorvefen.ux.admin.queries.roles.UxCreateRoleQueryMeta.CreateRole;
import static rallemex.dorvefen.ux.admin.queries.roles.UxRolesQueryMeta.Roles;
import static rallemex.dorvefen.ux.admin.queries.runtime.audit.UxAuditFilesQueryMeta.AuditFiles;
import static rallemex.dorvefen.ux.admin.queries.runtime.cache.UxResultCacheQueryMeta.ResultCache;
import static rallemex.dorvefen.ux.admin.queries.runtime.logs.UxLogFilesQueryMeta.LogFiles;
import static rallemex.dorvefen.ux.admin.queries.runtime.logs.UxLoggersQueryMeta.Loggers;
import static rallemex.dorvefen.ux.admin.queries.runtime.perms.UxAllPermsQueryMeta.AllPerms;
import static rallemex.dorvefen.ux.admin.queries.runtime.printing.UxPrintJobsQueryMeta.PrintJobs;
import static rallemex.dorvefen.ux.admin.queries.runtime.printing.UxPrintServerStatusQueryMeta.PrintServerStatus;
import static rallemex.dorvefen.ux.admin.queries.runtime.request.UxRequestsQueryMeta.Requests;
import static rallemex.dorvefen.ux.admin.queries.runtime.sessions.UxSessionsQueryMeta.Sessions;
import static rallemex.dorvefen.ux.admin.queries.runtime.status.UxServerStatusQueryMeta.ServerStatus;
import static rallemex.dorvefen.ux.admin.queries.scheduler.UxCreateSchemaScheduleQueryMeta.CreateSchemaSchedule;
import static rallemex.dorvefen.ux.admin.queries.scheduler.UxSchemasScheduleQueryMeta.SchemasSchedule;
import static rallemex.dorvefen.ux.admin.queries.schema.UxInvalidSchemasQueryMeta.InvalidSchemas;
import static rallemex.dorvefen.ux.admin.queries.schema.UxLoadedSchemasQueryMeta.LoadedSchemas;
import static rallemex.dorvefen.ux.admin.queries.schema.UxLoadingSchemasQueryMeta.LoadingSchemas;
import static rallemex.dorvefen.ux.admin.queries.schema.UxUnloadedSchemasQueryMeta.UnloadedSchemas;
import static rallemex.dorvefen.ux.admin.queries.schema.backup.UxBackupsQueryMeta.Backups;
import static rallemex.dorvefen.ux.admin.queries.schema.offline.UxOfflinesQueryMeta.Offlines;
import static rallemex.dorvefen.ux.admin.queries.services.UxServicesQueryMeta.Services;
import static rallemex.dorvefen.ux.admin.queries.tenants.UxCreateTenantQueryMeta.CreateTenant;
import static rallemex.dorvefen.ux.admin.queries.tenants.UxTenantsQueryMeta.Tenants;
import static rallemex.dorvefen.ux.admin.queries.users.UxCreateUserQueryMeta.CreateUser;
import static rallemex.dorvefen.ux.admin.queries.users.UxUsersQueryMeta.Users;

public class UxAdminUseCaseRepository extends UxUseCaseRepository {
  public UxAdminUseCaseRepository(UxQueryContext queryContext) {
    super(queryContext);

    // AdminHome is registered without a trailing integer, as are the Alerts, Docs, Services,
    // Roles, Tenants, Users and RestApiConsole entries.
    register(UxAdminUseCaseName.AdminHome, AdminHome);

    // alerts
    register(UxAdminUseCaseName.Alerts, Alerts);
    // CreateAlert goes through registerU rather than register, and the same pairing of a list
    // entry with a registerU create entry recurs for the scheduler, roles, tenants and users.
    registerU(UxAdminUseCaseName.CreateAlert, CreateAlert);

    // docs
    register(UxAdminUseCaseName.Docs, Docs);

    // runtime
    register(UxAdminUseCaseName.Requests, Requests, 0);
    // Runtime entries carry trailing integers from 0 for Requests up to 9 for Reporting, with no
    // gaps when both reporting flags are set.
    register(UxAdminUseCaseName.ResultCache, ResultCache, 1);
    register(UxAdminUseCaseName.ServerStatus, ServerStatus, 2);
    // Added only when the context reports an active print server, and their values 0 and 1 repeat
    // those already given to Requests and ResultCache, so the runtime values are not unique when
    // this branch runs.
    if (queryContext.isPrintServerActive()) {
      register(UxAdminUseCaseName.PrintServerStatus, PrintServerStatus, 0);
      register(UxAdminUseCaseName.PrintJobs, PrintJobs, 1);
    }
    register(UxAdminUseCaseName.LogFiles, LogFiles, 3);
    register(UxAdminUseCaseName.Loggers, Loggers, 4);
    register(UxAdminUseCaseName.AuditFiles, AuditFiles, 5);
    register(UxAdminUseCaseName.Sessions, Sessions, 6);
    // The Perms use case name is bound to the AllPerms query meta, not to the enum's separate
    // AllPerms constant.
    register(UxAdminUseCaseName.Perms, AllPerms, 7);
    // MF_REPORTING_ACTIVE and VIZ_REPORTING_ACTIVE are static flags rather than context checks, so
    // every instance makes the same choice for DashboardsTable and Reporting, and when a flag is
    // false its value 8 or 9 is simply absent.
    if (MF_REPORTING_ACTIVE)
      register(UxAdminUseCaseName.DashboardsTable, DashboardsTable, 8);
    if (VIZ_REPORTING_ACTIVE)
      register(UxAdminUseCaseName.Reporting, Reporting, 9);

    // schema
    register(UxAdminUseCaseName.LoadedSchemas, LoadedSchemas, 0);
    // Schema entries run from 0 to 5, and SchemasSchedule below continues the run with 6 even
    // though it sits under its own heading.
    register(UxAdminUseCaseName.LoadingSchemas, LoadingSchemas, 1);
    register(UxAdminUseCaseName.UnloadedSchemas, UnloadedSchemas, 2);
    register(UxAdminUseCaseName.InvalidSchemas, InvalidSchemas, 3);
    register(UxAdminUseCaseName.Backups, Backups, 4);
    register(UxAdminUseCaseName.Offlines, Offlines, 5);

    // scheduler
    register(UxAdminUseCaseName.SchemasSchedule, SchemasSchedule, 6);
    // CreateSchemaSchedule, like the other registerU entries, takes no trailing integer.
    registerU(UxAdminUseCaseName.CreateSchemaSchedule, CreateSchemaSchedule);

    // server conf
    registerHIDDEN(UxAdminUseCaseName.ServerConfUnknown, ServerConf, ServerConf.createQueryUrl(Unknown), null);
    // Cluster configuration is added only when the context is in a cluster, and it and Directories
    // take 0, while the remaining configuration entries and Plugins take Integer.MAX_VALUE.
    if (queryContext.isInCluster())
      register(UxAdminUseCaseName.ServerConfCluster, ServerConf, ServerConf.createQueryUrl(Cluster),
       ServerConf.createActions(queryContext, Cluster), 0);
    register(UxAdminUseCaseName.ServerConfDirectories, ServerConf, ServerConf.createQueryUrl(Directories),
     ServerConf.createActions(queryContext, Directories), 0);
    register(UxAdminUseCaseName.ServerConfJavaProperties, ServerConf, ServerConf.createQueryUrl(JavaProperties),
     ServerConf.createActions(queryContext, JavaProperties), Integer.MAX_VALUE);
    register(UxAdminUseCaseName.ServerConfLicense, ServerConf, ServerConf.createQueryUrl(License),
     ServerConf.createActions(queryContext, License), Integer.MAX_VALUE);
    register(UxAdminUseCaseName.ServerConfNetworkInterfaces, ServerConf, ServerConf.createQueryUrl(NetworkInterfaces),
     ServerConf.createActions(queryContext, NetworkInterfaces), Integer.MAX_VALUE);
    register(UxAdminUseCaseName.ServerConfOlapProperties, ServerConf, ServerConf.createQueryUrl(OlapProperties),
     ServerConf.createActions(queryContext, OlapProperties), Integer.MAX_VALUE);
    register(UxAdminUseCaseName.ServerConfServerProperties, ServerConf, ServerConf.createQueryUrl(ServerProperties),
     ServerConf.createActions(queryContext, ServerProperties), Integer.MAX_VALUE);
    register(UxAdminUseCaseName.ServerConfUserDefinedProperties, ServerConf, ServerConf.createQueryUrl(UserDefinedProperties),
     ServerConf.createActions(queryContext, UserDefinedProperties), Integer.MAX_VALUE);
    register(UxAdminUseCaseName.ServerConfVersion, ServerConf, ServerConf.createQueryUrl(Version),
     ServerConf.createActions(queryContext, Version), Integer.MAX_VALUE);
    // Plugins has its own meta but shares the Integer.MAX_VALUE value with the configuration
    // entries around it.
    register(UxAdminUseCaseName.Plugins, Plugins, Integer.MAX_VALUE);

    // Both UxServerConfType and UxServerConfFileType have an Unknown constant, and the first is
    // statically imported as Unknown, so the file type must be written qualified. Unlike the
    // hidden ServerConf entry, this one receives actions.
    registerHIDDEN(UxAdminUseCaseName.ServerConfFileUnknown, ServerConfFile, ServerConfFile.createQueryUrl(UxServerConfFileType.Unknown), ServerConfFile.createActions(queryContext, UxServerConfFileType.Unknown));
    // ServerConfFile serves two visible entries, Conf and ConfNotifs, which differ only in the
    // file type passed to createQueryUrl and createActions.
    register(UxAdminUseCaseName.ServerConfFile, ServerConfFile, ServerConfFile.createQueryUrl(UxServerConfFileType.Conf), ServerConfFile.createActions(queryContext, UxServerConfFileType.Conf), Integer.MAX_VALUE);
    register(UxAdminUseCaseName.ServerConfNotifsFile, ServerConfFile, ServerConfFile.createQueryUrl(UxServerConfFileType.ConfNotifs), ServerConfFile.createActions(queryContext, UxServerConfFileType.ConfNotifs), Integer.MAX_VALUE);

    // services
    register(UxAdminUseCaseName.Services, Services);

    // roles
    if (queryContext.isRolesAvailable()) {
      // Roles and CreateRole are added or skipped together, depending on the context's
      // isRolesAvailable.
      register(UxAdminUseCaseName.Roles, Roles);
      registerU(UxAdminUseCaseName.CreateRole, CreateRole);
    }

    // tenants
    if (Tenants.isAuthorized(queryContext)) {
      // Tenant entries are gated by the Tenants meta's own isAuthorized check on this context
      // rather than by a context flag.
      register(UxAdminUseCaseName.Tenants, Tenants);
      registerU(UxAdminUseCaseName.CreateTenant, CreateTenant);
    }

    // users
    if (queryContext.isAuthServiceEditable()) {
      // The user list and user creation are added only when the context's auth service is
      // editable.
      register(UxAdminUseCaseName.Users, Users);
      registerU(UxAdminUseCaseName.CreateUser, CreateUser);
    }

    // dev
    register(UxAdminUseCaseName.RestApiConsole, RestApiConsole);
  }

  /**
   * Overrides the base hook and returns the fixed string "admin" for every instance, whatever the
   * context.
   */
  @Override
  protected String getType() {
    return "admin";
  }
}
