/*
 * Turns the MSAL authentication result that AzureADB2C_SessionManagementHelper keeps for the
 * request into a dorveFen principal. authenticate reads the ID token's name, locale and oid claims
 * in setupAzureUser, asks the Graph helper for the user's group object IDs, maps those groups to
 * role names in setupRoleNames and builds the principal in setupPrincipal, returning null at any
 * failed step. configure must run first, since it sets the role provider, admin group OID and
 * default locale that these steps read. User listing, photos, editing and refresh are not
 * supported: they return empty or fixed values.
 */
package rallemex.dorvefen.server.authentication.azureadb2c;

import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;

import rallemex.common.utils.CdLocaleUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.authentication.IOlapAuthenticationService;
import rallemex.dorvefen.pub.authentication.IOlapUserDefinition;
import rallemex.dorvefen.pub.authentication.IOlapUserDefinitions;
import rallemex.dorvefen.pub.authentication.OlapAuthenticationServiceException;
import rallemex.dorvefen.pub.authorization.IOlapRoleDefinitionProvider;
import rallemex.dorvefen.pub.common.IOlapProtocol;
import rallemex.dorvefen.pub.common.IOlapServiceConfiguration;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.pub.principal.OlapPrincipalPhoto;
import rallemex.dorvefen.pub.principal.OlapRegularPrincipal;
import rallemex.dorvefen.server.authentication.azureadb2c.microsoft.AzureADB2C_AuthHelper;
import rallemex.dorvefen.server.authentication.azureadb2c.microsoft.AzureADB2C_SessionManagementHelper;
import rallemex.dorvefen.server.authentication.azureadb2c.microsoft.graph.MSGraphAPI_Helper;
import rallemex.dorvefen.server.authentication.azureadb2c.microsoft.graph.MSGraphUserInfo;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.Nullable;

/** 
 * Azure AD B2C Authentication Service
 */ 
