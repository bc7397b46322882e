package rallemex.dorvefen.request.request;

public enum DorveFenRequestType {
  /**
   * The GVI cancellation in the status manager skips only GVI_CANCEL_ACTIVE_REQUESTS requests.
   */
  OTHER,
  /** a request cancelling the active requests of a window/widget: never cancelled itself */
  GVI_CANCEL_ACTIVE_REQUESTS
}
