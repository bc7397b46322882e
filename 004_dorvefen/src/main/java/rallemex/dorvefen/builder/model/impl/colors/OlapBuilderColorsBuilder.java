package rallemex.dorvefen.builder.model.impl.colors;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.model.builders.OlapBuilderAbstractTableListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.olap.schema.colors.OlapSchemaColors;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the rows of the colors table into the colors of the schema.
 */
public class OlapBuilderColorsBuilder extends OlapBuilderAbstractTableListener {

    /**
     * Every access to the colors is synchronized on this object, so calls from listeners on
     * several threads are serialized.
     */
    private final OlapSchemaColors colors;

    public OlapBuilderColorsBuilder(OlapSchemaColors colors) {
        this.colors = colors;
    }

    @Override
    public void onTableProcessingStarted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        // The base listener is notified before the colors are reset for the new reading.
        super.onTableProcessingStarted(context, tabularData);
        synchronized (colors) {
            colors.onProcessingStarted();
        }
    }

    @Override
    public void onTableProcessingCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        super.onTableProcessingCompleted(context, tabularData);
        synchronized (colors) {
            colors.onProcessingDone();
        }
    }

    @Override
    public boolean onNewRow(OlapBuilderContext context, IOlapBuilderTabularDataDef originalTable, IOlapBuilderTabularDataDef tabularData,
                            List<IOlapBuilderDataColumnDef> columns, @Nullable IOlapBuilderTablePartitionKey partition, int rowNb, IOlapBuilderTableRow data) {
        Comparable color = value(columns, data, "color");
        // Rows with no color, or tables with no "color" column, are skipped. Reading still goes
        // on.
        if (color == null) {
            return true;
        }
        synchronized (colors) {
            colors.addColor(color, value(columns, data, "name"), value(columns, data, "level"), value(columns, data, "hierarchy"),
                            value(columns, data, "dimension"), value(columns, data, "uniqueName"));
        }
        // Returning true keeps reading the table to its end.
        return true;
    }

    @Nullable
    private static Comparable value(List<IOlapBuilderDataColumnDef> columns, IOlapBuilderTableRow data, String columnName) {
        for (IOlapBuilderDataColumnDef column : columns) {
            if (columnName.equalsIgnoreCase(column.getName())) {
                return data.getJavaNativeDataValue(column);
            }
        }
        return null;
    }
}
