/*
 * The result of an MDX statement that failed. It holds the exception, always reports itself as an
 * error and returns that exception from getException. Its script summary uses "?" as the kind and
 * the error's message rendered through the given babylon service. Logging writes only the request
 * id and the word error.
 */
package rallemex.dorvefen.olap.entity.result;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.exception.ICdException;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptInfo;

import java.util.Map;

import org.apache.log4j.Logger;

public class OlapResErrorMdxStatementDataSet extends OlapResStatementDataSet<Map<String, String>> {

  private final ICdException error;

  public OlapResErrorMdxStatementDataSet(final String schemaName, final String mdx, final ICdException error) {
    super(schemaName, mdx);
    this.error = error;
  }

  @Override
  public boolean isError() {
    return true;
  }

  @Override
  public ICdException getException() {
    return error;
  }

  @Override
  public OlapResScriptInfo asScriptResultInfo(final CdBabylonService babylon) {
    return new OlapResScriptInfo("?", error.getError().asMessage(babylon));
  }

  @Override
  public void log(final Logger logger, final long requestId) {
    logger.info("MDX " + requestId + " : error");
  }

  @Override
  public String toString() {
    return "SELECT-RESULT:ERROR";
  }

}
