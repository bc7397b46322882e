package rallemex.dorvefen.server.bigbrother.reporter;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDateTime;

/**
 * One audit record (a line of an audit CSV file).
 */
public abstract class IcBigBrotherAuditData {

  /**
   * First CSV column; the legal audit reporter gives consecutive values per file and resumes after
   * the last one on restart.
   */
  protected final long uid;
  private final LocalDateTime timestamp;
  @Nullable
  protected final String tenant;
  protected final String user;

  protected IcBigBrotherAuditData(long uid, LocalDateTime timestamp, @Nullable String tenant, String user) {
    this.uid = uid;
    this.timestamp = timestamp;
    this.tenant = tenant;
    this.user = user;
  }

  public long getUid() {
    return uid;
  }

  public LocalDateTime getTimestamp() {
    return timestamp;
  }

  /**
   * The CSV line (with its end of line) of the record.
   */
  public abstract String format(boolean withMultiTenant);
}
