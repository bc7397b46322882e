package rallemex.dorvefen.olap.entity.result;

import rallemex.common.babylon.CdBabylonService;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptInfo;

import java.util.List;

/**
 * A table of values (e.g. the result of an R script) made of typed columns and rows.
 */
public class OlapResScalarEntityTable extends OlapResStatementDataSet<Object> {
  private final List<IOlapBuilderDataColumnDef> columns;
  /**
   * Kept as passed, not copied, so the row count follows any later change to the list.
   */
  private final List<? extends IOlapBuilderTableRow> rows;

  public OlapResScalarEntityTable(String schemaName, String mdx, List<IOlapBuilderDataColumnDef> columns, List<? extends IOlapBuilderTableRow> rows) {
    super(schemaName, mdx);
    this.columns = columns;
    this.rows = rows;
  }

  public List<IOlapBuilderDataColumnDef> getColumns() {
    return columns;
  }

  public int getRowCount() {
    return rows.size();
  }

  public IOlapBuilderTableRow getRow(int index) {
    // The index must be in 0..getRowCount()-1.
    return rows.get(index);
  }

  @Override
  public String getKind() {
    return "table";
  }

  @Override
  public OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon) {
    // Details read e.g. "12 rows"; the same wording is used for 0 and 1.
    return new OlapResScriptInfo("table", rows.size() + " rows");
  }

  @Override
  public String logInfo() {
    // Leading space, so the text can be appended directly to a log line.
    return " rows:" + rows.size();
  }
}
