package rallemex.dorvefen.pub.common;

/**
 * The protocol (front end) a request came in through.
 */
public enum IOlapProtocol {
  GVI,
  GWT,
  XMLA,
  DOC,
  UX_API,
  REST_API,
  /** not applicable (e.g. a login form) */
  NA
}
