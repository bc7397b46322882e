/*
 * Declares the fixed set of console query names as enum constants, plus a parameter-name enum with
 * no constants, inside a class whose private constructor makes INSTANCE its one object. Building
 * INSTANCE runs the three field initializers. Those initializers read name() of three QueryName
 * constants, so QueryName is loaded first. Because each constant's name() is exactly its
 * identifier text, renaming a constant changes every string taken from it. Reordering constants
 * changes ordinal() values and the order of values().
 */
package rallemex.dorvefen.ux.console;

import rallemex.dorvefen.ux.UxSerializable;

/**
 * Turns off the static-analysis rule java:S1192, which flags repeated string literals. On the
 * class, it also covers the nested enums.
 */
@SuppressWarnings("java:S1192")
public class UxConsoleConstants implements UxSerializable {
    /**
     * Created once, when the class is initialized. Since the constructor is private, no other code
     * can make a second instance, and the three final instance fields are set during this one
     * construction.
     */
    public final static UxConsoleConstants INSTANCE = new UxConsoleConstants();

    /**
     * Has no constants, so values() returns an empty array and valueOf throws
     * IllegalArgumentException for any name passed to it.
     */
    public enum ParamName implements UxSerializable {
        /**
         * The lone semicolon ends an empty constant list.
         */
        ;
    }

    /**
     * valueOf matches case-sensitively against the identifiers. For example, "AdminHome" returns
     * the first constant, with ordinal 0, while "adminhome" throws IllegalArgumentException.
     */
    public enum QueryName implements UxSerializable {
        /**
         * Its name() supplies the AdminHome field near the end of the class, so renaming this
         * constant changes that field's value too.
         */
        AdminHome,
        /**
         * Ordinals follow declaration order across all groups, so values()[0] is AdminHome and
         * values()[1] is AdminInitData.
         */
        AdminInitData,

        /**
         * Blank lines between groups mean nothing to Java; only declaration order counts.
         * Inserting a constant here shifts the ordinal of every constant after it by one.
         */
        AISchemaInfo,

        Alert,
        AlertsFile,
        Alerts,

        AllPerms,

        AuditFile,
        AuditFiles,

        BackupInfo,
        Backups,

        BookmarkSchemaDef,
        BookmarkSchemaDefRevision,

        BrowseMdxDebug,
        BrowseMdxDebugDetails,
        BrowseSchema,
        BrowseSchemaDimension,
        BrowseTabularData,

        Builder,
        BuilderHome,
        BuilderHomeS,
        BuilderRefreshCache,
        BuilderRestoreRevDirectory,
        BuilderRevDirectories,
        BuilderRevDirectory,
        BuilderTypeDef,
        BuilderWizard,

        CancelAllRequests,
        CancelRequest,
        CancelRequestEx,

        ClearAuthServiceExternalData,
        ClearResultCache,

        CodeCompletion,
        Complete,

        /**
         * Its name() feeds the ConsoleHome field below, so the field holds the text ConsoleHome.
         */
        ConsoleHome,
        ConsoleInitData,
        ConsoleUserInfo,

        CreateAlert,
        CreateCube,
        CreateDataSource,
        CreateDataSourceWizard,
        CreateDataTable,
        CreateDataView,
        CreateDimension,
        CreateHierarchy,
        CreateLevel,
        CreateMdxFileDirectory,
        CreateMeasure,
        CreateMeasureGroup,
        CreatePerspective,
        CreateRole,
        CreateSchemaDataSource,
        CreateSchemaDef,
        CreateSchemaSchedule,
        CreateTenant,
        CreateUser,

        Cron,

        Cube,
        Cubes,

        Dashboards,
        DashboardsDelete,
        DashboardsDeleteAllBackups,
        DashboardsInstallVersion,
        DashboardsInstallOldVersion,
        DashboardsHome,
        DashboardsRestoreBackup,
        DashboardsTable,

        DataSource,
        DataSources,
        DataTable,
        DataTables,
        /**
         * A separate constant from DataTables. Their name() strings differ only by the trailing
         * underscore, so valueOf tells them apart by that one character.
         */
        DataTables_,
        DataView,
        DataViews,

        DeleteAlert,

        DeleteAllPerms,

        DeleteBackup,
        DeleteBackups,

