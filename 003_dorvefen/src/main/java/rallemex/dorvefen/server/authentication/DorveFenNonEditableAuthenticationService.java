package rallemex.dorvefen.server.authentication;

import rallemex.dorvefen.pub.authentication.DorveFenAbstractAuthenticationService;
import rallemex.dorvefen.pub.authentication.IOlapUserDefinition;
import rallemex.dorvefen.pub.authentication.IOlapUserDefinitions;

import java.util.ArrayList;
import java.util.List;

/**
 * An authentication service whose users are not defined (nor edited) in the server.
 */
public abstract class DorveFenNonEditableAuthenticationService extends DorveFenAbstractAuthenticationService {

  /**
   * User names are compared as given, so "Alice" and "alice" are different users.
   */
  @Override
  public boolean isUserNameCaseSensitive() {
    return true;
  }

  @Override
  public boolean isEditable() {
    return false;
  }

  /**
   * There are no user definitions in the server: a new empty list on each call.
   */
  @Override
  public List<String> getUserNames() {
    return new ArrayList<>();
  }

  /**
   * Nothing is stored here, so no definition is ever new or updated.
   */
  @Override
  public boolean isNewOrUpdated(IOlapUserDefinition definition) {
    return false;
  }

  @Override
  public void refresh(IOlapUserDefinitions definitions) {
    // no user definitions
  }
}
