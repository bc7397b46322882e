/*
 * Describes a JDBC data source and builds what is needed to reach it. The object holds the
 * connection settings: driver type, server, port, database, user, password, schema, catalog and
 * URL parameters. It is persisted through JAXB as a "jdbcDS" element. From these settings it
 * lazily builds three things and caches each under the instance lock: the connection URL, the
 * connection Properties, and a dialect-specific typed data source. The typed data source is chosen
 * from similarTo, or else from the URL and dbName. Table discovery, column discovery, quoting,
 * fetch size and ad-hoc SQL tables all delegate their database-specific parts to that typed data
 * source. onUpdated must be called after settings change so that all three caches are rebuilt.
 */
package rallemex.dorvefen.builder.datasource.jdbc;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.security.CdPassword;
import rallemex.common.utils.CdJdbcUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.xml.CdLocaleXmlAdapter;
import rallemex.common.xml.CdPasswordXmlAdapter;
import rallemex.common.xml.CdXmlParametersUtils;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.datasource.jdbc.typed.OlapBuilderHiveSqlTypedDatasource;
import rallemex.dorvefen.builder.datasource.jdbc.typed.OlapBuilderJdbcAWSAthenaTypedDatasource;
import rallemex.dorvefen.builder.datasource.jdbc.typed.OlapBuilderJdbcAWSRedshiftTypedDatasource;
import rallemex.dorvefen.builder.datasource.jdbc.typed.OlapBuilderJdbcAccessJdkTypedDatasource;
import rallemex.dorvefen.builder.datasource.jdbc.typed.OlapBuilderJdbcDb2TypedDatasource;
import rallemex.dorvefen.builder.datasource.jdbc.typed.OlapBuilderJdbcHyperSqlTypedDatasource;
import rallemex.dorvefen.builder.datasource.jdbc.typed.OlapBuilderJdbcKylinTypedDatasource;
import rallemex.dorvefen.builder.datasource.jdbc.typed.OlapBuilderJdbcMySQLTypedDatasource;
import rallemex.dorvefen.builder.datasource.jdbc.typed.OlapBuilderJdbcOracleTypedDatasource;
import rallemex.dorvefen.builder.datasource.jdbc.typed.OlapBuilderJdbcPlainTypedDatasource;
import rallemex.dorvefen.builder.datasource.jdbc.typed.OlapBuilderJdbcPostgresTypedDatasource;
import rallemex.dorvefen.builder.datasource.jdbc.typed.OlapBuilderJdbcSimbaBigQueryTypedDatasource;
import rallemex.dorvefen.builder.datasource.jdbc.typed.OlapBuilderJdbcSnowflakeTypedDatasource;
import rallemex.dorvefen.builder.datasource.jdbc.typed.OlapBuilderJdbcSqlAnywhereTypedDatasource;
import rallemex.dorvefen.builder.datasource.jdbc.typed.OlapBuilderJdbcSqlServerTypedDatasource;
import rallemex.dorvefen.builder.datasource.jdbc.typed.OlapBuilderJdbcSybaseTypedDatasource;
import rallemex.dorvefen.builder.datasource.jdbc.typed.OlapBuilderJdbcTrinoTypedDatasource;
import rallemex.dorvefen.builder.datasource.jdbc.typed.OlapBuilderJdbcTypedDatasource;
import rallemex.dorvefen.builder.datasource.jdbc.ux.UxBuilderDB2JdbcDataSource;
import rallemex.dorvefen.builder.datasource.jdbc.ux.UxBuilderMySqlJdbcDataSource;
import rallemex.dorvefen.builder.datasource.jdbc.ux.UxBuilderOracleJdbcDataSource;
import rallemex.dorvefen.builder.datasource.jdbc.ux.UxBuilderPostgresJdbcDataSource;
import rallemex.dorvefen.builder.datasource.jdbc.ux.UxBuilderRedshiftJdbcDataSource;
import rallemex.dorvefen.builder.datasource.jdbc.ux.UxBuilderSqlServerJdbcDataSource;
import rallemex.dorvefen.builder.datasource.jdbc.ux.UxBuilderSybaseJdbcDataSource;
import rallemex.dorvefen.builder.datasource.jdbc.ux.UxBuilderTrinoJdbcDataSource;
import rallemex.dorvefen.builder.datasource.jdbc.ux.UxBuilderUrlJdbcDataSource;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.factory.schema.IOlapBuilderJaxbListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderValidationEnabled;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumn;
import rallemex.dorvefen.builder.model.impl.reportquery.OlapReportDataSourceMeta;
import rallemex.dorvefen.builder.model.impl.reportquery.OlapReportFieldMeta;
import rallemex.dorvefen.builder.model.impl.reportquery.OlapReportFieldType;
import rallemex.dorvefen.builder.model.impl.reportquery.OlapReportQueryMeta;
import rallemex.dorvefen.builder.model.impl.reportquery.OlapReportQueryParameters;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.builder.model.validation.OlapBuilderJdbcDataSourceValidator;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidator;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardValidation;
import rallemex.dorvefen.builder.ux.meta.datasource.UxBuilderDataSourceType;
import rallemex.dorvefen.builder.ux.meta.datasource.UxBuilderDataSourceTypeGroupId;
import rallemex.dorvefen.builder.ux.meta.datasource.wizard.UxBuilderCreateTypedDataSourceWizard;
import rallemex.dorvefen.builder.ux.meta.datasource.wizard.UxBuilderDataSourceNameForm;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.IOException;
import java.io.StringReader;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "jdbcDS")
public class OlapBuilderJdbcDataSource extends OlapBuilderBaseDataSource<OlapBuilderJdbcConnection> implements IOlapBuilderJaxbListener {