        DeleteCube,

        DeleteDataSource,
        DeleteDataTable,
        DeleteDataTablesNotUsed,
        DeleteDataView,
        DeleteDataViewsNotUsed,
        DeleteDimension,
        DeleteHierarchy,
        DeleteLevel,
        DeleteMeasure,
        DeleteMeasureGroup,
        DeleteMdxFile,

        DeleteOffline,

        DeletePerms,

        DeletePerspective,

        DeleteRole,

        DeleteSchemaDef,
        DeleteSchemaEntities,

        DeleteSchemaSchedule,

        DeleteTenant,

        DeleteUser,
        DeleteUserPhoto,
        DeleteUserProfilePhoto,

        DeploySchemaDef,
        DeployAndLoadSchemaDef,

        Dimension,
        DimensionBrowse,

        DiscoverDataTables,
        DiscoverDataSource,

        DiscoverSchema,

        Docs,
        DocsAdd,
        DocsAllSharings,
        DocsBackup,
        DocsDelete,
        DocsDetails,
        DocsDownload,
        DocsFileContent,
        DocsListGizmos,
        DocsMove,
        DocsOpenUrl,
        DocsRename,
        DocsRestore,
        DocsSaveFileContent,
        DocsSaveSharings,
        DocsSharings,

        Download,
        DownloadAlertsFile,
        DownloadAuditFile,
        DownloadAuditFiles,
        DownloadBackup,
        DownloadLinksOverview,
        DownloadLogFile,
        DownloadLogFiles,
        DownloadOffline,
        DownloadRolesFile,
        DownloadSchemaDefFile,
        DownloadSchemaDefRevision,
        DownloadSchemaFile,
        DownloadSchemaLocalization,
        DownloadSchemasScheduleFile,
        DownloadSchemaStatsFile,
        DownloadServerConfFile,
        DownloadUsersFile,

        DuplicateDimension,
        DuplicateSchemaDef,
        DuplicateTable,
        DuplicateDataSource,

        DumpSchemaIndex,

        EditRequestMdx,
        ExecDataSource,
        ExecuteMdxScript,
        ExportMdxResultToExcel,
        ExportTableCSV,

        FactsLinksOverview,

        FileChooser,

        GetMdxFileContent,
        GetMdxFiles,

        HelpHome,

        Hierarchy,

        Image,

        InspectDataTable,

        InvalidSchemas,

        JdbcDataSourceAdvProps,

        Level,

        ListSchemas,

        LoadedSchemas,
        LoadingSchemas,

        LoadMeasureGroup,
        LoadPartitions,

        LoadSchema,

        LoadSchemaCreateOffline,

        LogFile,
        LogFiles,
        Loggers,

        Logout,

        MdxConsoleHome,
        MdxCompletion,

        Measure,
        MeasureGroup,
        MeasureGroups,
        Measures,

        MoveExMeasureGroup,
        MoveLevelDown,
        MoveLevelUp,
        MoveMeasureGroup,
        MoveMdxFile,

        OfflineInfo,
        Offlines,

        Partitions,
        PerformGc,
        Perms,

        Perspective,
        Perspectives,

        Plugin,
        Plugins,

        PreviewDynamicHierarchies,

        PrintJobs,
        PrintServerRestart,
        PrintServerStatus,

        ProcessTable,

        /**
         * Its name() feeds the Refresh field below, so renaming it changes that field's text.
         */
        Refresh,

        RefreshDataSources,
        RefreshDataSource,
        RefreshDataTable,
        RefreshDataViewColumns,
        RefreshDiscussionIndex,
        RefreshSchemaStats,
        RegisterLix,
        RenameCube,
        RenameDataSource,
        RenameDataTable,
        RenameDataView,
        RenameDimension,
        RenameHierarchy,
        RenameLevel,
        RenameMeasureGroup,
        RenamePerspective,
        RenameSchemaDef,

        RepairTenantHomeDirectory,

        Reporting,
        ReportingCubeNames,
        ReportingDelete,
        ReportingDeleteAllBackups,
        ReportingHome,
        ReportingInstall,
        ReportingInstallVersion,
        ReportingInstallOldVersion,
        ReportingJdbcDataSourceNames,
        ReportingMdxConsoleMetaInfo,
        ReportingMdxCompletion,
        ReportingMdxMetaInfo,
        ReportingPrintReport,
        ReportingRestoreBackup,
        ReportingSchemaNames,
        ReportingLocales,
        ReportingUserPhoto,

