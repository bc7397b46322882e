package rallemex.dorvefen.pub.authentication;

import rallemex.dorvefen.authentication.definition.OlapUserDefinition;
import rallemex.dorvefen.pub.authorization.OlapPermissionsException;
import rallemex.dorvefen.pub.common.IOlapProtocol;
import rallemex.dorvefen.pub.common.IOlapServiceConfiguration;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.pub.principal.OlapPrincipalPhoto;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.Nullable;

public interface IOlapAuthenticationService {

  /**
   * Key under which the service is stored in the servlet context.
   */
  String SERVLET_CONTEXT_KEY = "dorveFen.authenticationService";
  
  String getName ();
  
  /**
   * Configures the Authentication Service : as soon as the service is discovered, then lifecycle of the service is:
   * <UL>
   *  <LI>Any change in configuration parameters will trigger this method.</LI>
   *  <LI>If the service is renamed then <UL>
   *     <LI>{@link #shutdownNow()} against previously configured service,</LI>
   *     <LI>{@link #configure(IOlapServiceConfiguration)} against newly selected service.</LI></UL></LI>
   *  <LI>If the service is removed <UL>
   *    <LI> {@link #shutdownNow()} is called when authentication service is removed.
   *      The caller is refrained from any method calls after that.</LI></UL></LI>
   *  <LI>If the external state of the service is cleared using <I>AuthenticationApi</I> (see {@link #clearExternalData(String)}) :<UL>
   *     <LI>Caches are cleared. It is expected that the next method call will be one of the following :<UL>
   *        <LI>{@link #isUserDefinitionWithPassword()}, </LI>
   *        <LI>{@link #isEditable()}, </LI>
   *        <LI>{@link #getRevisionNumber()},</LI>
   *        <LI>{@link #getUserNames()},</LI>
   *        <LI>{@link #getSortedUserDefinitions()},</LI>
   *        <LI>{@link #getUserDefinitionByUUID(String)},</LI>
   *        <LI>{@link #getUserDefinitionByName(String)},</LI>
   *        <LI>{@link #authenticate(IOlapProtocol, HttpServletRequest, boolean, String, String, String)}.</LI></UL></LI></UL>
   * @param configuration configuration
   * @throws OlapAuthenticationServiceException if configuration fails
   */
  void configure(IOlapServiceConfiguration configuration ) throws OlapAuthenticationServiceException;

  /**
   * Called by AuthenticationApi when external storage (e.g. memory, database) should be cleared.
   * @param tenant tenant (or <code>null</code> if external storage is cleared for all tenants)
   */
  default void clearExternalData(@Nullable String tenant) {}

  /**
   * Shutdown service. If the service has to wait for external job to complete - this method should return pretty
   * quickly and schedule this external job on another shutdown safe thread.
   */
  void shutdownNow();

  /////////////////////////////// Authentication symantics

  /**
   * <p>
   * If not <code>null</code>, this parameter will replace default login page redirection URL on the logout.
   * I.e. dorveFen, upon protocol logout (that is from /login URL) will perform <i>redirect</i> on the URL returned by this
   * function (if non <code>null</code>).
   * 
   * <p>
   * Important : external URL for the protocol resource must be configured with context parameter
   * <i>rallemex.dorvefen.externalurl</i> in file <i>web.xml</i>
   * 
   * @return URL or <code>null</code> or "*" (as <code>null</code>)
   */
  @Nullable
  default String getLogoutRedirectUrl() {
    return null;
  }

  /**
   * Is the service based on user-definition with password (in this case user definitions are configurable via the standard user interface and
   * the states (active/suspended) of the user-definitions are considered for the authentication. In addition, if the authentication service user
   * definitions are <code>true</code> then the schema-level users definitions (if any) are considered (event for the administrative logins), otherwise
   * only the non-disabled schema-level users definitions are considered (to grant automatic access to anonymous users).
   * 
   * @return <code>true</code> if user-definitions are internally managed with passwords, <code>false otherwise</code>.
   */
  default boolean isUserDefinitionWithPassword() {
    return true;
  }

  /**
   * Returns <code>true</code> if the user name is a key for its user-definition (and login name) : case-sensitive otherwise <code>false</code>.
   * 
   * @return <code>true</code> if case sensitive user-names with unique-entry
   */
  boolean isUserNameCaseSensitive();

  /**
   * Default 0 applies no minimum length to passwords.
   */
  default int getPasswordMinLength() {
    return 0;
  }

  ////////////////////////////// User definition table

