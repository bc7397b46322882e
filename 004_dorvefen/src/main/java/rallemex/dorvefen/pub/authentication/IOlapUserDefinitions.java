package rallemex.dorvefen.pub.authentication;

import java.util.List;

/**
 * The users definitions given to an authentication service (see refresh).
 */
public interface IOlapUserDefinitions {

  /**
   * All the users definitions, given to the service at once.
   */
  List<? extends IOlapUserDefinition> getDefinitions();
}
