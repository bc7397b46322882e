/*
 * Describes a MongoDB data source that can be saved as XML, edited through property descriptors
 * and built through a two-mode creation wizard. Connection settings come either from separate
 * server, port, database and credential fields or from a single connection string with a password
 * placeholder. The `properties` text is parsed into integer client settings whenever a client is
 * configured. Collection names are cached under a key derived from the connection settings and
 * also kept as a dot-joined string that is saved with the XML. The data source also creates the
 * table definitions that run find, aggregate, distinct and map-reduce requests, as well as ad-hoc
 * aggregate queries issued by reports.
 */
package rallemex.dorvefen.builder.mongodb.datasource;

import com.mongodb.MongoClientSettings;
import com.mongodb.MongoException;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.security.CdPassword;
import rallemex.common.utils.CdDefaultEnumerableForUi;
import rallemex.common.utils.CdEnumerableForUi;
import rallemex.common.utils.CdProperties;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.xml.CdPasswordXmlAdapter;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.factory.schema.IOlapBuilderJaxbListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderValidationEnabled;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.builder.model.impl.reportquery.OlapReportDataSourceMeta;
import rallemex.dorvefen.builder.model.impl.reportquery.OlapReportFieldMeta;
import rallemex.dorvefen.builder.model.impl.reportquery.OlapReportFieldType;
import rallemex.dorvefen.builder.model.impl.reportquery.OlapReportQueryMeta;
import rallemex.dorvefen.builder.model.impl.reportquery.OlapReportQueryParameters;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidator;
import rallemex.dorvefen.builder.mongodb.common.OlapBuilderMongoDbHelper;
import rallemex.dorvefen.builder.mongodb.common.OlapBuilderMongoDbLoggers;
import rallemex.dorvefen.builder.mongodb.datatable.aggregate.OlapBuilderMongoDbAggregateDataTable;
import rallemex.dorvefen.builder.mongodb.datatable.aggregate.OlapBuilderMongoDbAggregateExDataTable;
import rallemex.dorvefen.builder.mongodb.datatable.distinct.OlapBuilderMongoDbDistinctDataTable;
import rallemex.dorvefen.builder.mongodb.datatable.find.OlapBuilderMongoDbFindDataTable;
import rallemex.dorvefen.builder.mongodb.datatable.mapreduce.OlapBuilderMongoDbMapReduceDataTable;
import rallemex.dorvefen.builder.mongodb.error.OlapBuilderMongoDbErrorCode;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardValidation;
import rallemex.dorvefen.builder.ux.meta.datasource.UxBuilderDataSourceType;
import rallemex.dorvefen.builder.ux.meta.datasource.UxBuilderDataSourceTypeGroupId;
import rallemex.dorvefen.builder.ux.meta.datasource.plugin.UxBuilderMongoDbConnectionType;
import rallemex.dorvefen.builder.ux.meta.datasource.wizard.UxBuilderCreateDataSourceWizardSteps;
import rallemex.dorvefen.builder.ux.meta.datasource.wizard.UxBuilderCreateTypedDataSourceWizard;
import rallemex.dorvefen.builder.ux.meta.datasource.wizard.UxBuilderDataSourceNameForm;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.Nullable;
import org.joda.time.CdJodaTimeUtil;
import org.joda.time.DateTimeZone;

/**
 * Data source definition object for MongoDB.
 */
@XmlRootElement(name = "mongoDB-DS")
public class OlapBuilderMongoDbDataSource extends OlapBuilderBaseDataSource<OlapBuilderMongoDbConnection> implements IOlapBuilderJaxbListener {
  /**
   * Property descriptors used by the generic editors and wizard forms; each names the bean field
   * it reads and writes, and some override the editor type or the list of allowed values.
   */
  public static final CdProperty CONNECTIONSTRING = new CdReadWriteProperty(OlapBuilderMongoDbDataSource.class, "connectionString", false);
  public static final CdProperty DB_NAME = new CdReadWriteProperty(OlapBuilderMongoDbDataSource.class, "dbName", true);
  /**
   * The editor type is the password XML adapter, so the value is handled as a password rather than
   * as plain text.
   */
  public static final CdProperty PASSWORD = new CdReadWriteProperty(OlapBuilderMongoDbDataSource.class, "password", false) {

    @Override
    public Class<?> getTypeForDefaultEditor() {
      return CdPasswordXmlAdapter.class;
    }
  };
  /**
   * Fixed choices offered by the COMPRESSION editor and used to build its enumerable value.
   */
  public static final List<String> COMPRESSIONS = Arrays.asList("Snappy", "Zlib", "None");

