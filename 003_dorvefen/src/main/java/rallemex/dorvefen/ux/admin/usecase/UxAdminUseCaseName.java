/*
 * Lists the names of admin use cases as constants of an enum that implements UxUseCaseName, and
 * UxAdminUseCaseRepository passes these constants when it registers each use case.
 */
package rallemex.dorvefen.ux.admin.usecase;

import rallemex.dorvefen.ux.common.usecase.UxUseCaseName;

/**
 * Constants are grouped by leading letter, and a name need not match the query meta it is
 * registered with: Perms is bound to the AllPerms meta, and the ServerConf names share the
 * ServerConf or ServerConfFile meta.
 */
public enum UxAdminUseCaseName implements UxUseCaseName {
  AdminHome, Alert, Alerts, AlertsFile,
  AllPerms,
  AuditFile, AuditFiles,

  BackupInfo, Backups,

  CreateAlert, CreateRole, CreateSchemaSchedule,
  CreateTenant, CreateUser,

  DashboardsTable, Docs, DocsFileContent, DocsSharings,

  InvalidSchema,
  InvalidSchemas,

  LoadedSchema, LoadedSchemas, LoadingSchemas,
  LogFile, LogFiles, Loggers,

  OfflineInfo, Offlines,

  Perms, Plugin, Plugins, PrintJobs, PrintServerStatus,
  Reporting, Request, Requests,
  RestApiConsole, ResultCache, Role, Roles, RolesFile,

  SchemaInfo, SchemaFile, SchemaSchedule,
  SchemasSchedule, SchemasScheduleFile, SchemaStatsFile,
  ServerConfFile, ServerConfNotifsFile, ServerConfFileUnknown,
  ServerConfCluster, ServerConfDirectories, ServerConfJavaProperties,
  ServerConfLicense, ServerConfNetworkInterfaces, ServerConfOlapProperties, ServerConfServerProperties,
  ServerConfUserDefinedProperties, ServerConfUnknown, ServerConfVersion,
  Search, ServerStatus, Service, Services, Sessions,

  Tenant, Tenants, TenantsFile,

  UnloadedSchema, UnloadedSchemas, User, UserProfile, Users, UsersFile
}
