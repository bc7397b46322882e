/*
 * Holds one audit record of a report being opened and prints it as a CSV line laid out like the
 * header from HEADER. Both add the tenant column only when their multi-tenant flag is true, so a
 * file's header and its lines must be built with the same flag.
 */
package rallemex.dorvefen.server.bigbrother.reporter;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.common.utils.CdStringUtils;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDateTime;
import org.joda.time.format.ISODateTimeFormat;

public class IcBigBrotherAuditOpenReportData extends IcBigBrotherAuditData {

  ///////////////////////////////////////////////////////////////////////////

  private final String reportPath;

  ///////////////////////////////////////////////////////////////////////////

  public static String HEADER(boolean withMultiTenant) {
    String tenant = "";
    if (withMultiTenant) {
      tenant = ",TENANT_NAME";
    }
    return "UID,TIMESTAMP" + tenant + ",USER_NAME,REPORT_PATH\n";
  }

  public IcBigBrotherAuditOpenReportData(long uid, LocalDateTime time, @Nullable String tenant, String user, String reportPath, String reportName) {
    super(uid, time, tenant, user);

    // The stored path joins folder and name with one slash and drops a single leading slash:
    // folder "/sales" with name "Q1" gives "sales/Q1", while an empty folder gives just "Q1".
    String fullName = "";
    if (CdStringUtils.isEmpty(reportPath)) {
      fullName = reportName;
    } else {
      if (reportPath.startsWith("/")) {
        fullName = reportPath.substring(1);
      } else {
        fullName = reportPath;
      }
      fullName = fullName + "/" + reportName;
    }
    this.reportPath = fullName;
  }

  @Override
  public String format(boolean withMultiTenant) {
    StringBuilder sb = new StringBuilder();
    LocalDateTime timestamp = getTimestamp();
    sb.append(uid);
    sb.append(",");
    sb.append(ISODateTimeFormat.dateTime().print(timestamp));
    sb.append(",");
    if (withMultiTenant) {
      sb.append(tenant != null ? tenant : "");
      sb.append(",");
    }
    sb.append(user);
    sb.append(",");
    // Only the report path is CSV-escaped; the user and tenant are written as they are.
    sb.append(CdMdxUtils.escapeForCSV(reportPath));
    sb.append("\n");
    return sb.toString();
  }

}
