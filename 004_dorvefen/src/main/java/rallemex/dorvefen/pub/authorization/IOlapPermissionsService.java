package rallemex.dorvefen.pub.authorization;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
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
   * The applications permissions of the principal's role (the user count of the role is checked).
   */
  OlapRoleApplicationPermissions authorizeUserForApplications(OlapPrincipal principal) throws OlapMaxUserExceededException, OlapMissingRoleException;

  OlapRolePermissions getAdministratorRolePermissions();

  /**
   * The roles could not be set up: only the administrator role remains.
   */
  void setupOnStartupError();

  /**
   * Null when the role is unknown.
   */
  @Nullable
  OlapRolePermissions getRolePermissions(String roleName);
}
