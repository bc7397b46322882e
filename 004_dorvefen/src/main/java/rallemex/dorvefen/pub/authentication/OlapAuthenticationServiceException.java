package rallemex.dorvefen.pub.authentication;

import java.util.ArrayList;
import java.util.List;

/**
 * The authentication service could not be configured. When fatal, the service cannot be used at
 * all; otherwise it works without the definitions reported by getErrors().
 */
public class OlapAuthenticationServiceException extends Exception {
  private static final long serialVersionUID = -2394611719211843557L;

  private final boolean fatal;

  private final List<String> errors;

  /**
   * Without detailed errors, getErrors returns an empty list.
   */
  public OlapAuthenticationServiceException(boolean fatal, String message) {
    super(message);
    this.fatal = fatal;
    this.errors = new ArrayList<>();
  }

  public OlapAuthenticationServiceException(boolean fatal, String message, Throwable cause) {
    super(message, cause);
    this.fatal = fatal;
    this.errors = new ArrayList<>();
  }

  /**
   * The errors are appended to the message through the list's toString, e.g. "bad config [e1,
   * e2]". They are copied, so later changes to the caller's list do not show.
   */
  public OlapAuthenticationServiceException(boolean fatal, String message, List<String> errors) {
    super(message + " " + errors);
    this.fatal = fatal;
    this.errors = new ArrayList<>(errors);
  }

  public boolean isFatal() {
    return fatal;
  }

  public List<String> getErrors() {
    return errors;
  }
}
