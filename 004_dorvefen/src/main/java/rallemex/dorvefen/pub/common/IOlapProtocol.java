package rallemex.dorvefen.pub.common;

/**
 * The protocol (front end) a request came in through.
 */
public interface IOlapProtocol {

  IOlapProtocol GVI = Protocol.GVI;
  IOlapProtocol GWT = Protocol.GWT;
  IOlapProtocol XMLA = Protocol.XMLA;
  IOlapProtocol DOC = Protocol.DOC;
  IOlapProtocol UX_API = Protocol.UX_API;
  IOlapProtocol REST_API = Protocol.REST_API;
  /** not applicable (e.g. a login form) */
  IOlapProtocol NA = Protocol.NA;

  String name();

  enum Protocol implements IOlapProtocol {
    GVI,
    GWT,
    XMLA,
    DOC,
    UX_API,
    REST_API,
    NA
  }
}