  /**
   * In a edit client-tool : <UL>
   *   <LI><code>false</code> : user interface used for the configuration of users definition should be disabled</LI>
   *   <LI><code>true</code> : user interface used for the configuration of users definition can be activated</LI></UL>
   * @return is the user definitions editable?
   */
  boolean isEditable();

  /**
   * Unique positive revision number (monotonically growing).
   * This revision number is required, if the authentication-service is configured in my-tenant-mode then this revision
   * number must be tenant-specific.
   * 
   * Revision number is incremented after each modifications to the user definitions, it is used for the cluster
   * synchronization of the user definitions.
   * 
   * The <code>-1</code> is reserved for delete.
   * 
   * @return the revision number of the user definition table (0 if the user-definition table is not revisioned).
   */
  default int getRevisionNumber() {
    return 0;
  }

  ///////////////////////////////////// All users APIs

  /**
   * In tenant mode, the user-names must be tenant-specific. If non tenant mode then the user-names must consider that the same
   * user-name can be duplicated across multiple tenants.
   * 
   * @return list of all user-names (case-preserving) for all tenants
   */
  List<String> getUserNames();
  
  /**
   * User definitions for the current user's tenant : that is the user-definition must be considered as unique otherwise duplication
   * will be expected in the login.
   * 
   * @return the list of user definitions (empty by default)
   */
  default List<OlapUserDefinition> getSortedUserDefinitions() {
    return new ArrayList<> ();
  }
    
  @Nullable
  default OlapUserDefinition getUserDefinitionByUUID ( String UUID ) {
    // may not be implemented
    return null;
  }

  /**
   * User definition for the current tenant.
   * @param userName user name (or <code>null</code>)
   * @return user definition (or <code>null</code> if the entry specified by <code>userName</code> is not found in the current tenant)
   */
  @Nullable
  default OlapUserDefinition getUserDefinitionByName(String userName) {
    // may not be implemented
    return null;
  }

  ////////////////////////////////////////////////////// User-content

  @Nullable
  OlapPrincipalPhoto getUserPhoto ( String userName );

  /**
   * Compares the principal's name against a user name; implementations should follow
   * isUserNameCaseSensitive.
   */
  boolean isSameUser ( OlapPrincipal principal, String userName );

  /**
   * Tells whether the given definition differs from what the service currently holds.
   */
  boolean isNewOrUpdated(IOlapUserDefinition userDefinition);

  /**
   * Refresh definitions using service specific criteria : or rebuild them, or no-operation if no modifications in the source.
   * 
   * @param definitions recorder
   * @throws OlapAuthenticationServiceException if reload failed
   */
  void refresh ( IOlapUserDefinitions definitions ) throws OlapAuthenticationServiceException;

  /**
   * Additionnal security tests on principals : typically it can consist in test-ing additional tokens attached during the saml
   * importation process.
   * 
   * @param request http request
   * @param principal principal
   * @return <code>true</code> if principal's authentication context is consistent with HTTP-REQUEST context.
   */
  default boolean assertPrincipal(HttpServletRequest request, OlapPrincipal principal) {
    return true;
  }

  /**
   * <P>
   * Authenticate user via transmitted parameters.
   * This method when called can consult the current state of the underlying user definitions, please note however that for performance
   * reasons caching is usually used for the storage. In this case the caching technology should be coded : a typical cache is a simple
   * hashmap that must be :<UL>
   *   <LI>"refresh" upon its method' calls if and only if it is necessary (after clear or modification event).</LI>
   *   <LI>thread safe if proposed APIs and UI clients are accessed in a multi-threads manner.</LI></UL>
   * </P>
   *
   * <P>
   * If passwords are transmitted, this method should consider that the password can be obfuscated. In this case it is up
   * to this method to determine whether the password is actually obfuscated, and also to deobfuscate the password if
   * necessary.
   * </P>
   *
   * @param protocol protocol
   * @param request http request
   * @param internalCall internal request (challenged request in particular)
   * @param login login
   * @param userName userName (k)
   * @param password password (k)
   * @return an authenticated user object or null if the authentication fails.
   */
  @Nullable("authentication failed")
  OlapPrincipal authenticate ( IOlapProtocol protocol, HttpServletRequest request,
                              boolean internalCall, @Nullable String login,
                              @Nullable String userName, @Nullable String password)

  throws OlapPermissionsException;

  /**
   * HTTP session logout.
   *
   * @param session session
   */
  default void logout ( HttpSession session ) {}
}
