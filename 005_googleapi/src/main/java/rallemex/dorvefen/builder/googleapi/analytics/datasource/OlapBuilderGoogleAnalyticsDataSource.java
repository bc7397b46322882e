package rallemex.dorvefen.builder.googleapi.analytics.datasource;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.googleapi.common.OlapBuilderGoogleApiDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.builder.ux.meta.datasource.UxBuilderDataSourceType;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "gaDS")
public class OlapBuilderGoogleAnalyticsDataSource extends OlapBuilderGoogleApiDataSource<OlapBuilderGoogleAnalyticsConnection> {

    /**
     * The trailing flag is true only for the website URL among these three properties.
     */
    public static final CdProperty WEBSITE_URL = new CdReadWriteProperty(OlapBuilderGoogleAnalyticsDataSource.class, "websiteUrl", true);
    public static final CdProperty GA_ACCOUNT_ID = new CdReadWriteProperty(OlapBuilderGoogleAnalyticsDataSource.class, "gaAccountId", false);
    public static final CdProperty TIME_OUT = new CdReadWriteProperty(OlapBuilderGoogleAnalyticsDataSource.class, "googleTimeOut", false);

    /**
     * Only the generic table type can be created by hand; predefined tables come from discovery.
     */
    static final List<Class<? extends IOlapBuilderTabularDataDef>> CREATED_TABLE_TYPES = Arrays.asList(
            OlapBuilderGoogleAnalyticsGenericDataTable.class
    );

    @XmlTransient
    public static String geoTableName = "Geography Dim";

    /**
     * Keyed by table name; discovery lists these keys and createPredefinedTable looks them up.
     * Filled once at class load.
     */
    @XmlTransient
    static Map<String, List<OlapBuilderGoogleAnalyticsColumnDef>> tables = new HashMap<>();
    static {
        List<OlapBuilderGoogleAnalyticsColumnDef> cols;
        cols = new ArrayList<>();
        cols.add(new OlapBuilderGoogleAnalyticsColumnDef("ga:continent"));
        cols.add(new OlapBuilderGoogleAnalyticsColumnDef("ga:subContinent"));
        cols.add(new OlapBuilderGoogleAnalyticsColumnDef("ga:country"));
        cols.add(new OlapBuilderGoogleAnalyticsColumnDef("ga:region"));
        // Only visits is a measure, typed DOUBLE; the other columns are string dimensions.
        cols.add(new OlapBuilderGoogleAnalyticsColumnDef(OlapBuilderInputType.DOUBLE, "ga:visits", true /*measure*/));
        tables.put(geoTableName, cols);
    }

    @XmlAttribute(required = true)
    private String gaAccountId;
    @XmlAttribute(required = true)
    private String websiteUrl;
    @XmlAttribute(required = false)
    @Nullable
    private Integer googleTimeOut;

    /**
     * Needed for XML unmarshalling.
     */
    public OlapBuilderGoogleAnalyticsDataSource() {
    }

    public OlapBuilderGoogleAnalyticsDataSource(String serviceAccountId, String serviceAccountPrivateKey, String gaAccountId, String websiteUrl) {
        super(serviceAccountId, serviceAccountPrivateKey);
        this.gaAccountId = gaAccountId;
        this.websiteUrl = websiteUrl;
    }

    @Override
    protected String getReportDataSourceType() {
        return "googleAnalytics";
    }

    @Override
    protected String getReportDataSourceTypeCaption() {
        return "Google Analytics";
    }

    @Override
    public boolean isDiscoverTablesSupported() {
        return true;
    }

    @Nullable
    @Override
    public List<Class<? extends IOlapBuilderTabularDataDef>> getCreatedTableTypes() {
        return CREATED_TABLE_TYPES;
    }

    @Override
    public OlapBuilderGoogleAnalyticsConnection createConnection(OlapRuntimeContext context, boolean forceRefresh) {
        return new OlapBuilderGoogleAnalyticsConnection(this);
    }

    @Override
    public OlapBuilderGoogleAnalyticsDataTable createEmptyCreateTable(@Nullable Class<IOlapBuilderTabularDataDef> tableType) {
        return new OlapBuilderGoogleAnalyticsGenericDataTable();
    }

    @Override
    public OlapBuilderGoogleAnalyticsPredefinedDataTable createEmptyDiscoverTable(String tableName) {
        return createPredefinedTable(tableName);
    }

    public static OlapBuilderGoogleAnalyticsPredefinedDataTable createPredefinedTable(String tableName) {
        List<OlapBuilderGoogleAnalyticsColumnDef> def = tables.get(tableName);
        // An unknown name, e.g. one left in a saved schema, fails here rather than giving an empty
        // table.
        if (def == null) {
            throw new RuntimeException("Unable to find table '" + tableName + "' in definition");
        }

        return new OlapBuilderGoogleAnalyticsPredefinedDataTable(tableName, def);
    }

    @Override
    public List<String> discoverAllTablesNames(OlapBuilderGoogleAnalyticsConnection openedConnection, boolean filterSystemSchemas, @Nullable String filter) {
        return new ArrayList<>(tables.keySet());
    }

    public String getGaAccountId() {
        return gaAccountId;
    }

    public void setGaAccountId(String gaAccountId) {
        this.gaAccountId = gaAccountId;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    @Override
    @Nullable
    public Integer getTimeout() {
        // Null when the attribute is missing from the XML.
        return googleTimeOut;
    }

    /*pkg*/ void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    @Override
    protected UxBuilderDataSourceType createUxType() {
        // The wizard is built lazily by the supplier, only when the UI asks for it.
        return new UxBuilderDataSourceType(getTypeId(), getUxTypeImage(), () -> new OlapBuilderGoogleAnalyticsDataSourceUxWizard(this, getTypeId()));
    }
}
