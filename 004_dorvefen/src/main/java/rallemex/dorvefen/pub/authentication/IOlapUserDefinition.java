package rallemex.dorvefen.pub.authentication;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A user as defined for an authentication service.
 */
public interface IOlapUserDefinition {

  @Nullable
  String getUUID();

  @Nullable
  String getName();

  /**
   * Only whether a password is defined; the password itself is not exposed.
   */
  boolean hasPassword();

  @Nullable
  List<String> getRoles();
}
