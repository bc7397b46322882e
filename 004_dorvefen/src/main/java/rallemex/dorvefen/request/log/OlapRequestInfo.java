package rallemex.dorvefen.request.log;

import org.jetbrains.annotations.Nullable;

/**
 * What the request tracker and the loggers need to know about a request.
 */
public class OlapRequestInfo {

  private final OlapRequestId requestId;

  @Nullable
  private final OlapChattyRequest chattyRequest;

  @Nullable
  private final OlapRequestVerbosity verbosity;

  public OlapRequestInfo(OlapRequestId requestId, @Nullable OlapChattyRequest chattyRequest, @Nullable OlapRequestVerbosity verbosity) {
    this.requestId = requestId;
    this.chattyRequest = chattyRequest;
    this.verbosity = verbosity;
  }

  public OlapRequestId getRequestId() {
    return requestId;
  }

  /**
   * Returns the chatty setting itself, null when the request gives none.
   */
  @Nullable
  public OlapChattyRequest isChattyRequest() {
    return chattyRequest;
  }

  @Nullable
  public OlapRequestVerbosity getVerbosity() {
    return verbosity;
  }

  @Override
  public String toString() {
    // Shape: type name, dash, request id, then the client UUID in parentheses. Every tracker log
    // line for a request starts with it.
    return requestId.getRequestTypeName() + "-" + requestId + " (" + requestId.getClientUUID() + ")";
  }
}
