/*
 * A blank statement result for a begin-transaction statement, which changes only its script
 * summary: a fixed "begin transaction" label with empty detail text.
 */
package rallemex.dorvefen.olap.entity.result;

import rallemex.common.babylon.CdBabylonService;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptInfo;

public class OlapResBeginTransactionBlankStatementDataSet extends OlapResBlankStatementDataSet {

  public OlapResBeginTransactionBlankStatementDataSet(String schemaName, String mdx) {
    super(schemaName, mdx);
  }

  @Override
  public OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon) {
    return new OlapResScriptInfo("begin transaction", "");
  }
}
