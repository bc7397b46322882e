/*
 * Describes a Snowflake JDBC data source that JAXB reads and writes as the jdbcDSsnowflake
 * element, adding one optional warehouse setting to the base JDBC settings. Its only runtime
 * effect is in overrideParams, which adds the warehouse to the connection properties after the
 * base class has filled them. The copy constructor backs createEmptyDataSource and both edition
 * conversions, so every copy keeps the warehouse.
 */
package rallemex.dorvefen.builder.datasource.jdbc.ux;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.xml.CdXmlParametersUtils;
import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderDriverType;
import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderJdbcDataSource;
import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderJdbcDataSourceException;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.builder.ux.meta.datasource.UxBuilderDataSourceType;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "jdbcDSsnowflake")
public class UxBuilderSnowflakeJdbcDataSource extends OlapBuilderJdbcDataSource {

    /**
     * Property descriptor for the warehouse field, so other code can read or write it by name
     * rather than by calling a setter.
     */
    public static final CdProperty WAREHOUSE = new CdReadWriteProperty(UxBuilderSnowflakeJdbcDataSource.class, "warehouse");

    /**
     * Optional attribute. When it is absent the field stays null and overrideParams adds no
     * warehouse property.
     */
    @XmlAttribute(required = false)
    private String warehouse;

    public UxBuilderSnowflakeJdbcDataSource() {
        super(OlapBuilderDriverType.SNOWFLAKE);
    }

    /**
     * The base constructor copies the shared JDBC settings. The warehouse is private to this
     * class, so it is copied here.
     */
    public UxBuilderSnowflakeJdbcDataSource(final UxBuilderSnowflakeJdbcDataSource dataSource) {
        super(dataSource, OlapBuilderDriverType.SNOWFLAKE);
        warehouse = dataSource.warehouse;
    }

    @Override
    @Nullable
    protected List<UxBuilderDataSourceType> createUxTypes() {
        return null;
    }

    @Override
    protected OlapBuilderBaseDataSource createEmptyDataSource() {
        return new UxBuilderSnowflakeJdbcDataSource();
    }

    /**
     * Both conversions return a new instance of this same class built by the copy constructor, so
     * converting in either direction keeps every field.
     */
    @Override
    public OlapBuilderJdbcDataSource toUxEdition() {
        return new UxBuilderSnowflakeJdbcDataSource(this);
    }

    @Override
    public OlapBuilderJdbcDataSource fromUxEdition() {
        return new UxBuilderSnowflakeJdbcDataSource(this);
    }

    @Override
    protected void overrideParams(final Properties params) {
        super.overrideParams(params);

        // The warehouse goes through CdXmlParametersUtils.replace first. It is only put into the
        // properties when the result is non-empty, so an unset warehouse leaves the base
        // properties unchanged.
        final String warehouseEx = CdXmlParametersUtils.replace(warehouse);
        if (CdStringUtils.isNotEmpty(warehouseEx)) {
            params.put("warehouse", warehouseEx);
        }
    }

    @Override
    public void assertJdbcDriver() throws OlapBuilderJdbcDataSourceException {
        // The driver class is only looked up by name. If it is not on the classpath, the failure
        // is reported with a message key instead of a ClassNotFoundException.
        try {
            Class.forName("net.snowflake.client.jdbc.SnowflakeDriver");
        } catch (ClassNotFoundException ex) {
            throw new OlapBuilderJdbcDataSourceException("dataSourceTestConnectionMissingSnowflake");
        }
    }

}
