package rallemex.dorvefen.olap.entity.result;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.common.babylon.CdBabylonService;
import rallemex.dorvefen.common.IOlapCancellingContext;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptInfo;
import rallemex.dorvefen.olap.entity.result.tidy.serialize.IOlapSerializedTidyResource;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.dorvefen.olap.eval.select.tidypostprocessor.OlapPostProcessedMdxResult;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Result of a select statement requested as a tidy table and post-processed (e.g. by R or Java
 * steps): the tables of every step, the last one being the result.
 */
public class OlapResSelectStatementDataSetTpp extends OlapResStatementDataSet<Object> {
  private final OlapPostProcessedMdxResult result;

  public OlapResSelectStatementDataSetTpp(String schemaName, String mdx, OlapPostProcessedMdxResult result) {
    super(schemaName, mdx);
    this.result = result;
  }

  /**
   * The GVI data source response with the materialized table of the last step.
   */
  public byte[] renderAsJson(IOlapCancellingContext context, DataSourceParameters dsParams, @Nullable OlapResultStoreInformation info) {
    // Materialized with json set to true, then rendered by the materialized table itself rather
    // than by the Gson writer of the tidy select result.
    return result.materialize(true, info).renderAsJson(context, dsParams);
  }

  public IOlapSerializedTidyResource serializeAsJson(OlapEngineRequestContext context, @Nullable OlapResultStoreInformation info) throws IOException {
    // Serialization is fully delegated to the post-processed result.
    return result.serializeAsJson(context, info);
  }

  @Override
  public String getKind() {
    return "select-tidy-pp";
  }

  @Override
  public OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon) {
    // No details for the script report; a fixed placeholder is shown.
    return new OlapResScriptInfo("select", "...");
  }

  @Override
  public String toString() {
    return "SELECT-TIDY-PP-RESULT";
  }
}