    /**
     * Constants
     */
    public static final Logger LOGGER = OlapLoggers.BUILDER;
    /**
     * ux properties
     */
    public static final CdProperty DB_TYPE = new CdReadWriteProperty(OlapBuilderJdbcDataSource.class, "dbType", CdProperty.Access.METHOD);
    /**
     * DB_TYPE above binds "dbType" by method access, which matches the getDbType/setDbType pair;
     * that pair reads and writes the same driverType field this property names.
     */
    public static final CdProperty DRIVER_TYPE = new CdReadWriteProperty(OlapBuilderJdbcDataSource.class, "driverType");
    public static final CdProperty SIMILAR_TO = new CdReadWriteProperty(OlapBuilderJdbcDataSource.class, "similarTo");
    public static final CdProperty SERVER_NAME = new CdReadWriteProperty(OlapBuilderJdbcDataSource.class, "serverName");
    public static final CdProperty PORT_NUMBER = new CdReadWriteProperty(OlapBuilderJdbcDataSource.class, "portNumber");
    public static final CdProperty DB_NAME = new CdReadWriteProperty(OlapBuilderJdbcDataSource.class, "dbName");
    /**
     * SCHEMA_NAME and CATALOG_NAME pass an extra false argument to the property constructor that
     * the other properties do not pass.
     */
    public static final CdProperty SCHEMA_NAME = new CdReadWriteProperty(OlapBuilderJdbcDataSource.class, "schemaName", false);
    public static final CdProperty CATALOG_NAME = new CdReadWriteProperty(OlapBuilderJdbcDataSource.class, "catalog", false);
    public static final CdProperty URL_PARAMS = new CdReadWriteProperty(OlapBuilderJdbcDataSource.class, "urlParams");
    public static final CdProperty USER = new CdReadWriteProperty(OlapBuilderJdbcDataSource.class, "user");
    public static final CdProperty PASSWORD = new CdReadWriteProperty(OlapBuilderJdbcDataSource.class, "password");
    public static final CdProperty PLAYGROUND = new CdReadWriteProperty(OlapBuilderJdbcDataSource.class, "playground");
    /**
     * The property name is "stringConverterLocale", matching the Java field, while the XML element
     * for that field is named stringDateConverterLocale.
     */
    public static final CdProperty STRING_CONVERTER_LOCALE = new CdReadWriteProperty(OlapBuilderJdbcDataSource.class, "stringConverterLocale");
    public static final CdProperty DATE_FORMAT = new CdReadWriteProperty(OlapBuilderJdbcDataSource.class, "stringDateConverter");
    /**
     * Lists the table kinds that createEmptyCreateTable can produce; getCreatedTableTypes returns
     * this list as is, shared by every instance.
     */
    static final List<Class<? extends IOlapBuilderTabularDataDef>> CREATED_TABLE_TYPES = Arrays.asList(OlapBuilderJdbcStatementDataTable.class, OlapBuilderJdbcUnionDataTable.class);
    /**
     * Picks the URL template and the driver class, and feeds dialect detection. Each is* check
     * throws CdProgrammingException when it is null, while getDriverName, getOrCreateURL and
     * toUxEdition dereference it directly.
     */
    @XmlAttribute(required = true)
    private OlapBuilderDriverType driverType;
    /**
     * When set, this value alone picks the typed data source in getOrCreateTypedDataSource, and
     * URL-based detection is skipped.
     */
    @XmlAttribute(required = false)
    @Nullable
    private OlapBuilderJdbcSimilarTo similarTo;
    /**
     * Host part of the URL for templated driver types. For SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL
     * it holds the driver class name instead, as the four-argument constructor stores it.
     */
    @XmlAttribute(required = true)
    private String serverName;
    /**
     * Kept as text so that it can go through CdXmlParametersUtils.replace in getOrCreateURL like
     * the other URL parts; the Integer constructor converts 5432 to "5432" and null to null.
     */
    @XmlAttribute(required = false)
    private String portNumber;
    /**
     * Database name for templated driver types, and the full JDBC URL for
     * SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL. Its resolved value is also matched against the hive,
     * impala and kylin prefixes during dialect selection.
     */
    @XmlAttribute(required = true)
    private String dbName;
    /**
     * When true, getEntityNameForSqlStatement returns names untouched instead of passing them to
     * the dialect for quoting.
     */
    @XmlAttribute
    private boolean dontAddQuotes;
    /**
     * Resolved and sent as the "user" connection property in overrideParams. The raw, unresolved
     * value is what gets passed to the Oracle typed data source.
     */
    @XmlAttribute(required = true)
    private String user;
    /**
     * Its clear text is read in overrideParams and sent as the "password" property; the XML form
     * goes through CdPasswordXmlAdapter.
     */
    @XmlJavaTypeAdapter(CdPasswordXmlAdapter.class)
    @XmlAttribute(required = false)
    @Nullable
    private CdPassword password;
    @XmlAttribute(required = false)
    private String schemaName;
    /**
     * For SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL this stands in for the database name (see
     * getActualDbName) and is derived in afterUnmarshal when absent. Trino and Athena detection
     * uses it as well.
     */
    @XmlAttribute(required = false)
    private String catalog;
    /**
     * Text in java.util.Properties format, loaded into the connection Properties by createParams.
     */
    @XmlAttribute(required = false)
    private String urlParams;
    @XmlAttribute(required = false)
    private String playground;
    @XmlAttribute(required = false)
    private String stringDateConverter;
    @XmlJavaTypeAdapter(CdLocaleXmlAdapter.class)
    @XmlElement(name = "stringDateConverterLocale")
    private Locale stringConverterLocale;
    /**
     * Dialect cache built by getOrCreateTypedDataSource and cleared by onUpdated, both under this
     * instance's lock. afterDiscoverColumns reads it without taking the lock.
     */
    @XmlTransient
    @Nullable
    private OlapBuilderJdbcTypedDatasource typedDataSource;
    /**
     * Result of getOrCreateURL, kept until onUpdated clears it; the is* checks read it on every
     * call.
     */
    @XmlTransient
    @Nullable
    private String cachedURL;
    /**
     * Result of getOrCreateParams, kept until onUpdated clears it.
     */
    @XmlTransient
    @Nullable
    private Properties cachedParams;

    /**
     * Empty instance for JAXB and the UX property binding; driverType stays null until it is set,
     * so the is* checks throw until then.
     */
    public OlapBuilderJdbcDataSource() {
        super();
    }

    /**
     * Sets only the driver type, as createEmptyDataSource does; every other setting starts null or
     * false.
     */
    public OlapBuilderJdbcDataSource(OlapBuilderDriverType driverType) {
        super();
        this.driverType = driverType;
    }

