package rallemex.dorvefen.pub.authorization;

import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinitions;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.role.OlapRolePermissions;
import rallemex.dorvefen.contextual.OlapContextualBigException;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.pub.authentication.OlapAuthenticationServiceException;
import rallemex.dorvefen.pub.common.IOlapServiceConfiguration;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.request.log.OlapRequestId;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Gives the permissions of the roles (authorization service).
 */
public interface IOlapPermissionsService {

  /**
   * Configures this service alone. Settings that depend on other services belong in configureEx,
   * which is called once all are configured.
   */
  void configure(IOlapServiceConfiguration configuration) throws OlapAuthenticationServiceException;

  /**
   * Called once every service is configured.
   */
  void configureEx(IOlapServiceConfiguration configuration) throws OlapAuthenticationServiceException;

  void shutdownNow();

  /**
   * Called once configured (before any role is set up).
   */
  default void setupOnConfigured() {
  }

  /**
   * Sets up the roles of the definitions read at startup; the roles on error are not available and
   * their errors are thrown once the others are set up.
   */
  void setupApplicationsPermissionsOnStartup(OlapRequestId requestId, OlapRoleDefinitions definitions) throws OlapContextualBigException;

  /**
   * Logs the roles whose dashboards permissions are on error.
   */
  void reportDashboardsPermissionsOnStartup(OlapRequestId requestId);

  /**
   * Logs the roles whose documents permissions are on error.
   */
  void reportDocsPermissionsOnStartup(OlapRequestId requestId);

  /**
   * Replaces the roles by the definitions; false (errors reported to the request) when they are
   * not all valid.
   */
  boolean applyPermissions(OlapEngineRequestContext context, OlapRoleDefinitions definitions);

  /**
   * Throws when the principal's role cannot be used (e.g. OlapMissingRoleException).
   */
  void checkUserRole(OlapPrincipal principal) throws OlapPermissionsException;

  /**
   * The applications permissions of the principal's role (the user count of the role is checked).
   */
  OlapRoleApplicationPermissions authorizeUserForApplications(OlapPrincipal principal) throws OlapMaxUserExceededException, OlapMissingRoleException;

  /**
   * Still available after setupOnStartupError, since the administrator role is the one that
   * remains.
   */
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

  /**
   * The permissions of the roles in use: those of the roles definitions and those created on the
   * fly.
   */
  List<OlapRolePermissions> getAllRolePermissions();

  /**
   * Drops the permissions of that role created on the fly (created again at its next use); false
   * when no role of that name was created on the fly.
   */
  boolean deleteOnTheFlyRolePermissions(String roleName);

  /**
   * Drops the permissions of every role created on the fly.
   */
  void deleteAllOnTheFlyRolePermissions();
}
