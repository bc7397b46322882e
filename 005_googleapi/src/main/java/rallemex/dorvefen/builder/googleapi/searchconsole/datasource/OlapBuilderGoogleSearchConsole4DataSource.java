package rallemex.dorvefen.builder.googleapi.searchconsole.datasource;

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
 * Google Search Console data source of one site (the domain is the site URL given to the search
 * analytics query), read with a service account key file.
 */
@XmlRootElement(name = "GSCDataSource")
public class OlapBuilderGoogleSearchConsole4DataSource extends OlapBuilderGoogleApiDataSource<OlapBuilderGoogleSearchConsoleConnection> {

    /**
     * Only the domain is flagged true. The dates and the row limit are flagged false.
     */
    public static final CdProperty DOMAIN = new CdReadWriteProperty(OlapBuilderGoogleSearchConsole4DataSource.class, "domain", true);
    public static final CdProperty START_DATE = new CdReadWriteProperty(OlapBuilderGoogleSearchConsole4DataSource.class, "startDate", false);
    public static final CdProperty END_DATE = new CdReadWriteProperty(OlapBuilderGoogleSearchConsole4DataSource.class, "endDate", false);
    public static final CdProperty ROW_LIMIT = new CdReadWriteProperty(OlapBuilderGoogleSearchConsole4DataSource.class, "rowLimit", false);

    /**
     * The only table type. createEmptyCreateTable makes it whatever type is asked for.
     */
    static final List<Class<? extends IOlapBuilderTabularDataDef>> CREATED_TABLE_TYPES = Arrays.asList(OlapBuilderGoogleSearchConsole4DataTable.class);

    /**
     * The largest row count the search analytics query answers at once.
     */
    static final int DEFAULT_ROW_LIMIT = 25_000;

    @XmlAttribute(required = true)
    private String domain;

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
     * The initializer keeps 25,000 when the attribute is absent. An explicit zero or negative
     * value is replaced in getRowLimit.
     */
    @XmlAttribute(required = false)
    private int rowLimit = DEFAULT_ROW_LIMIT;

    /**
     * The no-argument constructor lets JAXB create the object when reading the XML.
     */
    public OlapBuilderGoogleSearchConsole4DataSource() {
    }

    @Override
    protected String getReportDataSourceType() {
        return "googleSearchConsole";
    }

    @Override
    protected String getReportDataSourceTypeCaption() {
        return "Google Search Console";
    }

    @Override
    public boolean isDiscoverTablesSupported() {
        // Tables are never discovered. Each one is configured with its dimensions.
        return false;
    }

    @Override
    public List<Class<? extends IOlapBuilderTabularDataDef>> getCreatedTableTypes() {
        return CREATED_TABLE_TYPES;
    }

    @Override
    public OlapBuilderGoogleSearchConsole4DataTable createEmptyCreateTable(@Nullable Class<IOlapBuilderTabularDataDef> tableType) {
        return new OlapBuilderGoogleSearchConsole4DataTable();
    }

    @Override
    public OlapBuilderGoogleSearchConsoleConnection createConnection(OlapRuntimeContext context, boolean forceRefresh) {
        // A new connection is made on each call. Neither the context nor forceRefresh is used.
        return new OlapBuilderGoogleSearchConsoleConnection(this);
    }

    public String getDomain() {
        return domain;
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
     * Zero or less falls back to the default limit.
     */
    public int getRowLimit() {
        // For example 0 gives 25,000, and 1,000 stays 1,000.
        return rowLimit > 0 ? rowLimit : DEFAULT_ROW_LIMIT;
    }
}