  public static final CdProperty APPLY_DATE_TIME_TZ_TO_DATE = new CdReadWriteProperty("group.dataSourceAdvanced", OlapBuilderMongoDbDataSource.class, "applyDateTimeTZtoDate", false);
  /**
   * Offers every time zone ID known to the time library; `get` wraps the stored ID together with
   * that list so the editor can show it as a selection.
   */
  public static final CdProperty DATE_TIME_TZ = new CdReadWriteProperty("group.dataSourceAdvanced", OlapBuilderMongoDbDataSource.class, "dateTimeTZ", false) {
    @Override
    public Class<?> getTypeForDefaultEditor() {
      return CdEnumerableForUi.class;
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getPossibleValues(@Nullable Object modelOwner, @Nullable Object model) {
      return getDateTimeTZAs();
    }

    /** {@inheritDoc} */
    @Override
    public Object get(Object bean) {
      OlapBuilderMongoDbDataSource dataSource = (OlapBuilderMongoDbDataSource)bean;
      return dataSource.getDateTimeTZAsEnumerable();
    }
  };

  public static final CdProperty PROPERTIES = new CdReadWriteProperty("group.dataSourceAdvanced", OlapBuilderMongoDbDataSource.class, "properties", false) {

    @Override
    public Class<?> getTypeForDefaultEditor() {
      return CdProperties.class;
    }
  };

  public static final CdProperty SERVER_NAME = new CdReadWriteProperty("group.formBase", OlapBuilderMongoDbDataSource.class, "serverName", false);
  public static final CdProperty PORT_NUMBER = new CdReadWriteProperty("group.formBase", OlapBuilderMongoDbDataSource.class, "portNumber", false);
  public static final CdProperty USER = new CdReadWriteProperty("group.formBase", OlapBuilderMongoDbDataSource.class, "user", false);
  /**
   * Shown as a selection restricted to COMPRESSIONS; `get` wraps the raw field value, which may be
   * null, together with those choices.
   */
  public static final CdProperty COMPRESSION = new CdReadWriteProperty("group.formBase", OlapBuilderMongoDbDataSource.class, "compression", false) {
    @Override
    public Class<?> getTypeForDefaultEditor() {
      return CdEnumerableForUi.class;
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getPossibleValues(@Nullable Object modelOwner, @Nullable Object model) {
      return COMPRESSIONS;
    }

    /** {@inheritDoc} */
    @Override
    public Object get(Object bean) {
      OlapBuilderMongoDbDataSource dataSource = (OlapBuilderMongoDbDataSource)bean;
      return new CdDefaultEnumerableForUi(dataSource.compression, COMPRESSIONS);
    }
  };
  public static final CdProperty AUTH_MECHANISM = new CdReadWriteProperty("group.formBase", OlapBuilderMongoDbDataSource.class, "authMechanism", false);

  /**
   * Table kinds offered for creation; map-reduce tables can still be built by
   * `createEmptyCreateTable` but are not listed here.
   */
  static final List<Class<? extends IOlapBuilderTabularDataDef>> CREATED_TABLE_TYPES = Arrays.asList(
          OlapBuilderMongoDbAggregateDataTable.class,
          OlapBuilderMongoDbFindDataTable.class,
          OlapBuilderMongoDbDistinctDataTable.class
          );

  /**
   * Guards the collection-name cache fields and `savedCollections`; it is transient, so it is
   * never written to XML and a fresh object is created for each instance.
   */
  @XmlTransient
  @Nullable
  private final Object cachedAllCollectionNamesLOCK = new Object();
  @XmlAttribute(required = true)
  private String serverName;
  /**
   * Boxed so that an absent attribute stays null; `getPortNumber` then falls back to the default
   * port.
   */
  @XmlAttribute(required = false)
  private Integer portNumber;
  @XmlAttribute(required = true)
  private String dbName;
  @XmlAttribute(required = true)
  private String compression;
  @Nullable
  @XmlAttribute(required = false)
  private OlapBuilderMongoDbAuth authMechanism;
  @Nullable
  @XmlAttribute(required = false)
  private String user;
  @Nullable
  @XmlAttribute(required = false)
  @XmlJavaTypeAdapter(CdPasswordXmlAdapter.class)
  private CdPassword password;
  @Nullable
  @XmlAttribute(required = false)
  private String dateTimeTZ;
  @XmlAttribute(required = false)
  private boolean applyDateTimeTZtoDate;
  @Nullable
  @XmlAttribute(required = false)
  private String connectionString;
  /**
   * Holds text in properties-file format whose values must all be integers; see `getOptions`. The
   * default settings from the helper are applied here and reapplied after unmarshalling if the
   * text is empty.
   */
  @Nullable
  @XmlElement(required = false)
  private String properties = OlapBuilderMongoDbHelper.getDefaultSetting();
  /**
   * Collection names joined with '.', written to XML so a reloaded data source can list
   * collections without connecting.
   */
  @Nullable
  @XmlElement(required = false)
  private String savedCollections;
  @XmlTransient
  @Nullable
  private String cachedAllCollectionNamesKey;
  /**
   * Volatile together with its key; both fields are only written under the lock in
   * `cacheCollectionNames`.
   */
  @XmlTransient
  @Nullable
  private volatile List<String> cachedAllCollectionNames;

  /**
   * Used only by JAXB to create the instance before it fills the fields from XML.
   */
  @SuppressWarnings("unused") //JAXB
  private OlapBuilderMongoDbDataSource() {}

  public OlapBuilderMongoDbDataSource(String name) {
    super(name);
  }

  @Override
  public UxBuilderDataSourceTypeGroupId getUxGroupId() {
    return UxBuilderDataSourceTypeGroupId.dsTypeGroupNoSql;
  }

  @Override
  protected String getReportDataSourceType() {
    return "mongoDB";
  }

  @Override
  protected String getReportDataSourceTypeCaption() {
    return "MongoDB";
  }

  @Override
  public void beforeMarshal() {
  }

  /**
   * Replaces a missing or empty properties element with the defaults, so later option parsing
   * always starts from the standard settings.
   */
  @Override
  public void afterUnmarshal() {
    if (CdStringUtils.isEmpty(this.properties)) {
      this.properties = OlapBuilderMongoDbHelper.getDefaultSetting();
    }
  }

  @Nullable
  public String getCompression() {
    return compression;
  }

  public String getServerName() {
    return this.serverName;
  }

  public int getPortNumber() {
    // 27017 is the standard MongoDB port, used when no port attribute was given.
    return this.portNumber != null ? this.portNumber.intValue() : 27017;
  }

  public String getDbName() {
    return this.dbName;
  }

  public OlapBuilderMongoDbAuth getAuthMechanism() {
    // A null mechanism, from an omitted attribute or a new instance, is reported as DEFAULT so
    // callers never receive null.
    if (this.authMechanism == null) {
      return OlapBuilderMongoDbAuth.DEFAULT;
    }
    return this.authMechanism;
  }

  @Nullable
  public String getUser() {
    return this.user;
  }

  @Nullable
  public String getPassword() {
    // Returns the clear-text password held by the wrapper, or null when no password is set.
    return this.password != null ? this.password.clear : null;
  }

  @Nullable
  public String getProperties() {
    return this.properties;
  }

  /**
   * Parses `properties` with java.util.Properties and applies each entry as an integer setting
   * through the helper. For example, the text "a=5000" results in applySettings(builder, "a",
   * 5000). The server-selection timeout override is applied only when the properties text is
   * non-empty and the timeout is positive.
   */
  public MongoClientSettings.Builder getOptions(MongoClientSettings.Builder optionsBuilder, int serverSelectionTimeout) {
    if (CdStringUtils.isNotEmpty(this.properties)) {
      try {
        Properties asProperties = new Properties();
        asProperties.load(new StringReader(this.properties));
        for (Map.Entry<Object, Object> entry : asProperties.entrySet()) {
          String name = (String)entry.getKey();
          // A value that is not an integer raises NumberFormatException, which is caught below as
          // a RuntimeException.
          int value = Integer.valueOf((String)entry.getValue());
          OlapBuilderMongoDbHelper.applySettings(optionsBuilder, name, value);
        }
        if (serverSelectionTimeout > 0) {
          OlapBuilderMongoDbHelper.applySettings(optionsBuilder, "cluster.serverSelectionTimeout", serverSelectionTimeout);
        }
      } catch (IOException | RuntimeException ex) {
        OlapLoggers.BUILDER.error("MongoDB connection options error", ex);
        throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.ERROR, ex.getMessage());
      }
    }
    return optionsBuilder;
  }

  @Override
  public boolean isDiscoverTablesSupported() {
    return false;
  }

  @Nullable
  @Override
  public List<Class<? extends IOlapBuilderTabularDataDef>> getCreatedTableTypes() {
    return CREATED_TABLE_TYPES;
  }

  @SuppressWarnings("unchecked")
  @Override
  public OlapBuilderBaseDataTable<OlapBuilderMongoDbConnection> createEmptyCreateTable(@Nullable Class<IOlapBuilderTabularDataDef> tableType) {
    OlapBuilderBaseDataTable<OlapBuilderMongoDbConnection> table;
    if (OlapBuilderMongoDbAggregateDataTable.class.equals(tableType)) {
      table = new OlapBuilderMongoDbAggregateDataTable();
    } else if (OlapBuilderMongoDbFindDataTable.class.equals(tableType)) {
      table = new OlapBuilderMongoDbFindDataTable();
    } else if (OlapBuilderMongoDbMapReduceDataTable.class.equals(tableType)) {
      table = new OlapBuilderMongoDbMapReduceDataTable();
    } else if (OlapBuilderMongoDbDistinctDataTable.class.equals(tableType)) {
      table = new OlapBuilderMongoDbDistinctDataTable();
    } else {
      throw new RuntimeException("internal error : unexpected MongoDB table type [" + (tableType != null ? tableType.getSimpleName() : "n/a") + "]");
    }
    table.setDataSource(this);
    return table;
  }

  /**
   * The connection string wins when it is set. Otherwise the fields are concatenated with no
   * separator, for example server "db1", port 27017, database "app" and user "u" give
   * "db127017appu". A null port or user appears as the text "null".
   */
  private String getKeyForCache() {
    if (CdStringUtils.isNotEmpty(this.connectionString)) {
      return this.connectionString;
    }
    return this.serverName + this.portNumber + this.dbName + this.user;
  }

  /**
   * Returns the cached list when the stored key still matches the current settings. Otherwise, if
   * no names were saved, it connects once, caches the fetched names and thereby fills
   * `savedCollections`. The result is then rebuilt by splitting the saved string on '.'.
   */
  public List<String> getCollectionNamesForUi() {
    String key = getKeyForCache();
    // The whole lookup runs under the lock, so concurrent callers make at most one round trip to
    // the server for the same settings.
    synchronized (cachedAllCollectionNamesLOCK) {
      List<String> cachedNames = this.cachedAllCollectionNames;
      String cachedNamesKey = this.cachedAllCollectionNamesKey;
      if (cachedNames != null && (cachedNamesKey != null) && cachedNamesKey.equals(key)) {
        return cachedNames;
      }
      if (CdStringUtils.isEmpty(this.savedCollections)) {
        OlapBuilderMongoDbConnection conn = new OlapBuilderMongoDbConnection(this);
        try {
          conn.open(null);
          List<String> names = conn.getCollectionNames();
          cacheCollectionNames(getKeyForCache(), names);
        } finally {
          // The connection opened for the lookup is closed here even if listing the collections
          // fails.
          conn.close();
        }
      }

      if (!this.savedCollections.isEmpty()) {
        // Returns a new list split from the saved string, not the cached list object, whenever the
        // cache key did not match on entry.
        return Arrays.asList(this.savedCollections.split("\\."));
      }
    }
    return Collections.emptyList();
  }

  /**
   * Sets the key, the list and the dot-joined saved string together, so a reader holding the lock
   * sees a consistent triple.
   */
  private void cacheCollectionNames(String key, List<String> tables) {
    synchronized (cachedAllCollectionNamesLOCK) {
      this.cachedAllCollectionNamesKey = key;
      this.cachedAllCollectionNames = tables;
      this.savedCollections = String.join(".", this.cachedAllCollectionNames);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public OlapBuilderValidator<IOlapBuilderValidationEnabled, IOlapBuilderDataSource> getValidator() {
    return (OlapBuilderValidator) new OlapBuilderMongoDbDataSourceValidator();
  }

  /**
   * Asks the given connection for every collection name and refreshes the cache with them. Driver
   * failures are logged and rethrown as a builder error with the driver message.
   */
  @Override
  public List<String> discoverAllTablesNames(OlapBuilderMongoDbConnection connection, boolean filterSystemSchemas, @Nullable String filter) {
    try {
      List<String> names = connection.getCollectionNames();
      cacheCollectionNames(getKeyForCache(), names);
      return names;
    } catch (MongoException ex) {
      OlapBuilderMongoDbLoggers.GENERAL.error("[MongoDB] unexpected error", ex);
      throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.ERROR, ex.getMessage());
    }
  }

  @Override
  public OlapBuilderMongoDbConnection createConnection(OlapRuntimeContext context, boolean forceRefresh) {
    return createConnection();
  }

  public OlapBuilderMongoDbConnection createConnection() {
    return new OlapBuilderMongoDbConnection(this);
  }

  /**
   * Reports false instead of throwing when discovery fails for any reason. On success the names
   * are stored under the current key and true is returned.
   */
  @Override
  public boolean refreshCachedEntities(@Nullable OlapBuilderMongoDbConnection connection) {
    final List<String> tables;
    try {
      tables = discoverAllTablesNames(connection, true, null);
    } catch (Exception ignored) {
      return false;
    }
    final String key = getKeyForCache();
    cacheCollectionNames(key, tables);
    return true;
  }

  public boolean applyDateTimeTZtoDate() {
    return this.applyDateTimeTZtoDate;
  }

  /**
   * Returns null when no zone is configured. An ID the time library does not recognise raises a
   * builder error that quotes the bad ID.
   */
  @Nullable
  public DateTimeZone getDateTimeTZ() {
    if (CdStringUtils.isEmpty(dateTimeTZ)) {
      return null;
    }
    try {
      return DateTimeZone.forID(this.dateTimeTZ);
    } catch (IllegalArgumentException ex) {
      throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.ERROR, "Unexpected date timezone ID [" + this.dateTimeTZ + "]!");
    }
  }

  private CdEnumerableForUi getDateTimeTZAsEnumerable() {
    return new CdDefaultEnumerableForUi(this.dateTimeTZ, getDateTimeTZAs());
  }

  /**
   * @return list of known dates time TZ IDs
   */
  public static List<String> getDateTimeTZAs() {
    return CdJodaTimeUtil.availableIDs();
  }

  /**
   * Substitutes the clear password for the literal "<password>" token in the connection string, or
   * an empty string when no password is set. Returns null in form-based mode, where no connection
   * string is present.
   */
  @Nullable
  public String getDecodedConnectionString() {
    if (CdStringUtils.isNotEmpty(this.connectionString)) {
      return this.connectionString.replace("<password>", this.password != null ? this.password.clear : "");
    }
    return null;
  }

  /**
   * Builds the type entry whose wizard has three steps: step 0 is the name form, step 1 the
   * connection-type choice, and step 2, added during validation, the property form that holds the
   * new data source.
   */
  @Override
  protected UxBuilderDataSourceType createUxType() {
    final String id = getClass().getSimpleName();
    return new UxBuilderDataSourceType(id, getUxTypeImage(), () -> new UxBuilderCreateTypedDataSourceWizard(id, createUxCreateWizardSteps()) {

      @Override
      public UxBuilderWizardValidation validate(OlapRuntimeContext context, int activeStep) {
        final UxBuilderDataSourceNameForm name = (UxBuilderDataSourceNameForm) steps.get(0).getModel();
        final UxBuilderMongoDbConnectionType type = (UxBuilderMongoDbConnectionType)steps.get(1).getModel(); //connection type
        UxBuilderWizardValidation result;
        if (activeStep == 1) {
          List<UxBuilderWizardStep> nsteps;
          switch(type.getConnectionType()) {
            case FormBased:
              // The new data source is named right away from the name entered in step 0.
              nsteps = doFormBased(name.getName());
              break;
            case ConnectionStringOnly:
              nsteps = doConnectionString(name.getName());
              break;
            default: throw new CdShouldNotBeHereProgrammingException(); 
          }          
          result = new UxBuilderWizardValidation(activeStep, nsteps);
        } else if (activeStep == 2) {
          // The model of step 2 is the data source created by doFormBased or doConnectionString
          // during the earlier validation of step 1.
          OlapBuilderMongoDbDataSource ds = (OlapBuilderMongoDbDataSource)steps.get(2).getModel();
          if (type.getConnectionType() == UxBuilderMongoDbConnectionType.ConnectionType.ConnectionStringOnly) {
            OlapBuilderErrorManager errorMgr = new OlapBuilderErrorManager(true);
            OlapBuilderMongoDbDataSourceValidator.validateConnectionString(errorMgr, ds.getDecodedConnectionString());
          }
          result = new UxBuilderWizardValidation(activeStep);
        } else {
          throw new CdShouldNotBeHereProgrammingException("" + activeStep);
        }
        return result;
      }

      // Connection-string mode shows only the database name, the connection string and the
      // password; the password fills the "<password>" token when the string is decoded.
      private List<UxBuilderWizardStep> doConnectionString(String name) {
        List<UxBuilderWizardStep> newSteps = new ArrayList<>();
        OlapBuilderMongoDbDataSource dataSource = new OlapBuilderMongoDbDataSource(name);
        newSteps.add(UxBuilderCreateDataSourceWizardSteps.propsInclude(true, dataSource, 
                OlapBuilderMongoDbDataSource.DB_NAME, 
                OlapBuilderMongoDbDataSource.CONNECTIONSTRING, 
                OlapBuilderMongoDbDataSource.PASSWORD)
                );
        return newSteps;
      }

      // Form-based mode shows every property except name, description and connection string. Name
      // and description are already set from step 0, and the connection string belongs to the
      // other mode.
      private List<UxBuilderWizardStep> doFormBased(String name) {
        List<UxBuilderWizardStep> newSteps = new ArrayList<>();
        OlapBuilderMongoDbDataSource dataSource = new OlapBuilderMongoDbDataSource(name);
        newSteps.add(UxBuilderCreateDataSourceWizardSteps.propsExclude(true, dataSource, 
                OlapBuilderMongoDbDataSource.NAME, 
                OlapBuilderMongoDbDataSource.DESCRIPTION, 
                OlapBuilderMongoDbDataSource.CONNECTIONSTRING)
                );
        return newSteps;
      }
      
      @Override
      public IOlapBuilderDataSource getDataSourceFromUI() {
        final UxBuilderDataSourceNameForm name = (UxBuilderDataSourceNameForm) steps.get(0).getModel();
        final OlapBuilderMongoDbDataSource ds = (OlapBuilderMongoDbDataSource) steps.get(2).getModel();
        ds.setNameAndDescription(name.getName(), name.getDescription());
        return ds;
      }
    });
  }

  /** {@inheritDoc} */
  @Override
  protected List<UxBuilderWizardStep> createUxCreateWizardSteps() {
    // Only the two fixed steps are created here; step 2 is added later by `validate`. The
    // connection-type step starts out preset to connection-string-only mode.
    List<UxBuilderWizardStep> steps = new ArrayList<>();
    steps.add(UxBuilderCreateDataSourceWizardSteps.name());
    steps.add(UxBuilderCreateDataSourceWizardSteps.create("wizard.createDataSource.mongodb.connectionType",
        false, true, true, true, true,
        new UxBuilderMongoDbConnectionType(UxBuilderMongoDbConnectionType.ConnectionType.ConnectionStringOnly)));
    return steps;
  }

  /** {@inheritDoc} */
  @Override
  public OlapReportDataSourceMeta getReportDataSourceMeta() {
    OlapReportDataSourceMeta meta = super.getReportDataSourceMeta();
    meta.addQuery(new OlapReportQueryMeta("mongoDB", "MongoDB",
            new OlapReportFieldMeta("collection", "Collection", OlapReportFieldType.STRING, true, true),
            new OlapReportFieldMeta("jsonPrototype", "JSON Prototype", OlapReportFieldType.MONGO_JSON_PROTOTYPE, false, true),
            new OlapReportFieldMeta("pipeline", "Pipeline", OlapReportFieldType.MONGO_ARRG_PIPELINE, true, true),
            new OlapReportFieldMeta("allowDiskUse", "Allow Disk Use", OlapReportFieldType.BOOLEAN, false, true),
            new OlapReportFieldMeta("batchSize", "Batch Size", OlapReportFieldType.INTEGER, false, true),
            OlapReportFieldMeta.AXIS_COLUMNS, OlapReportFieldMeta.AXIS_MDX_BUILDER, OlapReportFieldMeta.HEADER_MDX_BUILDER
    ));
    return meta;
  }

  /** {@inheritDoc} */
  @Override
  public IOlapBuilderDataTableDef<OlapBuilderMongoDbConnection> createTableForExecuteDataSourceQuery(OlapEngineRequestContext requestContext, OlapBuilderConnectionPool connectionPool, OlapBuilderErrorManager errorManager, String queryName, OlapReportQueryParameters params) {
    // Other query names are passed to the base implementation, so this override only adds the
    // MongoDB query.
    if (!queryName.equals("mongoDB")) {
      return super.createTableForExecuteDataSourceQuery(requestContext, connectionPool, errorManager, queryName, params);
    }

    final String collection = params.getParam("collection");
    final String jsonPrototype = params.getOptionalParam("jsonPrototype");
    final String pipeline = params.getParam("pipeline");
    final Boolean allowDiskUse = params.getOptionalBooleanParam("allowDiskUse");
    final Integer batchSize = params.getOptionalIntegerParam("batchSize");
    // The collection and pipeline are recorded as a request detail and, when info logging is on,
    // written to the request log together with the request ID and client UUID.
    requestContext.onDetailAdded("MongoDB Query JSON", collection + " : " + pipeline);
    if (OlapLoggers.GVI_REQUEST.isInfoEnabled()) {
      final OlapRequestId requestId = requestContext.getRequestId();
      OlapLoggers.GVI_REQUEST.info("Data Source Query (req:" + requestId.getId() + ") MongoDB query JSON (uuid:" + requestId.getClientUUID() + ") \n" + collection + " : " + pipeline);
    }
    // Null values for the optional prototype, disk-use flag and batch size are passed through
    // unchanged to the aggregate table.
    OlapBuilderMongoDbAggregateExDataTable table = new OlapBuilderMongoDbAggregateExDataTable("MongoDB Query JSON Table", collection, jsonPrototype, pipeline, allowDiskUse, batchSize);
    table.setDataSource(this);
    return table;
  }
}
