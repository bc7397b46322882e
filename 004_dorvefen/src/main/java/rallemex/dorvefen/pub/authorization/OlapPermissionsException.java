package rallemex.dorvefen.pub.authorization;

import rallemex.common.babylon.CdBabylonService;

import java.io.Serializable;

/**
 * The user may not log in (e.g. missing role, too many users). The message is a translation tag
 * with its parameters.
 */
public class OlapPermissionsException extends Exception {
  private static final long serialVersionUID = 5237741929113566551L;

  private final String userName;

  private final String tag;

  private final Serializable[] params;

  public OlapPermissionsException(String userName, String tag, Serializable... params) {
    // The plain message is the tag and the user, e.g. "missingRole [user:u1]". getLocalizedMessage
    // gives the translated text.
    super(tag + " [user:" + userName + "]");
    this.userName = userName;
    this.tag = tag;
    // The params array is kept as given, not copied.
    this.params = params;
  }

  public String getUserName() {
    return userName;
  }

  public String getLocalizedMessage(CdBabylonService babylon) {
    return babylon.translate(tag, params);
  }
}
