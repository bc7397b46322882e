package rallemex.dorvefen.request.request;

/**
 * The front end a request comes from (shown in the monitoring).
 */
public enum DorveFenRequestCategory {
  GVI,
  GWT,
  UX,
  XMLA,
  PRINT,
  OTHER
}