    /**
     * Copies the settings of ds but under a different driver type, and leaves the three caches
     * empty so they are rebuilt for the new type. The password field is assigned, so both
     * instances refer to the same CdPassword object.
     */
    public OlapBuilderJdbcDataSource(OlapBuilderJdbcDataSource ds, OlapBuilderDriverType driverType) {
        super(ds.getName(), ds.getDescription(), ds.getVisibility(), ds.isIncludeSynonyms(), ds.disableReadOnlyMode());
        this.driverType = driverType;
        this.serverName = ds.serverName;
        this.portNumber = ds.portNumber;
        this.dbName = ds.dbName;
        this.user = ds.user;
        this.dontAddQuotes = ds.dontAddQuotes;
        password = ds.password;
        this.schemaName = ds.schemaName;
        this.catalog = ds.catalog;
        this.urlParams = ds.urlParams;
        this.stringDateConverter = ds.stringDateConverter;
        this.stringConverterLocale = ds.stringConverterLocale;
        this.playground = ds.playground;
        this.similarTo = ds.similarTo;
    }

    /**
     * No port is given, so portNumber stays null and the URL is built without one by
     * driverType.createURL.
     */
    public OlapBuilderJdbcDataSource(String name, OlapBuilderDriverType driverType, String serverName, String dbName, String user, String password) {
        super(name);
        this.driverType = driverType;
        this.serverName = serverName;
        this.dbName = dbName;
        this.user = user;
        this.password = new CdPassword(password, null);
    }

    /**
     * A null port stays null, while a value such as 1433 is stored as the text "1433".
     */
    public OlapBuilderJdbcDataSource(String name, OlapBuilderDriverType driverType, String serverName, @Nullable Integer portNumber, String dbName, String user, String password, boolean dontAddQuotes) {
        super(name);
        this.driverType = driverType;
        this.serverName = serverName;
        this.portNumber = portNumber != null ? String.valueOf(portNumber) : null;
        this.dbName = dbName;
        this.user = user;
        this.password = new CdPassword(password, null);
        this.dontAddQuotes = dontAddQuotes;
    }

    /**
     * URL-style source: the driver class is kept in serverName and the full URL in dbName, and the
     * URL is also used as the data source name.
     */
    public OlapBuilderJdbcDataSource(String driverName, String url, String user, String password) {
        super(url);
        this.driverType = OlapBuilderDriverType.SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL;
        this.serverName = driverName;
        this.dbName = url;
        this.user = user;
        this.password = new CdPassword(password, null);
    }

    @Override
    public UxBuilderDataSourceTypeGroupId getUxGroupId() {
        return UxBuilderDataSourceTypeGroupId.dsTypeGroupSql;
    }

    @Override
    protected String getReportDataSourceType() {
        return "jdbc";
    }

    @Override
    protected String getReportDataSourceTypeCaption() {
        return "SQL";
    }

    /**
     * Clears all three caches under the same lock used by the getOrCreate methods, so the next
     * call rebuilds them from the current fields. The setters do not do this, so callers that
     * change settings must call onUpdated before using the URL, the params or the dialect again.
     */
    @Override
    public void onUpdated() {
        super.onUpdated();
        synchronized (this) {
            typedDataSource = null;
            cachedURL = null;
            cachedParams = null;
        }
    }

    public OlapBuilderDriverType getDriverType() {
        return driverType;
    }

    public void setDriverType(OlapBuilderDriverType driverType) {
        this.driverType = driverType;
    }

    /**
     * The is* checks share one pattern: they build or reuse the cached URL, then let driverType
     * decide from its own identity and that URL. Each call therefore takes the instance lock
     * through getOrCreateURL.
     */
    public boolean isMySql() {
        if (driverType == null) {
            throw new CdProgrammingException("missing driverType");
        }
        String url = getOrCreateURL();
        return driverType.isMySql(url);
    }

    public boolean isDb2() {
        if (driverType == null) {
            throw new CdProgrammingException("missing driverType");
        }
        String url = getOrCreateURL();
        return driverType.isDb2(url);
    }

    public boolean isSybase() {
        if (driverType == null) {
            throw new CdProgrammingException("missing driverType");
        }
        String url = getOrCreateURL();
        return driverType.isSybase(url);
    }

    /**
     * The private checks follow the same pattern and are used only for dialect selection in
     * getOrCreateTypedDataSource.
     */
    private boolean isSqlServer() {
        if (driverType == null) {
            throw new CdProgrammingException("missing driverType");
        }
        String url = getOrCreateURL();
        return driverType.isSqlServer(url);
    }

    private boolean isAWSRedshift() {
        if (driverType == null) {
            throw new CdProgrammingException("missing driverType");
        }
        String url = getOrCreateURL();
        return driverType.isAWSRedshift(url);
    }

    private boolean isOracle() {
        if (driverType == null) {
            throw new CdProgrammingException("missing driverType");
        }
        String url = getOrCreateURL();
        return driverType.isOracle(url);
    }

    private boolean isSnowflake() {
        if (driverType == null) {
            throw new CdProgrammingException("missing driverType");
        }
        String url = getOrCreateURL();
        return driverType.isSnowflake(url);
    }

    public boolean isTrino() {
        if (driverType == null) {
            throw new CdProgrammingException("missing driverType");
        }
        String url = getOrCreateURL();
        return driverType.isTrino(url);
    }

    public boolean isAthena() {
        if (driverType == null) {
            throw new CdProgrammingException("missing driverType");
        }
        String url = getOrCreateURL();
        return driverType.isAthena(url);
    }

    private boolean isSqlAnywhere() {
        if (driverType == null) {
            throw new CdProgrammingException("missing driverType");
        }
        String url = getOrCreateURL();
        return driverType.isSqlAnywhere(url);
    }

    private boolean isHyperSQL() {
        if (driverType == null) {
            throw new CdProgrammingException("missing driverType");
        }
        String url = getOrCreateURL();
        return driverType.isHyperSQL(url);
    }

    private boolean isPostgres() {
        if (driverType == null) {
            throw new CdProgrammingException("missing driverType");
        }
        String url = getOrCreateURL();
        return driverType.isPostgres(url);
    }

