package rallemex.dorvefen.builder.googleapi.ga4.datasource;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.xml.CdLocalDateXmlAdapter;
import rallemex.dorvefen.builder.googleapi.common.OlapBuilderGoogleApiDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

/**
 * Google Analytics 4 (Data API) data source of one GA4 property, read with a service account key
 * file; its dates are the default range of its tables.
 */
@XmlRootElement(name = "GA4DataSource")
public class OlapBuilderGoogleAnalytics4DataSource extends OlapBuilderGoogleApiDataSource<OlapBuilderGoogleAnalytics4Connection> {

    /**
     * Only the property id is flagged true. The dates and the page size are flagged false.
     */
    public static final CdProperty PROPERTY_ID = new CdReadWriteProperty(OlapBuilderGoogleAnalytics4DataSource.class, "propertyId", true);
    public static final CdProperty START_DATE = new CdReadWriteProperty(OlapBuilderGoogleAnalytics4DataSource.class, "startDate", false);
    public static final CdProperty END_DATE = new CdReadWriteProperty(OlapBuilderGoogleAnalytics4DataSource.class, "endDate", false);
    public static final CdProperty PAGE_SIZE = new CdReadWriteProperty(OlapBuilderGoogleAnalytics4DataSource.class, "pageSize", false);

    /**
     * The only table type. createEmptyCreateTable makes it whatever type is asked for.
     */
    static final List<Class<? extends IOlapBuilderTabularDataDef>> CREATED_TABLE_TYPES = Arrays.asList(OlapBuilderGoogleAnalytics4DataTable.class);

    /**
     * Rows asked per report request.
     */
    static final int DEFAULT_PAGE_SIZE = 10_000;

    @XmlAttribute(required = true)
    private String propertyId;

    /**
     * Null when the attribute is absent from the XML. The same holds for endDate.
     */
    @XmlJavaTypeAdapter(CdLocalDateXmlAdapter.class)
    @XmlAttribute(required = false)
    @Nullable
    private LocalDate startDate;

    @XmlJavaTypeAdapter(CdLocalDateXmlAdapter.class)
    @XmlAttribute(required = false)
    @Nullable
    private LocalDate endDate;

    /**
     * The initializer keeps 10,000 when the attribute is absent. An explicit zero or negative
     * value is replaced in getPageSize.
     */
    @XmlAttribute(required = false)
    private int pageSize = DEFAULT_PAGE_SIZE;

    /**
     * The no-argument constructor lets JAXB create the object when reading the XML.
     */
    public OlapBuilderGoogleAnalytics4DataSource() {
    }

    @Override
    protected String getReportDataSourceType() {
        return "googleAnalytics4";
    }

    @Override
    protected String getReportDataSourceTypeCaption() {
        return "Google Analytics 4";
    }

    @Override
    public boolean isDiscoverTablesSupported() {
        // Tables are never discovered. Each one is configured with its own dimensions and metrics.
        return false;
    }

    @Override
    public List<Class<? extends IOlapBuilderTabularDataDef>> getCreatedTableTypes() {
        return CREATED_TABLE_TYPES;
    }

    @Override
    public OlapBuilderGoogleAnalytics4DataTable createEmptyCreateTable(@Nullable Class<IOlapBuilderTabularDataDef> tableType) {
        return new OlapBuilderGoogleAnalytics4DataTable();
    }

    @Override
    public OlapBuilderGoogleAnalytics4Connection createConnection(OlapRuntimeContext context, boolean forceRefresh) {
        // A new connection is made on each call. Neither the context nor forceRefresh is used.
        return new OlapBuilderGoogleAnalytics4Connection(this);
    }

    public String getPropertyId() {
        return propertyId;
    }

    @Nullable
    public LocalDate getStartDate() {
        return startDate;
    }

    @Nullable
    public LocalDate getEndDate() {
        return endDate;
    }

    /**
     * Zero or less, e.g. from an old XML file, falls back to the default page size.
     */
    public int getPageSize() {
        // For example -1 or 0 gives 10,000, and 500 stays 500.
        return pageSize > 0 ? pageSize : DEFAULT_PAGE_SIZE;
    }
}
