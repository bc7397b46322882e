package rallemex.dorvefen.olap.entity.result;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.exception.ICdException;
import rallemex.dorvefen.exception.OlapException;
import rallemex.dorvefen.olap.entity.OlapAbstractEntity;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptInfo;

import org.jetbrains.annotations.Nullable;
import org.apache.log4j.Logger;

/**
 * Result of the execution of one MDX statement.
 *
 * @param <STATS> the evaluation statistics kept with the result
 */
public abstract class OlapResStatementDataSet<STATS> extends OlapAbstractEntity {
  /**
   * Change it when the serialized fields change incompatibly.
   */
  private static final long serialVersionUID = 1L;

  private final String schemaName;
  private final String mdx;

  @Nullable
  private STATS evalStatistics;

  protected OlapResStatementDataSet(String schemaName, String mdx) {
    this.schemaName = schemaName;
    this.mdx = mdx;
  }

  public String getSchemaName() {
    return schemaName;
  }

  public String getMdx() {
    return mdx;
  }

  /**
   * Also the debugger's friendly type name and the label written by log and logInfo, so subclasses
   * return a short, stable word.
   */
  public String getKind() {
    return "statement";
  }

  /**
   * The cube of the statement; null when none.
   */
  @Nullable
  public String getCubeName() {
    return null;
  }

  @Override
  public String getFriendlyTypeName() {
    return getKind();
  }

  @Override
  public String toStringForDebugger() {
    return toString();
  }

  /**
   * The statement wrapper reads getException only when this returns true, so the two are
   * overridden together.
   */
  public boolean isError() {
    return false;
  }

  @Nullable
  public ICdException getException() {
    return null;
  }

  /**
   * A statement without result data (e.g. CREATE SET, COMMIT).
   */
  public boolean isBlank() {
    return false;
  }

  /**
   * A statement run for its side effects (its result is a status message).
   */
  public boolean isCommand() {
    return false;
  }

  public boolean isReportingMF() {
    return false;
  }

  /**
   * Whether the statement is recorded in the MDX audit.
   */
  public boolean isMdxAudit() {
    return false;
  }

  @Nullable
  public String getCubeNameForMdxAudit() {
    return null;
  }

  /**
   * The result is consumed from R (tidy tables).
   */
  public boolean isInR() {
    return false;
  }

  public boolean hasCellsOnError() {
    return false;
  }

  @Nullable
  public OlapException getCellError() {
    return null;
  }

  @Nullable
  public STATS getEvalStatistics() {
    return evalStatistics;
  }

  @Nullable
  public OlapNameContext getNameContext() {
    return null;
  }

  /**
   * The calculated member declared by the statement (or its context); null when none.
   */
  @Nullable
  public OlapMember lookupCalculatedMember(OlapNameContext nameContext, OlapEntityIdentifier id) {
    return null;
  }

  /**
   * Every statement kind must describe itself as a type and details pair for the script report.
   */
  public abstract OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon);

  public void log(Logger logger, long requestId) {
    // Logs the kind only, e.g. "MDX 42 : drillthrough"; the MDX text is not logged.
    logger.info("MDX " + requestId + " : " + getKind());
  }

  public String logInfo() {
    // Leading space, so the text can be appended to an existing log line.
    return " " + getKind();
  }
}
