package rallemex.dorvefen.olap.entity.result;

import rallemex.common.babylon.CdBabylonService;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptInfo;

/**
 * Result of a CREATE SET statement.
 */
public class OlapResCreateSetBlankStatementDataSet extends OlapResBlankStatementDataSet {
  private final String setName;

  public OlapResCreateSetBlankStatementDataSet(String schemaName, String mdx, String setName) {
    super(schemaName, mdx);
    this.setName = setName;
  }

  public String getSetName() {
    return setName;
  }

  @Override
  public OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon) {
    // The set name is the details, so the script report shows e.g. "create set : [MySet]"; the
    // translation service is not used.
    return new OlapResScriptInfo("create set", setName);
  }
}
