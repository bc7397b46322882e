/*
 * Escapes double and single quotes as HTML entities for quoted attribute values; other characters
 * pass through unchanged.
 */
package rallemex.common.utils;

import org.apache.commons.lang.StringUtils;

public abstract class CdHtmlUtils {
  private static String[] ATTR_FROM = {"\"", "'"};
  private static String[] ATTR_TO = {"&quot;", "&#39;"};

  public static String escapeAttribute(String value){
    return StringUtils.replaceEach(value, ATTR_FROM, ATTR_TO);
  }
}
