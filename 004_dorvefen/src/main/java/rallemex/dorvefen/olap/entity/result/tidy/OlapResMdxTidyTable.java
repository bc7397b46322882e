package rallemex.dorvefen.olap.entity.result.tidy;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import rallemex.dorvefen.exception.OlapException;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.result.OlapResAxis;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTable;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.dorvefen.tidytable.MdxTidyTable;
import rallemex.dorvefen.tidytable.MdxTidyTableColumn;

import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The tidy table of an MDX select result (first step of a post-processed result).
 */
public class OlapResMdxTidyTable extends OlapResTidyTable<MdxTidyTableColumn> {
  private final OlapResSelectStatementDataSet data;
  private final MdxTidyTable table;

  public OlapResMdxTidyTable(OlapResSelectStatementDataSet data, MdxTidyTable table) {
    this.data = data;
    this.table = table;
  }

  public String getSchemaName() {
    return data.getSchemaName();
  }

  public String getCubeName() {
    return data.getCubeName();
  }

  @Nullable
  public OlapException getCellError() {
    return data.getCellError();
  }

  /**
   * The row limits come from the tidy table, not from the MDX cells.
   */
  public int getTidyMaxRowCount() {
    return table.getMaxRowCount();
  }

  public boolean isTidyMaxRowCountReached() {
    return table.isMaxRowCountReached();
  }

  public String logCellCount() {
    return "" + data.getCells().getCellCount();
  }

  /**
   * The tuple count of each axis, e.g. "10x3".
   */
  public String logAxesTupleCount() {
    // Counts are joined by "x" in axis order; with no axes the result is an empty string.
    StringBuilder sb = new StringBuilder();
    OlapResAxis[] axes = data.getAxes();
    for (int ii = 0; ii < axes.length; ii++) {
      if (ii > 0) {
        sb.append("x");
      }
      sb.append(axes[ii].getTupleCount());
    }
    return sb.toString();
  }

  public String logRowCount() {
    return "" + table.getRowCount();
  }

  @Override
  public OlapResMdxTidyMaterializedTable materialize(boolean json) {
    // The materialized copy keeps the cell error as its code and message.
    return new OlapResMdxTidyMaterializedTable(table, getCellError(), json);
  }

  @Override
  public void serializeTable(JsonWriter w, Gson g, OlapEngineRequestContext context, boolean json, boolean flat, @Nullable OlapResultStoreInformation info, Map<Integer, OlapResTidyTable<?>> steps) throws IOException {
    // Only the table is written; the context, the flags, the store information and the previous
    // steps are not used here.
    g.toJson(table, MdxTidyTable.class, w);
  }
}
