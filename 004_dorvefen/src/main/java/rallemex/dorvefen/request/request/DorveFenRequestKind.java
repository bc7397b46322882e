package rallemex.dorvefen.request.request;

/**
 * What a request mainly does (shown in the monitoring).
 */
public enum DorveFenRequestKind {
  /**
   * OTHER covers requests that are none of a load, an MDX or an SQL request.
   */
  LOAD,
  MDX,
  SQL,
  OTHER
}