        Reports,

        Request,

        RequestProgressContinuation,
        RequestProgressInfo,

        Requests,

        ResetOom,

        RestApiConsole,
        RestApiConsoleExecute,

        RestoreBackup,
        RestoreOffline,
        RestoreLogLevels,
        RestoreSchemaDefRevision,

        ResultCache,

        Role,

        Roles,
        RolesFile,

        SaveAlert,
        SaveAlertsFile,

        SaveCube,
        SaveCubeEx,

        SaveDataSource,
        SaveDataSourceWizard,
        SaveDataTableWizard,
        SaveDataViewWizard,

        SaveDataTable,

        SaveDataView,

        SaveDimension,
        SaveDimensionWizard,

        SaveHierarchy,
        SaveHierarchyEx,
        SaveHierarchyWizard,

        SaveLevel,
        SaveLevelEx,

        SaveLogLevel,

        SaveMeasure,
        SaveMeasureEx,

        SaveMeasureGroup,

        SaveMdxFileContent,
        SaveMeasureGroupWizard,

        SavePerspective,

        SaveRole,
        SaveRolesFile,

        SaveSchemaColors,
        SaveSchemaDefFile,
        SaveSchemaFile,
        SaveSchemaDef,
        SaveSchemaLocalization,
        SaveSchemaProps,
        SaveSchemaScript,

        SaveSchemaSchedule,
        SaveSchemasScheduleFile,

        SaveTenant,
        SaveTenantsFile,

        SaveUser,
        SaveUserProfile,
        SaveUsersFile,

        SchemaColors,
        SchemaDefFile,
        SchemaDefRevision,
        SchemaDefRevisions,
        SchemaDefs,
        SchemaDefsCache,
        SchemaDeployment,
        SchemasSchedule,
        SchemasScheduleFile,
        SchemaCreateOffline,
        SchemaInfo,
        SchemaFile,
        SchemaLocalization,
        SchemaProps,
        SchemaSchedule,
        SchemaScript,
        SchemaStatsFile,
        SearchSchemaDefs,
        SearchSuggestions,
        SemanticLayer,
        ServerConf,
        ServerConfFile,
        ServerStatus,
        Service,

        ServiceAction,

        Services,

        SessionLogout,
        Sessions,
        SessionsLogout,

        SetBuilderSnapshot,

        SetBrowsingLocale,

        SetTenant,

        SetupTenantHomeDirectory,

        StructureOverview,
        SwitchDataSource,
        SwitchTable,
        TableAnalyse,
        TableAnalyseEx,
        TableBrowse,
        TableBrowseEx,
        TablePage,
        TabularData,

        Tenant,
        Tenants,
        TenantsFile,

        TestDataSourceConnection,
        TestDataSourceConnectionEx,

        ThreadDump,

        TidyExecuteMdxScript,

        DeleteSchemaFile,

        /**
         * An ordinary constant like the rest; nothing in this enum treats it specially.
         */
        Unknown,

        UnloadedSchemas,
        UnloadPartitions,

        UnloadSchema,

        UploadFile,
        UploadSchema,

        User,
        UserPhoto,
        UserProfile,
        Users,
        UsersFile,

        ValidateCreateDimensionWizard,
        ValidateCreateHierarchyWizard,
        ValidateDataSourceWizard,
        ValidateDataTableWizard,
        ValidateDataViewWizard,
        ValidateMeasureGroupWizard,
        ValidateSchemaDef,
        /**
         * The trailing comma after the last constant is legal Java and declares no extra value.
         */
        ValidateSchemaScript,
    }

    /**
     * Instance fields rather than static ones, so they exist only on INSTANCE. Each holds an enum
     * constant's name(), here the text AdminHome.
     */
    private final String AdminHome = QueryName.AdminHome.name();
    private final String ConsoleHome = QueryName.ConsoleHome.name();
    private final String Refresh = QueryName.Refresh.name();

    /**
     * Private, so INSTANCE stays the only object; the field initializers above run as part of this
     * constructor.
     */
    private UxConsoleConstants() {
    }
}
