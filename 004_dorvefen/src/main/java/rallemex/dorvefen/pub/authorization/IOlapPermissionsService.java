package rallemex.dorvefen.pub.authorization;

import rallemex.dorvefen.authorization.permissions.role.OlapRolePermissions;
import rallemex.dorvefen.pub.authentication.OlapAuthenticationServiceException;
import rallemex.dorvefen.pub.common.IOlapServiceConfiguration;
import rallemex.dorvefen.pub.principal.OlapPrincipal;

import org.jetbrains.annotations.Nullable;

/**
 * Gives the permissions of the roles (authorization service).
 */
public interface IOlapPermissionsService {

  void configure(IOlapServiceConfiguration configuration) throws OlapAuthenticationServiceException;

  /**
   * Called once every service is configured.
   */
  void configureEx(IOlapServiceConfiguration configuration) throws OlapAuthenticationServiceException;

  void shutdownNow();

  /**
   * Throws when the principal's role cannot be used (e.g. OlapMissingRoleException).
   */
  void checkUserRole(OlapPrincipal principal) throws OlapPermissionsException;

  /**
   * Null when the role is unknown.
   */
  @Nullable
  OlapRolePermissions getRolePermissions(String roleName);
}