public class AzureADB2CAuthenticationService
implements IOlapAuthenticationService {

	/**
	 * Configuration key for the group object ID whose members get the administrator role.
	 */
	public static final String ADMIN_GROUP_OID_PARAM = "ic3.admin.group.oid";
	
	/**
	 * Configuration key for the locale name used when the ID token carries no usable locale.
	 */
	public static final String DEFAULT_LOCALE_PARAM = "ic3.default.locale";
	
	protected final MSGraphAPI_Helper helper;
	
	/**
	 * Read by setupRoleNames and setupPrincipal; null until configure runs.
	 */
	protected IOlapRoleDefinitionProvider roleDefinitions;
	
	protected @Nullable String adminGroupOID;
	
	protected @Nullable Locale defaultLocale;

	public AzureADB2CAuthenticationService() {
		this.helper = new MSGraphAPI_Helper();
	}

	@Override
	public void configure(IOlapServiceConfiguration configuration)
	throws OlapAuthenticationServiceException {
		
		OlapLoggers.AUTHENTICATION.info("[auth] configure Azure AD B2C Authentication Service");
		// Cast without a check: the property must hold an IOlapRoleDefinitionProvider, or a
		// ClassCastException ends configuration.
		roleDefinitions
			= (IOlapRoleDefinitionProvider) configuration.getConfigurationProperty("ic3roleDefinitions");
		
		adminGroupOID = configuration.getConfigurationStringProperty(ADMIN_GROUP_OID_PARAM, null);
		
		String defaultLocaleName 
		 = configuration.getConfigurationStringProperty(DEFAULT_LOCALE_PARAM, null);
		
		// An empty or absent locale name leaves defaultLocale as it was, null on a new instance.
		if ( CdStringUtils.isNotEmpty(defaultLocaleName) ) {
			defaultLocale = CdLocaleUtils.fromName(defaultLocaleName);
		}
		OlapLoggers.AUTHENTICATION.info("[auth]     admin group OID : " + adminGroupOID);
		OlapLoggers.AUTHENTICATION.info("[auth] default locale name : " + defaultLocaleName);
		OlapLoggers.AUTHENTICATION.info("[auth]      default locale : " + defaultLocale);
		// The Graph helper gets the same configuration; it must be configured before
		// setupAzureUser calls helper.userInfo.
		helper.configure(configuration);
	}
	
	@Override
	public void shutdownNow() {
	}
	
	@Override
	public boolean isUserNameCaseSensitive() {
		// Fixed to true, so isSameUser compares names exactly.
		return true;
	}
	
	@Override
	public String getName() {
		return "Keycloak";
	}
	
	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public @Nullable OlapPrincipalPhoto getUserPhoto(final String user) {
		return null;
	}
	
	@Override
	public List<String> getUserNames() {
		// No user list is kept here; each call returns a new, empty list.
		return new ArrayList<>();
	}
	
	@Override
	public boolean isSameUser(
			final OlapPrincipal principal,
			final String userName) {	
		final String principalName = principal.getName();
		// With isUserNameCaseSensitive fixed to true only the exact comparison runs, so "Ann" and
		// "ann" are different users.
		if ( isUserNameCaseSensitive() ) {
			return principalName.equals(userName);
		}
		return principalName.equalsIgnoreCase(userName);
	}

	@Override
	public void refresh(final IOlapUserDefinitions userDefinitions) {
		// --nothing
	}

	@Override
	public boolean isNewOrUpdated(final IOlapUserDefinition definition) {
		return false;
	}

	/**
	 * username, password, roleName and allowAnonymousLogon are not used: the identity comes only
	 * from the stored MSAL result, and each failed step yields null rather than an exception.
	 */
	@Override
	public @Nullable OlapPrincipal authenticate(
			final IOlapProtocol protocol,
			final HttpServletRequest request,
			final boolean allowAnonymousLogon,
			final @Nullable String username,
			final @Nullable String password,
			final @Nullable String roleName) {
		
		if ( OlapLoggers.AUTHENTICATION.isDebugEnabled() ) {
			OlapLoggers.AUTHENTICATION.debug("[auth] Azure AD B2C  auth. started");
		}
		
 		final IAuthenticationResult authResult 
 		 = AzureADB2C_SessionManagementHelper.getAuthResultEx(request);
 		
 		// Without an auth result there is nothing to read claims from, so the call fails here.
 		if ( authResult == null ) {
 			OlapLoggers.AUTHENTICATION.error("[auth] missing Azure AD B2C auth result");
 			return null;
 		}
 		
 		// --retrieve the user
 		final AzureADB2CUser user 
 		 = setupAzureUser(request, authResult);
 		
 		if ( user == null ) {
 			OlapLoggers.AUTHENTICATION.error("[auth] Azure AD B2C authentication failed");
 			return null;
 		}
 		
 		// --build the principal
 		final OlapPrincipal principal 
 		 = setupPrincipal(request, user);

 		return principal;
	}
	
	/**
	 * Parses the ID token's claims and reads "name" (required), "extension_ic3_locale" (optional)
	 * and "oid", then fetches the user's groups through Graph. Only ParseException is caught and
	 * turned into null; other runtime errors reach the caller of authenticate.
	 */
	protected @Nullable AzureADB2CUser setupAzureUser(
			final HttpServletRequest request,
			final IAuthenticationResult authResult) {
		
		try {
			
			JWTClaimsSet idClaims 
			 = JWTParser.parse(authResult.idToken()).getJWTClaimsSet();
			 
			String name = idClaims.getStringClaim("name");
	    	String localeName = idClaims.getStringClaim("extension_ic3_locale");
	    	
		    if ( CdStringUtils.isEmpty(name) ) {
				OlapLoggers.AUTHENTICATION.error("[auth] Azure AD B2C: missing user name from id-token");
				return null;
			}	
		    
		    // setupLocale never throws; it falls back to defaultLocale, which may be null.
		    Locale locale = setupLocale(localeName);
		    
	    	/// if you want info about the user or its groups (beyond name of course)
	    	final String userId = idClaims.getStringClaim("oid");
	    	
	    	// ---fetch other user information
	    	
	    	final MSGraphUserInfo userInfo
	    	 = helper.userInfo(userId);
	    	
	    	// Without Graph data there are no groups and so no roles, so the user is rejected here
	    	// rather than in setupPrincipal.
	    	if ( userInfo == null ) {
	    		OlapLoggers.AUTHENTICATION.error("[auth] Azure AD B2C: missing user info");
	    		return null;
	    	}
	    	
	    	// Unknown groups are dropped, so this list may be empty, which setupPrincipal rejects.
	    	final List<String> roles
	    	 = setupRoleNames(userInfo.groups());
	    	
	    	return new AzureADB2CUser(name, roles, locale);
			
		} catch ( ParseException ex ) {
			
			OlapLoggers.AUTHENTICATION.error("[auth] could not extract the Azure AD B2C user information", ex);
			return null;
		}
		
	}
	
	/**
	 * Returns the locale CdLocaleUtils builds from the claim, or defaultLocale when the claim is
	 * empty or yields null; e.g. a claim "fr" that parses gives that locale, while an empty claim
	 * gives defaultLocale. Any Throwable from parsing or logging also falls back to defaultLocale.
	 */
	private Locale setupLocale(final @Nullable String name) {
		
		try {
			
			// ---setup user locale
			
			Locale locale = null;
			OlapLoggers.AUTHENTICATION.debug("[auth] Azure AD B2C id.extension_ic3_locale [" + name + "]");
			if ( CdStringUtils.isNotEmpty(name) ) {
				locale = CdLocaleUtils.fromName(name);
				if ( locale != null ) {
					OlapLoggers.AUTHENTICATION.debug("[auth] Azure AD B2C id.extension_ic3_locale [" + name + "] : " + locale);
				}
			}
			
			if ( locale == null ) {
				OlapLoggers.AUTHENTICATION.debug("[auth] Azure AD B2C using default locale : " + this.defaultLocale);
			}
			return locale != null ? locale : this.defaultLocale;
			
		} catch ( Throwable ex ) {
			
			OlapLoggers.AUTHENTICATION.error("[auth] Azure AD B2C locale setup error [using:" + this.defaultLocale + "]", ex);
			return this.defaultLocale;
		}
	}
	
	/**
	 * Maps each group object ID to a role name: the configured admin group OID maps to the
	 * "administrator" role definition, and every other OID is looked up as a role name itself and
	 * kept only if a definition exists. Order follows groupOIDs and duplicates are kept; a null
	 * list gives an empty one. Example: with adminGroupOID "A", groups ["A", "x"] where no role
	 * "x" exists give only the administrator role's name.
	 */
	@SuppressWarnings("ConstantConditions")
	private List<String> setupRoleNames(final List<String> groupOIDs) {
		
		final List<String> roleNames = new ArrayList<>();

		if ( groupOIDs != null ) {
			for ( int ii = 0; ii < groupOIDs.size(); ii = ii + 1 ) { 
				final String oid = groupOIDs.get(ii);
				final OlapRoleDefinition role; 
				// adminGroupOID is checked for emptiness first, so an unset admin group never
				// matches and the equals call cannot throw.
				if ( CdStringUtils.isNotEmpty(this.adminGroupOID) && this.adminGroupOID.equals(oid) ) {
					role = roleDefinitions.getRoleDefinitionByName("administrator");
					if ( role != null ) {
						roleNames.add(role.getName());
					} else {
						// The admin group matched but no "administrator" role is defined, so this
						// group adds nothing.
						OlapLoggers.AUTHENTICATION.warn("[auth] Azure AD B2C: unexpected Admin Group Object Id [" + this.adminGroupOID + "]");
					}
				} else {
					role = roleDefinitions.getRoleDefinitionByName(oid);
					if ( role != null ) {
						roleNames.add(role.getName());
					}
				}
			}
		}
		
		return roleNames;
	}
	
	/**
	 * Picks the principal's role from the mapped names: an empty list gives null, an
	 * "administrator" entry wins over any others, and otherwise exactly one role must be present
	 * and defined. Example: ["administrator", "viewer"] gives an administrator principal, while
	 * ["viewer", "editor"] gives null.
	 */
	protected OlapPrincipal setupPrincipal(
			final HttpServletRequest request,
			final AzureADB2CUser user) {
		
		final List<String> roles = user.getRoles();

		if ( roles.isEmpty() ) {
			OlapLoggers.AUTHENTICATION.error("[auth] Azure AD B2C: missing role for user [" + user.getName() + "]");
			return null;
		}
		
		final OlapRegularPrincipal principal;
		if ( roles.contains("administrator") ) {
			principal = new OlapRegularPrincipal(user.getName(), "administrator", user.getLocale());
		} else {
			if ( roles.size() > 1 ) {
				OlapLoggers.AUTHENTICATION.error("[auth] Azure AD B2C: multiple roles for user [" + user.getName() + "] : " + roles.toString());
				return null;
			}
			
			final String roleName = roles.get(0);
			// Looked up again to get the description; a name that does not resolve rejects the
			// user.
			final OlapRoleDefinition roleDefinition = roleDefinitions.getRoleDefinitionByName(roleName);
			if ( roleDefinition == null ) {
				OlapLoggers.AUTHENTICATION.error("[auth] Azure AD B2C: unknown dorveFen role [" + roleName + "] for user [" + user.getName() + "]");
				return null;
			}
			
			final String roleDescription = roleDefinition.getDescription();
			principal = new OlapRegularPrincipal(null, user.getName(), roleName, roleDescription, user.getLocale());
		}
		
		OlapLoggers.AUTHENTICATION.debug("[auth] Azure AD B2C: auth. completed ["
			 + principal.getName() + "] ["
			 + principal.getRoleName() + "] ["
			 + principal.getRoleDescription() + "] ["
			 + principal.getLocale() + "]");
		return principal;
	}
	
	@Override
	public void logout(final HttpSession session) {
		if ( OlapLoggers.AUTHENTICATION.isDebugEnabled() ) {
			OlapLoggers.AUTHENTICATION.debug("[auth] Azure AD B2C logout HTTP session [" + session.getId() + "]");
		}
		// The auth helper is kept per session; a session that never signed in has none, so logout
		// then does nothing beyond the debug log.
		final AzureADB2C_AuthHelper authHelper 
		 = AzureADB2C_SessionManagementHelper.getAuthHelper(session);
		if ( authHelper != null ) {
			authHelper.signout(session);
		}
	}
}
