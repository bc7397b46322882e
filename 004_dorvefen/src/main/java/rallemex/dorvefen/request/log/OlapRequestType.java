package rallemex.dorvefen.request.log;

/**
 * The channel a request came in through.
 */
public enum OlapRequestType {
  /**
   * DorveFenRequestCategory has its own names, PRINT and OTHER, and no OAUTH or DOCS.
   */
  GVI,
  GWT,
  UX,
  XMLA,
  /** printing */
  PRT,
  OAUTH,
  DOCS
}