    public boolean isAccessJdk() {
        if (driverType == null) {
            throw new CdProgrammingException("missing driverType");
        }
        String url = getOrCreateURL();
        return driverType.isAccessJdk(url);
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getCatalog() {
        return catalog;
    }

    /**
     * The *Ex getters return the value after CdXmlParametersUtils.replace; these resolved forms
     * are what feed URL building and dialect construction.
     */
    public String getCatalogEx() {
        return CdXmlParametersUtils.replace(catalog);
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getSchemaNameEx() {
        return CdXmlParametersUtils.replace(schemaName);
    }

    public String getDbName() {
        return dbName;
    }

    public String getDbNameEx() {
        return CdXmlParametersUtils.replace(dbName);
    }

    /**
     * driverType maps serverName to a driver class name; for the JDBC URL type, serverName already
     * is that class name. The UX wizard loads this name reflectively.
     */
    public String getDriverName() {
        return driverType.getDriverName(serverName);
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Resolves through CdPasswordXmlAdapter.unmarshalVariable, whereas overrideParams resolves
     * user with CdXmlParametersUtils.replace.
     */
    public String getUserEx() {
        return CdPasswordXmlAdapter.unmarshalVariable(user);
    }

    public String getUrlParams() {
        return urlParams;
    }

    public void setUrlParams(String urlParams) {
        this.urlParams = urlParams;
    }

    @Nullable
    public String getPlayground() {
        return playground;
    }

    @Override
    public boolean isDiscoverTablesSupported() {
        return true;
    }

    public void assertJdbcDriver() throws OlapBuilderJdbcDataSourceException {
    }

    /**
     * Returns a new connection wrapper around this data source on each call; the context and
     * forceRefresh arguments do not affect the result.
     */
    @Override
    public OlapBuilderJdbcConnection createConnection(OlapRuntimeContext context, boolean forceRefresh) {
        return new OlapBuilderJdbcConnection(this);
    }

    @Nullable
    @Override
    public List<Class<? extends IOlapBuilderTabularDataDef>> getCreatedTableTypes() {
        return CREATED_TABLE_TYPES;
    }

    @Override
    public OlapBuilderValidator<IOlapBuilderValidationEnabled, IOlapBuilderDataSource> getValidator() {
        return new OlapBuilderJdbcDataSourceValidator();
    }

    /**
     * A union table is chosen only when tableType is OlapBuilderJdbcUnionDataTable or a subclass
     * of it; null or any other type gives a statement table. Reading the fetch size builds the
     * dialect if it does not exist yet.
     */
    @Override
    public OlapBuilderBaseDataTable<OlapBuilderJdbcConnection> createEmptyCreateTable(@Nullable Class<IOlapBuilderTabularDataDef> tableType) {
        if (tableType != null && OlapBuilderJdbcUnionDataTable.class.isAssignableFrom(tableType)) {
            return new OlapBuilderJdbcUnionDataTable(getDefaultFetchSize());
        }
        return new OlapBuilderJdbcStatementDataTable(getDefaultFetchSize());
    }

    @Override
    public OlapBuilderBaseJdbcDataTable createEmptyDiscoverTable(String tableName) {
        // Discovered tables take their fetch size from the dialect, the same way created tables
        // do.
        return new OlapBuilderJdbcDataTable(tableName, getDefaultFetchSize());
    }

    /**
     * Triggers dialect creation on first use, so this needs a valid driverType and, for detection,
     * a resolvable URL.
     */
    public int getDefaultFetchSize() {
        OlapBuilderJdbcTypedDatasource typedDataSource = getOrCreateTypedDataSource();
        return typedDataSource.getDefaultFetchSize();
    }

    /**
     * Walks every table that the dialect's metadata query returns (the pattern is null). Schemas
     * the dialect rejects are dropped when filterSystemSchemas is set. Each remaining table is
     * named in the dialect's create-table form, and the filter is applied to that name. An
     * SQLException becomes a FAILED_TO_LOAD_TABLES_FROM_DATASOURCE error, and the result set is
     * closed in every case.
     */
    @Override
    public List<String> discoverAllTablesNames(OlapBuilderJdbcConnection openedConnection, boolean filterSystemSchemas, @Nullable String filter) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[DB] discovering all tables started");
        }
        // One shared budget caps debug lines at 512, whatever the table count. A table that is
        // excluded uses two of it, one for the discovery line and one for the exclusion line.
        int maxLogCount = 512;
        int logCount = 0;
        List<String> dataTables = new ArrayList<>();
        ResultSet rs = null;
        try {
            DatabaseMetaData metaData = openedConnection.getMetaData();
            rs = getDbTables(metaData, null);
            while (rs.next()) {
                // These are the standard DatabaseMetaData.getTables columns; catalog and schema
                // can be null for databases that lack them.
                String tableCatalog = rs.getString("TABLE_CAT");
                String tableSchema = rs.getString("TABLE_SCHEM");
                String tableType = rs.getString("TABLE_TYPE");
                String tableName = rs.getString("TABLE_NAME");
                if (logCount < maxLogCount) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("[DB] discovering table : " + tableName + " . " + tableType + " . schema:" + tableSchema + " . catalog:" + tableCatalog);
                    }
                    logCount++;
                }
                // After the first row this returns the cached dialect, though it still takes the
                // instance lock on each row.
                OlapBuilderJdbcTypedDatasource dataSource = getOrCreateTypedDataSource();
                if (filterSystemSchemas && !dataSource.isSchemaAccepted(tableSchema)) {
                    if (logCount < maxLogCount) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("[DB] excluded table : " + tableName + " . " + tableType + " . schema:" + tableSchema + " . catalog:" + tableCatalog);
                        }
                        logCount++;
                    }
                    continue;
                }
                // The dialect decides whether the name is qualified by catalog and schema, so the
                // filter below sees the name in that form.
                String dbTableName = dataSource.getTableNameForCreateTable(metaData, tableCatalog, tableSchema, tableName);
                if (acceptTableNameForDiscoverTableNames(filter, dbTableName)) {
                    dataTables.add(dbTableName);
                }
            }
        } catch (SQLException e) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.FAILED_TO_LOAD_TABLES_FROM_DATASOURCE, getName(), e.getLocalizedMessage());
        } finally {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("[DB] discovering all tables done");
            }
            CdJdbcUtils.closeQuietly(rs);
        }
        return dataTables;
    }

    /**
     * Delegates to the dialect, which chooses the catalog and schema arguments for the metadata
     * query.
     */
    public ResultSet getDbTables(DatabaseMetaData metaData, @Nullable String tableNamePattern) throws SQLException {
        OlapBuilderJdbcTypedDatasource typedDataSource = getOrCreateTypedDataSource();
        return typedDataSource.getDbTables(metaData, tableNamePattern);
    }

    public ResultSet getDbColumns(DatabaseMetaData metaData, String tableName) throws SQLException {
        OlapBuilderJdbcTypedDatasource typedDataSource = getOrCreateTypedDataSource();
        return typedDataSource.getDbColumns(metaData, tableName);
    }

    /**
     * On the first call, resolves parameters in the driver's URL template, server, port, catalog,
     * schema and database name, then lets driverType assemble them. The result is reused until
     * onUpdated, so parameter values that change afterwards are not seen.
     */
    public synchronized String getOrCreateURL() {
        if (cachedURL != null) {
            return cachedURL;
        }
        String urlEx = CdXmlParametersUtils.replace(driverType.getDefinedUrl());

        String serverNameEx = CdXmlParametersUtils.replace(serverName);

        String portNumberEx = CdXmlParametersUtils.replace(portNumber);

        String catalogEx = getCatalogEx();

        String schemaNameEx = getSchemaNameEx();

        String dbNameEx = getDbNameEx();

        cachedURL = driverType.createURL(urlEx, serverNameEx, portNumberEx, catalogEx, schemaNameEx, dbNameEx);

        return cachedURL;
    }

    /**
     * Builds the Properties once and returns the same object on later calls until onUpdated clears
     * it.
     */
    public synchronized Properties getOrCreateParams() throws OlapBuilderErrorException {
        if (cachedParams != null) {
            return cachedParams;
        }
        cachedParams = createParams();
        return cachedParams;
    }

    /**
     * Loads urlParams as Properties text. For example, "ssl=true" on one line and
     * "loginTimeout=30" on the next give two entries, and empty text gives an empty set. An
     * IOException from the reader becomes a JDBC_INVALID_PARAMS error. overrideParams runs last so
     * its values take precedence.
     */
    protected Properties createParams() throws OlapBuilderErrorException {
        String urlParamsEx = CdXmlParametersUtils.replace(urlParams);
        Properties params = new Properties();
        if (CdStringUtils.isNotEmpty(urlParamsEx)) {
            try {
                params.load(new StringReader(urlParamsEx));
            } catch (IOException ex) {
                throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.JDBC_INVALID_PARAMS, getName(), ex.getMessage());
            }
        }
        overrideParams(params);
        return params;
    }

    /**
     * Writes user and password over any same-named keys that came from urlParams. An empty
     * resolved value leaves such a key alone. The dialect then adjusts the set last, so its
     * changes win over both.
     */
    protected void overrideParams(Properties params) {
        String userEx = CdXmlParametersUtils.replace(user);
        if (CdStringUtils.isNotEmpty(userEx)) {
            params.put("user", userEx);
        }
        // A missing password object is resolved as null, and so no "password" key is added here.
        String passwordEx = CdXmlParametersUtils.replace(password != null ? password.clear : null);
        if (CdStringUtils.isNotEmpty(passwordEx)) {
            params.put("password", passwordEx);
        }
        getOrCreateTypedDataSource().overrideParams(params);
    }

    /**
     * Builds the dialect once and caches it. The locals dbName, schemaName and catalog shadow the
     * fields and hold the resolved values, which are computed on every call but used only when
     * building. A set similarTo wins outright. Otherwise the URL checks run in the order written
     * and the first match is taken. Next come the prefix checks on the resolved dbName. Any source
     * left unmatched falls back to the MySQL dialect.
     */
    public synchronized OlapBuilderJdbcTypedDatasource getOrCreateTypedDataSource() {
        String dbName = getDbNameEx();
        String schemaName = getSchemaNameEx();
        String catalog = getCatalogEx();
        if (typedDataSource == null) {
            // For the JDBC URL driver type, dbName holds the whole URL, so the catalog is passed
            // as the database name instead.
            String databaseName = getActualDbName(dbName);
            if (similarTo != null) {
                typedDataSource = createTypedDataSource(driverType, similarTo, databaseName, user, schemaName);
            } else if (isAccessJdk()) {
                typedDataSource = new OlapBuilderJdbcAccessJdkTypedDatasource(driverType, databaseName, schemaName);
            } else if (isAWSRedshift()) {
                typedDataSource = new OlapBuilderJdbcAWSRedshiftTypedDatasource(driverType, databaseName, schemaName);
            } else if (isDb2()) {
                typedDataSource = new OlapBuilderJdbcDb2TypedDatasource(driverType, databaseName, schemaName);
            } else if (isHyperSQL()) {
                typedDataSource = new OlapBuilderJdbcHyperSqlTypedDatasource(driverType, databaseName, schemaName);
            } else if (isMySql()) {
                typedDataSource = new OlapBuilderJdbcMySQLTypedDatasource(driverType, databaseName, schemaName);
            } else if (isOracle()) {
                typedDataSource = new OlapBuilderJdbcOracleTypedDatasource(driverType, databaseName, user, schemaName);
            } else if (isPostgres()) {
                typedDataSource = new OlapBuilderJdbcPostgresTypedDatasource(driverType, databaseName, schemaName);
            } else if (isSnowflake()) {
                typedDataSource = new OlapBuilderJdbcSnowflakeTypedDatasource(driverType, databaseName, schemaName);
            } else if (isSqlAnywhere()) {
                typedDataSource = new OlapBuilderJdbcSqlAnywhereTypedDatasource(driverType, databaseName, schemaName);
            } else if (isSqlServer()) {
                typedDataSource = new OlapBuilderJdbcSqlServerTypedDatasource(driverType, databaseName, schemaName);
            } else if (isSybase()) {
                typedDataSource = new OlapBuilderJdbcSybaseTypedDatasource(driverType, databaseName, schemaName);
            } else if (isTrino()) {
                // Trino and Athena get the resolved catalog in place of the database name; Oracle
                // above also gets the raw user.
                typedDataSource = new OlapBuilderJdbcTrinoTypedDatasource(driverType, catalog, schemaName);
            } else if (isAthena()) {
                typedDataSource = new OlapBuilderJdbcAWSAthenaTypedDatasource(driverType, catalog, schemaName);
            } else if (dbName.startsWith("jdbc:impala") || dbName.startsWith("jdbc:hive")) {
                typedDataSource = new OlapBuilderHiveSqlTypedDatasource(driverType, databaseName, schemaName);
            } else if (dbName.startsWith("jdbc:kylin")) {
                typedDataSource = new OlapBuilderJdbcKylinTypedDatasource(driverType, databaseName, schemaName);
            } else {
                typedDataSource = new OlapBuilderJdbcMySQLTypedDatasource(driverType, databaseName, schemaName);
            }
        }
        return typedDataSource;
    }

    /**
     * Maps each similarTo constant to its dialect. Unlike URL detection, Trino and Athena receive
     * dbName here rather than the catalog; Oracle again receives user. Any constant without a case
     * raises UNEXPECTED_ERROR.
     */
    private static OlapBuilderJdbcTypedDatasource createTypedDataSource(OlapBuilderDriverType driverType, OlapBuilderJdbcSimilarTo similarTo, String dbName, String user, String schemaName) {
        switch(similarTo) {
            case ACCESS_JDK:
                return new OlapBuilderJdbcAccessJdkTypedDatasource(driverType, dbName, schemaName);

            case AWS_REDSHIFT:
                return new OlapBuilderJdbcAWSRedshiftTypedDatasource(driverType, dbName, schemaName);

            case HIVE:
                return new OlapBuilderHiveSqlTypedDatasource(driverType, dbName, schemaName);

            case HYPER_SQL:
                return new OlapBuilderJdbcHyperSqlTypedDatasource(driverType, dbName, schemaName);

            case MYSQL:
                return new OlapBuilderJdbcMySQLTypedDatasource(driverType, dbName, schemaName);

            case ORACLE:
                return new OlapBuilderJdbcOracleTypedDatasource(driverType, dbName, user, schemaName);

            case POSTGRES:
                return new OlapBuilderJdbcPostgresTypedDatasource(driverType, dbName, schemaName);

            case SQL_SERVER:
               return new OlapBuilderJdbcSqlServerTypedDatasource(driverType, dbName, schemaName);

            case SYBASE:
               return new OlapBuilderJdbcSybaseTypedDatasource(driverType, dbName, schemaName);

            case DB2:
                return new OlapBuilderJdbcDb2TypedDatasource(driverType, dbName, schemaName);

            case KYLIN:
                return new OlapBuilderJdbcKylinTypedDatasource(driverType, dbName, schemaName);

            case SAP_SQL_ANYWHERE:
                return new OlapBuilderJdbcSqlAnywhereTypedDatasource(driverType, dbName, schemaName);

            case SNOWFLAKE:
                return new OlapBuilderJdbcSnowflakeTypedDatasource(driverType, dbName, schemaName);

            case SIMBA_BIGQUERY:
                return new OlapBuilderJdbcSimbaBigQueryTypedDatasource(driverType, dbName, schemaName);

            case PLAIN_SQL:
                return new OlapBuilderJdbcPlainTypedDatasource(driverType, dbName, schemaName);

            case TRINO:
                return new OlapBuilderJdbcTrinoTypedDatasource(driverType, dbName, schemaName);

            case ATHENA:
                return new OlapBuilderJdbcAWSAthenaTypedDatasource(driverType, dbName, schemaName);

            default:
                throw new OlapBuilderErrorException(OlapBuilderErrorCode.UNEXPECTED_ERROR, "unexpected similarTo value : " + similarTo.name());
        }
    }

    /**
     * Only SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL swaps in the resolved catalog; every other
     * driver type keeps the given name.
     */
    private String getActualDbName(String dbName) {
        if (driverType == OlapBuilderDriverType.SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL) {
            return getCatalogEx();
        }
        return dbName;
    }

    /**
     * With dontAddQuotes set, the name is returned unchanged and no dialect is built. Otherwise
     * the dialect applies its own quoting rules, using the live metadata.
     */
    public String getEntityNameForSqlStatement(DatabaseMetaData meta, String name, boolean isTable) throws SQLException {
        if (!dontAddQuotes) {
            OlapBuilderJdbcTypedDatasource typedDataSource = getOrCreateTypedDataSource();
            return typedDataSource.getEntityNameForSqlStatement(meta, name, isTable);
        } else {
            return name;
        }
    }

    /**
     * Acts only if a dialect already exists and never creates one. The column discovery methods
     * call it in their finally blocks, after discoverColumnForTable has built the dialect.
     */
    public void afterDiscoverColumns(OlapBuilderJdbcConnection openedConnection) {
        if (typedDataSource != null) {
            typedDataSource.afterDiscoverColumns(openedConnection);
        }
    }

    /**
     * Adds a query named "sql" whose field holds an SQL statement, next to the axis and header
     * fields. That name is what createTableForExecuteDataSourceQuery checks before it takes the
     * SQL branch.
     */
    @Override
    public OlapReportDataSourceMeta getReportDataSourceMeta() {
        OlapReportDataSourceMeta meta = super.getReportDataSourceMeta();
        meta.addQuery(new OlapReportQueryMeta("sql", "SQL", new OlapReportFieldMeta("sql", "SQL", OlapReportFieldType.SQL_STATEMENT, true, true),
            OlapReportFieldMeta.AXIS_COLUMNS, OlapReportFieldMeta.AXIS_MDX_BUILDER, OlapReportFieldMeta.HEADER_MDX_BUILDER));
        return meta;
    }

    /**
     * Handles only the "sql" query; every other name goes to the base class. The statement is
     * recorded as a request detail and logged with the request id and client UUID. It is then
     * wrapped in a statement table, and its columns are discovered on a pooled connection that is
     * released in the finally block, even when discovery fails.
     */
    @Override
    public IOlapBuilderDataTableDef<OlapBuilderJdbcConnection> createTableForExecuteDataSourceQuery(OlapEngineRequestContext requestContext, OlapBuilderConnectionPool connectionPool, OlapBuilderErrorManager errorManager, String queryName, OlapReportQueryParameters params) {
        if (queryName.equals("sql")) {
            String statement = params.getParam("sql");
            requestContext.onDetailAdded("SQL Statement", statement);
            if (OlapLoggers.GVI_REQUEST.isInfoEnabled()) {
                OlapRequestId requestId = requestContext.getRequestId();
                OlapLoggers.GVI_REQUEST.info("Data Source Query (req:" + requestId.getId() + ") SQL statement (uuid:" + requestId.getClientUUID() + ") \n" + statement);
            }
            OlapBuilderJdbcStatementDataTable table = new OlapBuilderJdbcStatementDataTable("JDBC Statement Table", statement, getDefaultFetchSize());
            table.setDataSource(this);
            OlapBuilderJdbcConnection connection = connectionPool.getOrCreateOpenedConnection(requestContext.asRuntimeContext(), this);
            try {
                List<? extends IOlapBuilderDataColumnDef> columns = table.discoverAllColumns(requestContext.asRuntimeContext(), connection, errorManager);
                table.addColumns(columns);
            } finally {
                connectionPool.releaseOpenedConnection(connection);
            }
            return table;
        }
        return super.createTableForExecuteDataSourceQuery(requestContext, connectionPool, errorManager, queryName, params);
    }

    /**
     * Same flow as the "sql" query branch, but the statement is passed in directly and is not
     * recorded as a request detail.
     */
    public IOlapBuilderDataTableDef<OlapBuilderJdbcConnection> createTableForExecuteSql(OlapEngineRequestContext requestContext, OlapBuilderConnectionPool connectionPool, OlapBuilderErrorManager errorManager, String statement) {
        if (OlapLoggers.GVI_REQUEST.isInfoEnabled()) {
            OlapRequestId requestId = requestContext.getRequestId();
            OlapLoggers.GVI_REQUEST.info("JDBC Data Source SQL Query (req:" + requestId.getId() + ") SQL statement (uuid:" + requestId.getClientUUID() + ") \n" + statement);
        }
        OlapBuilderJdbcStatementDataTable table = new OlapBuilderJdbcStatementDataTable("JDBC Statement Table", statement, getDefaultFetchSize());
        table.setDataSource(this);
        OlapBuilderJdbcConnection connection = connectionPool.getOrCreateOpenedConnection(requestContext.asRuntimeContext(), this);
        try {
            List<? extends IOlapBuilderDataColumnDef> columns = table.discoverAllColumns(requestContext.asRuntimeContext(), connection, errorManager);
            table.addColumns(columns);
        } finally {
            connectionPool.releaseOpenedConnection(connection);
        }
        return table;
    }

    /**
     * getDbType and setDbType are aliases for driverType, matching the "dbType" name that DB_TYPE
     * binds with method access.
     */
    public OlapBuilderDriverType getDbType() {
        return driverType;
    }

    public void setDbType(OlapBuilderDriverType dbType) {
        this.driverType = dbType;
    }

    @Override
    public String getHelpUrl() {
        return "ds_database";
    }

    /**
     * The wizard's validation assumes step 0 holds the name form and step 1 holds this data source
     * kind, so reordering the steps breaks the casts. It copies the name and description onto the
     * data source, then loads and instantiates the driver class by reflection. Success returns a
     * validation for the active step; a missing class or one that cannot be instantiated is logged
     * and raised with its own error code.
     */
    @Override
    protected UxBuilderDataSourceType createUxType() {
        String id = getTypeId();
        return new UxBuilderDataSourceType(id, getUxTypeImage(), () -> {
            return new UxBuilderCreateTypedDataSourceWizard(id, createUxCreateWizardSteps()) {

                @Override
                public UxBuilderWizardValidation validate(OlapRuntimeContext context, int activeStep) {
                    UxBuilderDataSourceNameForm name = (UxBuilderDataSourceNameForm) steps.get(0).getModel();
                    OlapBuilderJdbcDataSource props = (OlapBuilderJdbcDataSource) steps.get(1).getModel();
                    props.setNameAndDescription(name.getName(), name.getDescription());
                    String driverName = props.getDriverName();
                    try {
                        Class.forName(driverName).newInstance();
                        return new UxBuilderWizardValidation(activeStep);
                    } catch (InstantiationException | IllegalAccessException ex) {
                        OlapLoggers.UX_REQUEST_BUILDER.error("[ux.builder] datasource validation error", ex);
                        throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.JDBC_DRIVER_CANNOT_BE_INSTANTIATED, driverName);
                    } catch (ClassNotFoundException ex) {
                        OlapLoggers.UX_REQUEST_BUILDER.error("[ux.builder] datasource validation error", ex);
                        throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.JDBC_DRIVER_NOT_FOUND, driverName);
                    }
                }
            };
        });
    }

    /**
     * Offers nine creation wizards, one for each UX subclass, including the generic URL form.
     */
    @Override
    protected List<UxBuilderDataSourceType> createUxTypes() {
        List<UxBuilderDataSourceType> types = new ArrayList<>();
        types.add(new UxBuilderDB2JdbcDataSource().createUxType());
        types.add(new UxBuilderMySqlJdbcDataSource().createUxType());
        types.add(new UxBuilderOracleJdbcDataSource().createUxType());
        types.add(new UxBuilderPostgresJdbcDataSource().createUxType());
        types.add(new UxBuilderRedshiftJdbcDataSource().createUxType());
        types.add(new UxBuilderSqlServerJdbcDataSource().createUxType());
        types.add(new UxBuilderSybaseJdbcDataSource().createUxType());
        types.add(new UxBuilderTrinoJdbcDataSource().createUxType());
        types.add(new UxBuilderUrlJdbcDataSource().createUxType());
        return types;
    }

    /**
     * Picks the UX form that matches driverType; every other type, including the JDBC URL type,
     * falls back to the URL form. Switching on a null driverType throws NullPointerException.
     */
    public OlapBuilderJdbcDataSource toUxEdition() {
        switch (driverType) {
            case AWS_REDSHIFT:
                return new UxBuilderRedshiftJdbcDataSource(this);

            case DB2:
                return new UxBuilderDB2JdbcDataSource(this);

            case MYSQL:
                return new UxBuilderMySqlJdbcDataSource(this);

            case ORACLE:
                return new UxBuilderOracleJdbcDataSource(this);

            case POSTGRES:
                return new UxBuilderPostgresJdbcDataSource(this);

            case SQLSERVER:
                return new UxBuilderSqlServerJdbcDataSource(this);

            case SYBASE_JTDS:
                return new UxBuilderSybaseJdbcDataSource(this);

            case TRINO:
                return new UxBuilderTrinoJdbcDataSource(this);

            default:
                return new UxBuilderUrlJdbcDataSource(this);
        }
    }

    /**
     * Returns the same instance unchanged.
     */
    public OlapBuilderJdbcDataSource fromUxEdition() {
        return this;
    }

    /**
     * New empty sources start as the JDBC URL type, where serverName holds the driver class and
     * dbName the URL.
     */
    @Override
    protected OlapBuilderBaseDataSource createEmptyDataSource() {
        return new OlapBuilderJdbcDataSource(OlapBuilderDriverType.SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL);
    }

    @Override
    public void beforeMarshal() {
    }

    /**
     * When no catalog was stored for a JDBC URL source, it is derived from the text after the last
     * ':', '=' or '/' in dbName. For example, a URL ending in "/sales" yields "sales", which
     * getActualDbName then uses as the database name.
     */
    @Override
    public void afterUnmarshal() {
        if (catalog == null && driverType == OlapBuilderDriverType.SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL) {
            catalog = CdStringUtils.getAfterLast(dbName, "[:=/]");
        }
    }

    public String getStringDateConverter() {
        return stringDateConverter;
    }

    public Locale getStringConverterLocale() {
        return stringConverterLocale;
    }

    /**
     * Obtains the dialect through getOrCreateTypedDataSource, so it is built on demand if no
     * earlier call has done so.
     */
    public List<? extends IOlapBuilderDataColumnDef> discoverColumnForTable(String tableName, OlapBuilderJdbcConnection openedConnection) throws SQLException {
        // The dialect decides whether columns come from DatabaseMetaData or from a one-row probe
        // query. The finally block logs completion even when discovery throws.
        try {
            if (getOrCreateTypedDataSource().isDiscoverColumnOnMetaSupported()) {
                return discoverColumnsForTableOnMeta(tableName, openedConnection);
            }
            return discoverColumnsForTableOnQuery(tableName, openedConnection);
        } finally {
            if (OlapLoggers.BUILDER.isDebugEnabled()) {
                OlapLoggers.BUILDER.debug("[DB] discovering columns for table [" + tableName + "] done");
            }
        }
    }

    /**
     * Uses the column label rather than the name, so an alias such as "SELECT amount AS total"
     * gives a column named total. Precision and scale become size and decimal digits.
     */
    public static void addColumnsFromQueryMeta(List<IOlapBuilderDataColumnDef> columns, ResultSetMetaData meta, String tableName) throws SQLException {
        for (int idx = 1; idx <= meta.getColumnCount(); idx++) { // index from 1!!!
            String columnName = meta.getColumnLabel(idx);
            int columnType = meta.getColumnType(idx);
            String columnTypeName = meta.getColumnTypeName(idx);
            int columnSize = meta.getPrecision(idx);
            int decimalDigits = meta.getScale(idx);
            OlapBuilderDataColumn column = OlapBuilderBaseJdbcDataTable.createDataTableColumn(tableName, columnName, columnType, columnTypeName, columnSize, decimalDigits);
            columns.add(column);
        }
    }

    /**
     * Runs a probe query limited to one row with OFFSET/FETCH syntax, then reads only its result
     * metadata. The table name is formatted by the connection before it goes into the statement.
     * In the finally block the dialect hook runs first, then the statement and the result set are
     * closed quietly.
     */
    private List<? extends IOlapBuilderDataColumnDef> discoverColumnsForTableOnQuery(String tableName, OlapBuilderJdbcConnection openedConnection) throws SQLException {
        Statement statement = null;
        ResultSet rs = null;
        try {
            List<IOlapBuilderDataColumnDef> columns = new ArrayList<>();
            statement = openedConnection.getConnection().createStatement();
            rs = statement.executeQuery("SELECT * from " + openedConnection.getTableNameForSqlStatement(tableName) + " OFFSET 0 ROWS FETCH NEXT 1 ROWS ONLY");
            ResultSetMetaData meta = rs.getMetaData();
            addColumnsFromQueryMeta(columns, meta, tableName);
            return columns;
        } finally {
            afterDiscoverColumns(openedConnection);
            CdJdbcUtils.closeQuietly(statement);
            CdJdbcUtils.closeQuietly(rs);
        }
    }

    /**
     * Reads the standard DatabaseMetaData.getColumns columns. JDBC getInt returns 0 for SQL NULL,
     * so a type that has no DECIMAL_DIGITS, such as a text column, gets 0 decimal digits. The
     * dialect hook runs and the result set is closed in the finally block.
     */
    private List<? extends IOlapBuilderDataColumnDef> discoverColumnsForTableOnMeta(String tableName, OlapBuilderJdbcConnection openedConnection) throws SQLException {
        ResultSet rs = null;
        try {
            List<IOlapBuilderDataColumnDef> columns = new ArrayList<>();
            DatabaseMetaData metaData = openedConnection.getMetaData();
            rs = getDbColumns(metaData, tableName);
            while (rs.next()) {
                String columnName = rs.getString("COLUMN_NAME");
                String columnTypeName = rs.getString("TYPE_NAME");
                int columnType = rs.getInt("DATA_TYPE");
                int columnSize = rs.getInt("COLUMN_SIZE");
                int decimalDigits = rs.getInt("DECIMAL_DIGITS");
                OlapBuilderDataColumn column = OlapBuilderBaseJdbcDataTable.createDataTableColumn(tableName, columnName, columnType, columnTypeName, columnSize, decimalDigits);
                columns.add(column);
            }
            return columns;
        } finally {
            afterDiscoverColumns(openedConnection);
            CdJdbcUtils.closeQuietly(rs);
        }
    }
}
