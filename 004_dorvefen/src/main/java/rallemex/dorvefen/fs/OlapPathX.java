package rallemex.dorvefen.fs;

import rallemex.common.collection.CdStrPair;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A link: a root URL and one parameter (e.g. the path of a report), as "root?name=value".
 */
public class OlapPathX {

  private final String rootUrl;

  private final CdStrPair param;

  public OlapPathX(String rootUrl, CdStrPair param) {
    this.rootUrl = rootUrl;
    this.param = param;
  }

  public String getRootUrl() {
    return rootUrl;
  }

  public CdStrPair getParam() {
    return param;
  }

  public String toURL() {
    return rootUrl + (rootUrl.contains("?") ? "&" : "?") + URLEncoder.encode(param.fst, StandardCharsets.UTF_8) + "="
        + URLEncoder.encode(param.snd, StandardCharsets.UTF_8);
  }

  @Override
  public String toString() {
    return toURL();
  }
}
