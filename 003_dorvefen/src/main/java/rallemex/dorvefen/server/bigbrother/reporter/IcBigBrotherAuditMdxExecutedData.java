package rallemex.dorvefen.server.bigbrother.reporter;

import rallemex.common.mdx.CdMdxUtils;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDateTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Audit record of an executed MDX statement.
 */
public class IcBigBrotherAuditMdxExecutedData extends IcBigBrotherAuditData {

  private final boolean fromCache;
  @Nullable
  private final String reportPath;
  private final String schemaName;
  @Nullable
  private final String cubeName;
  private final String statement;
  private final double elapsedS;

  /**
   * Column order must match format(), and both must get the same withMultiTenant flag or
   * TENANT_NAME shifts every later column.
   */
  public static String HEADER(boolean withMultiTenant) {
    return "UID,TIMESTAMP" + (withMultiTenant ? ",TENANT_NAME" : "") + ",USER_NAME,FROM_CACHE,REPORT_PATH,SCHEMA_NAME,CUBE_NAME,ELAPSED_S,STATEMENT\n";
  }

  public IcBigBrotherAuditMdxExecutedData(long uid, LocalDateTime time, boolean fromCache, @Nullable String reportPath, @Nullable String tenant, String user, String schemaName, @Nullable String cubeName, String statement, double elapsedS) {
    super(uid, time, tenant, user);
    this.fromCache = fromCache;
    this.reportPath = reportPath;
    this.schemaName = schemaName;
    this.cubeName = cubeName;
    this.statement = statement;
    this.elapsedS = elapsedS;
  }

  @Override
  public String format(boolean withMultiTenant) {
    final StringBuilder sb = new StringBuilder();
    sb.append(uid).append(",");
    // ISO 8601 date time with milliseconds.
    sb.append(ISODateTimeFormat.dateTime().print(getTimestamp())).append(",");
    if (withMultiTenant) {
      // A null tenant still writes an empty column so the column count stays fixed.
      sb.append(tenant != null ? tenant : "").append(",");
    }
    sb.append(user).append(",");
    sb.append(fromCache).append(",");
    sb.append(CdMdxUtils.escapeForCSV(reportPath != null ? reportPath : "")).append(",");
    sb.append(CdMdxUtils.escapeForCSV(schemaName)).append(",");
    sb.append(CdMdxUtils.escapeForCSV(cubeName != null ? cubeName : "")).append(",");
    // Double.toString output, e.g. 1.5 or 0.001.
    sb.append(elapsedS).append(",");
    sb.append(CdMdxUtils.escapeForCSV(statement));
    sb.append("\n");
    return sb.toString();
  }
}
