/*
 * Google Analytics table whose dimensions and metrics are given directly, stored under the XML
 * element gaGenericTable, and reported as not discovered in the data source.
 */
package rallemex.dorvefen.builder.googleapi.analytics.datasource;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "gaGenericTable")
public class OlapBuilderGoogleAnalyticsGenericDataTable extends OlapBuilderGoogleAnalyticsDataTable {

    public OlapBuilderGoogleAnalyticsGenericDataTable() {
    }

    public OlapBuilderGoogleAnalyticsGenericDataTable(String tableName, String dimensions, String metrics) {
        super(tableName);
        this.metrics = metrics;
        this.dimensions = dimensions;
    }

    @Override
    public String getInternalFriendlyTypeName() {
        return "Google Analytics Generic Table";
    }

    @Override
    public boolean isDiscoveredInDataSource() {
        return false;
    }
}
