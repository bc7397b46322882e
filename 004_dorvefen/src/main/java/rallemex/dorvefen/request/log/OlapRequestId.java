/*
 * Issues request identifiers from a process-wide counter starting at 1, each paired with a request
 * type and a client UUID that defaults to a random one. A caller parks an id on the current thread
 * with setThreadRequestId. One later getThreadRequestId call on that same thread takes it back,
 * clears the slot and may replace the client UUID.
 */
package rallemex.dorvefen.request.log;

import rallemex.common.utils.CdStringUtils;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.Nullable;

public class OlapRequestId {

  private static final AtomicLong uid = new AtomicLong(1);
  private static ThreadLocal<OlapRequestId> __threadRequestId = new ThreadLocal<>();
  private final OlapRequestType requestType;
  private final long requestId;
  private String clientUUID;

  private OlapRequestId(OlapRequestType requestType, long requestId) {
    this(requestType, requestId, UUID.randomUUID().toString());
  }

  private OlapRequestId(OlapRequestType requestType, long requestId, String clientUUID) {
    this.requestType = requestType;
    this.requestId = requestId;
    this.clientUUID = clientUUID;
  }

  public static OlapRequestId next(OlapRequestType requestType) {
    // getAndIncrement keeps ids unique across threads: the first call gets 1, the next 2.
    final long value = uid.getAndIncrement();
    return new OlapRequestId(requestType, value);
  }

  public static OlapRequestId next(OlapRequestType requestType, String clientUUID) {
    final long value = uid.getAndIncrement();
    return new OlapRequestId(requestType, value, clientUUID);
  }

  public static void setThreadRequestId(OlapRequestId id) {
    __threadRequestId.set(id);
  }

  public static OlapRequestId getThreadRequestId(@Nullable String clientUUID) {
    final OlapRequestId id = __threadRequestId.get();
    if (id == null) {
      // Reached when no id was set on this thread, or an earlier call already took and cleared it.
      throw new RuntimeException("internal error: inconsistent request ID setup");
    } else {
      __threadRequestId.set(null);
      if (CdStringUtils.isNotEmpty(clientUUID)) {
        id.clientUUID = clientUUID;
      }
      return id;
    }
  }

  public OlapRequestType getRequestType() {
    return requestType;
  }

  public String getRequestTypeName() {
    return requestType.name();
  }

  public long getId() {
    return requestId;
  }

  public String getClientUUID() {
    return clientUUID;
  }

  @Override
  public String toString() {
    return "" + requestId;
  }
}
