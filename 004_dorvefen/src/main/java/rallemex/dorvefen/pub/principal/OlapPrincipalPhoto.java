package rallemex.dorvefen.pub.principal;

import java.io.Serializable;
import java.util.Base64;

/**
 * A user picture: its MIME type and bytes.
 */
public class OlapPrincipalPhoto implements Serializable {
  private static final long serialVersionUID = 2240851036010563581L;

  /**
   * A 1x1 transparent GIF, for users without a picture.
   */
  public static final OlapPrincipalPhoto BLANK = new OlapPrincipalPhoto("image/gif",
      Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7"));

  private final String contentType;

  private final byte[] content;

  public OlapPrincipalPhoto(String contentType, byte[] content) {
    this.contentType = contentType;
    // The array is kept as given and getContent returns it as is: callers must not modify it,
    // since BLANK's bytes are shared by every user without a picture.
    this.content = content;
  }

  public String getContentType() {
    return contentType;
  }

  public byte[] getContent() {
    return content;
  }
}
