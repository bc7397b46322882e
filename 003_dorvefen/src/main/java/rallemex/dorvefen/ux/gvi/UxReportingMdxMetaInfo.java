package rallemex.dorvefen.ux.gvi;

import rallemex.dorvefen.ux.common.reply.payload.UxReplyPayload;

import java.util.List;
import java.util.Map;

/**
 * What the MDX editors of the reporting need: the functions, and the documentation links of the
 * functions, cell properties and other MDX features.
 */
@SuppressWarnings("unused")
public class UxReportingMdxMetaInfo extends UxReplyPayload {

  /**
   * The fields are private and have no getters, so their values leave only through the payload.
   * Renaming one changes the reply.
   */
  private final String rootURL;
  private final List<String> functions;
  private final Map<String, String> functionsLinks;
  private final Map<String, String> cellProperties;
  private final Map<String, String> customLinks;

  public UxReportingMdxMetaInfo(String rootURL, List<String> functions, Map<String, String> functionsLinks,
                                Map<String, String> cellProperties, Map<String, String> customLinks) {
    this.rootURL = rootURL;
    this.functions = functions;
    this.functionsLinks = functionsLinks;
    this.cellProperties = cellProperties;
    this.customLinks = customLinks;
  }
}
