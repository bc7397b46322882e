/*
 * Writes every row passing through a view to a text file, one line per row with separated values,
 * and then passes the row on unchanged to the view's own listeners. Setup copies the underlying
 * table's columns for the view; the start event opens the file and writes a header line; each new
 * row is printed and forwarded; completion flushes the file and finally closes it. Rows can only
 * be written after the start event, because that is where the output stream is opened.
 */
package rallemex.dorvefen.builder.model.impl.view.dump;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.view.common.OlapBuilderSingleTableDataViewLogic;
import rallemex.dorvefen.fs.OlapFile;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.Nullable;

public class OlapBuilderDumpDataViewLogic extends OlapBuilderSingleTableDataViewLogic<OlapBuilderDumpDataView> {
    private PrintStream out;
    private String columnSeparator;

    public OlapBuilderDumpDataViewLogic(OlapBuilderDumpDataView view) {
        super(view);
    }


    @Override
    public List<IOlapBuilderDataColumnDef> doSetupSelectedColumns(OlapBuilderErrorManager errorManager,
                                                                  OlapBuilderReferenceSolver referenceSolver) {
        // Cleared first so a repeated setup leaves no entries for column copies from an earlier
        // run.
        underlyingColumnDefs.clear();
        List<IOlapBuilderDataColumnDef> underlyings = view.getDirectUnderlying().getSelectedColumns();
        List<IOlapBuilderDataColumnDef> list = new ArrayList<>(underlyings.size());
        for (int i = 0; i < underlyings.size(); i++) {
            IOlapBuilderDataColumnDef columnDef = underlyings.get(i);
            // The copy is what the view exposes; it is also the map key used later to read values
            // from the underlying row.
            IOlapBuilderDataColumnDef forView = columnDef.duplicateForView(null);
            list.add(forView);
            underlyingColumnDefs.put(forView, columnDef);
        }
        return list;
    }

    @Override
    public void onTableProcessingStarted(OlapBuilderContext context,
            IOlapBuilderTabularDataDef tabularData) {
        // The parent fires the view's start event before the file is opened, so an error opening
        // the file happens after listeners were told processing started.
        super.onTableProcessingStarted(context, tabularData);
        try {
            // A separator configured as the text "\t" becomes a real tab character here.
            columnSeparator = StringEscapeUtils.unescapeJava(view.getColumnSeparator());
            OlapFile file = view.createFile(context.asRuntimeContext());
            // Given a directory, the dump goes to a file inside it named after the view, for
            // example "sales_dump.txt" for a view named "sales".
            if (file.isDirectory()) {
                file = file.getFileSystem().create(file, view.getName() + "_dump.txt");
            }
            out = file.createPrintStream();
            // A separator follows every name, the last one too, so with ";" and columns a and b
            // the header is "a;b;".
            for (IOlapBuilderDataColumnDef column : view.getSelectedColumns()) {
                out.print(column.getName());
                out.print(columnSeparator);
            }
            out.println();
        } catch (IOException ex) {
            // Wraps the I/O failure in a builder error carrying the IO_ERROR code and the
            // exception text.
            throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.IO_ERROR, new Serializable[]{ex.toString()});
        }
    }

    @Override
    public boolean onNewRow(OlapBuilderContext context,
            IOlapBuilderTabularDataDef originalTable,
            IOlapBuilderTabularDataDef tabularData,
            List<IOlapBuilderDataColumnDef> columns,
            @Nullable IOlapBuilderTablePartitionKey partition, int rowNb, IOlapBuilderTableRow data) {
        for (IOlapBuilderDataColumnDef column : tabularData.getSelectedColumns()) {
            Comparable value = data.getJavaNativeDataValue(column);

            // A null value leaves its field empty, but its separator is still written so later
            // columns stay aligned.
            if (value != null) {
                out.print(value);
            }
            out.print(columnSeparator);
        }
        out.println();

        // The result of forwarding is returned as this call's result; each view column is mapped
        // back to its underlying column to read its value from the incoming row.
        return view.fireTableNewRow(context, originalTable, partition, rowNb, columnDef -> {
            return data.getJavaNativeDataValue(underlyingColumnDefs.get(columnDef));
        });
    }

    @Override
    public void onTableProcessingCompleted(OlapBuilderContext context,
            IOlapBuilderTabularDataDef tabularData) {
        // The stream is null if the start event never ran or failed before opening the file.
        if (out != null) {
            out.flush();
        }
        super.onTableProcessingCompleted(context, tabularData);
    }

    @Override
    public void onTableProcessingFinally(OlapBuilderContext context,
            IOlapBuilderTabularDataDef tabularData) {
        // Closed in the finally event so the file is released even after a failed run; a null
        // stream is ignored.
        IOUtils.closeQuietly(out);
        super.onTableProcessingFinally(context, tabularData);
    }

}
