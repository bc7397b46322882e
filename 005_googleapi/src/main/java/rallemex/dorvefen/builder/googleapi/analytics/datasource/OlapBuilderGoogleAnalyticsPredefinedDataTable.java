/*
 * Google Analytics table built from a list of column definitions, stored under the XML element
 * gaPredefinedTable and reported as discovered in the data source. The constructor splits the
 * columns into the metrics and dimensions query strings.
 */
package rallemex.dorvefen.builder.googleapi.analytics.datasource;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "gaPredefinedTable")
public class OlapBuilderGoogleAnalyticsPredefinedDataTable extends OlapBuilderGoogleAnalyticsDataTable {

    public OlapBuilderGoogleAnalyticsPredefinedDataTable() {
    }

    public OlapBuilderGoogleAnalyticsPredefinedDataTable(String tableName, List<OlapBuilderGoogleAnalyticsColumnDef> columns) {
        super(tableName);
        final StringBuilder mbuilder = new StringBuilder();
        final StringBuilder dbuilder = new StringBuilder();
        // Measures are joined with commas into metrics and the other columns into dimensions. For
        // example, ga:sessions as a measure plus ga:date and ga:country give metrics "ga:sessions"
        // and dimensions "ga:date,ga:country". An empty list leaves both strings empty.
        for (OlapBuilderGoogleAnalyticsColumnDef column : columns) {
            if (column.isMeasure()) {
                if (mbuilder.length() != 0) {
                    mbuilder.append(",");
                }
                mbuilder.append(column.getName());
            } else {
                if (dbuilder.length() != 0) {
                    dbuilder.append(",");
                }
                dbuilder.append(column.getName());
            }
        }
        metrics = mbuilder.toString();
        dimensions = dbuilder.toString();
    }

    @Override
    public String getInternalFriendlyTypeName() {
        return "Google Analytics Predefined Table";
    }

    @Override
    public boolean isDiscoveredInDataSource() {
        return true;
    }
}
