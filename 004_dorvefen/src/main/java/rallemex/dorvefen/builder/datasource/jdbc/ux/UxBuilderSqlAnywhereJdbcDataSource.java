/*
 * Describes a SQL Anywhere JDBC data source that JAXB reads and writes as the jdbcDSsqlAnywhere
 * element, adding a host attribute to the base JDBC settings. After the base class fills the
 * connection properties, overrideParams adds Host, ServerName and DatabaseName, each only when its
 * value is non-empty. The copy constructor backs createEmptyDataSource and both edition
 * conversions, and assertJdbcDriver checks that the SQL Anywhere driver class can be loaded.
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

@XmlRootElement(name = "jdbcDSsqlAnywhere")
public class UxBuilderSqlAnywhereJdbcDataSource extends OlapBuilderJdbcDataSource {

    /**
     * Property descriptor for the host field, so other code can read or write it by name.
     */
    public static final CdProperty HOST = new CdReadWriteProperty(UxBuilderSqlAnywhereJdbcDataSource.class, "host");

    @XmlAttribute
    private String host;

    public UxBuilderSqlAnywhereJdbcDataSource() {
        super(OlapBuilderDriverType.SQLANYWHERE);
    }

    /**
     * The base constructor copies the shared settings, and the host is copied here because it is
     * private to this class.
     */
    public UxBuilderSqlAnywhereJdbcDataSource(final UxBuilderSqlAnywhereJdbcDataSource dataSource) {
        super(dataSource, OlapBuilderDriverType.SQLANYWHERE);
        host = dataSource.host;
    }

    @Override
    @Nullable
    protected List<UxBuilderDataSourceType> createUxTypes() {
        return null;
    }

    @Override
    protected OlapBuilderBaseDataSource createEmptyDataSource() {
        return new UxBuilderSqlAnywhereJdbcDataSource();
    }

    @Override
    public OlapBuilderJdbcDataSource toUxEdition() {
        return new UxBuilderSqlAnywhereJdbcDataSource(this);
    }

    @Override
    public OlapBuilderJdbcDataSource fromUxEdition() {
        return new UxBuilderSqlAnywhereJdbcDataSource(this);
    }

    @Override
    protected void overrideParams(final Properties params) {
        super.overrideParams(params);

        // Host, ServerName and DatabaseName are each added only when non-empty. An unset value
        // therefore leaves whatever the base overrideParams put under that key.
        final String hostEx = CdXmlParametersUtils.replace(host);
        if (CdStringUtils.isNotEmpty(hostEx)) {
            params.put("Host", hostEx);
        }

        // The server name comes from the base class, and CdXmlParametersUtils.replace is applied
        // here just as it is for the host.
        final String serverName = getServerName();
        final String serverNameEx = CdXmlParametersUtils.replace(serverName);
        if (CdStringUtils.isNotEmpty(serverNameEx)) {
            params.put("ServerName", serverNameEx);
        }

        // getDbNameEx is used as returned, with no replace call of its own, unlike the host and
        // server name.
        final String dbName = getDbNameEx();
        if (CdStringUtils.isNotEmpty(dbName)) {
            params.put("DatabaseName", dbName);
        }
    }

    @Override
    public void assertJdbcDriver() throws OlapBuilderJdbcDataSourceException {
        try {
            // If the driver class cannot be loaded, the message key for a missing SQL Anywhere
            // driver is thrown instead of a ClassNotFoundException.
            Class.forName("sap.jdbc4.sqlanywhere.IDriver");
        } catch (ClassNotFoundException ex) {
            throw new OlapBuilderJdbcDataSourceException("dataSourceTestConnectionMissingSqlAnywhere");
        }
    }

}
