package rallemex.dorvefen.fs;

import rallemex.common.collection.CdStrPair;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A link: a root URL and one parameter (e.g. the path of a report), as "root?name=value".
 */
public class OlapPathX {

  private final OlapPath root;

  private final CdStrPair param;

  public OlapPathX(OlapPath root, CdStrPair param) {
    this.root = root;
    this.param = param;
  }

  public OlapPath getRoot() {
    return root;
  }

  public CdStrPair getParam() {
    return param;
  }

  public String toURL() {
    // Only the parameter is URL-encoded as UTF-8, and the root is used as its toURL() gives it. A
    // name "path" with value "a b/c" gives "root?path=a+b%2Fc".
    return root.toURL() + "?" + URLEncoder.encode(param.fst, StandardCharsets.UTF_8) + "="
        + URLEncoder.encode(param.snd, StandardCharsets.UTF_8);
  }

  @Override
  public String toString() {
    return toURL();
  }
}
