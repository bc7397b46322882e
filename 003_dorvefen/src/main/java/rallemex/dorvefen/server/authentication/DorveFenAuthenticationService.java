/*
 * Loads user definitions from an XML users file into an in-memory map keyed by user name, and
 * authenticates requests against that map, either by name and password or by a user name read from
 * a configured HTTP header. configure reads the header, consistency and password-hash settings
 * first, then, under the lock, parses the file, validates each entry through addUser and
 * increments revisionNumber. refresh validates a new set of definitions in a separate map and only
 * then swaps its contents into the live map. Every access to the map goes through getOrCreateUsers
 * under the same lock. The map's hashing strategy depends on caseInsensitive, so configure must
 * set that flag before the map is first created; until then isUserNameCaseSensitive throws.
 */
package rallemex.dorvefen.server.authentication;

import rallemex.common.security.CdPasswordHash;
import rallemex.common.utils.CdLocaleUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.utils.CdTimeUtils;
import rallemex.common.xml.CdXmlUtils;
import rallemex.dorvefen.authentication.definition.OlapUserDefinition;
import rallemex.dorvefen.authentication.definition.OlapUserDefinitions;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.authentication.IOlapUserDefinition;
import rallemex.dorvefen.pub.authentication.IOlapUserDefinitions;
import rallemex.dorvefen.pub.authentication.DorveFenAbstractAuthenticationService;
import rallemex.dorvefen.pub.authentication.OlapAuthenticationServiceException;
import rallemex.dorvefen.pub.authorization.OlapPermissionsException;
import rallemex.dorvefen.pub.common.IOlapProtocol;
import rallemex.dorvefen.pub.common.IOlapServiceConfiguration;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.pub.principal.OlapPrincipalPhoto;
import rallemex.dorvefen.pub.principal.OlapRegularPrincipal;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.tenants.OlapTenantDefinition;
import rallemex.dorvefen.tenants.OlapTenantManager;

import gnu.trove.THashMap;
import gnu.trove.TObjectHashingStrategy;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.Nullable;

public class DorveFenAuthenticationService extends DorveFenAbstractAuthenticationService {
    /**
     * Configuration property keys read by configure; each one maps to the field of the same name
     * below.
     */
    public static final String PWD_MIN_LENGTH = "pwdMinLength";
    public static final String CASE_INSENSITIVE = "caseInsensitive";
    public static final String PWD_ITERATIONS = "pwdIterations";
    public static final String PWD_SALT_LENGTH = "pwdSaltLength";
    public static final String PWD_KEY_LENGTH = "pwdKeyLength";
    public static final String ASSERT_PRINCIPAL_CONSISTENCY = "assertPrincipalConsistency";
    public static final String ASSERT_PRINCIPAL_CONSISTENCY_IGNORE_EMPTY_HEADER = "assertPrincipalConsistencyIgnoreEmptyHeader";
    public static final String USERNAME_FROM_HEADER = "userNameFromHeader";
    public static final String USERROLE_FROM_HEADER = "userRoleFromHeader";
    public static final String MISSING_USER_ROLE = "missingUserRole";
    public static final String MISSING_USER_LOCALE = "missingUserLocale";
    public static final String LOGOUT_REDIRECT_URL = "logoutRedirectUrl";
    /**
     * Lets a THashMap treat keys as equal ignoring case: the hash is taken on the lower-cased
     * name, so "Alice" and "ALICE" both hash as "alice" and then match through equalsIgnoreCase.
     */
    static final TObjectHashingStrategy<String> CASE_INSENSITIVE_HASHING_STRATEGY = new TObjectHashingStrategy<String>() {
        private static final long serialVersionUID = 4375754430154808544L;

        @Override
        public int computeHashCode(String name) {
            return name.toLowerCase().hashCode();
        }

        @Override
        public boolean equals(String name1, String name2) {
            return name1.equalsIgnoreCase(name2);
        }
    };
    /**
     * Guards __users, its contents and the revision counter; getOrCreateUsers re-enters it, which
     * works because Java monitors are reentrant.
     */
    private final Object lock;
    @Nullable
    private OlapTenantManager tenants;
    /**
     * Starts at -1, so the first successful configure makes it 0; each later successful refresh
     * adds one.
     */
    private int revisionNumber;
    @Nullable
    private THashMap<String, OlapUserDefinition> __users;
    /**
     * Stays null until configure runs; createUsers and isUserNameCaseSensitive rely on it being
     * set.
     */
    @Nullable
    private Boolean caseInsensitive;
    private int pwdMinLength;
    private boolean assertPrincipalConsistency;
    private boolean assertPrincipalConsistencyIgnoreEmptyHeader;
    @Nullable
    private String userNameFromHeader;
    @Nullable
    private String userRoleFromHeader;
    @Nullable
    private String missingUserRole;
    @Nullable
    private Locale missingUserLocale;
    @Nullable
    private String logoutRedirectUrl;

    public DorveFenAuthenticationService() {
        lock = new Object();
        revisionNumber = -1;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void configure(IOlapServiceConfiguration configuration) throws OlapAuthenticationServiceException {
        // The base class is configured before any of this class's own settings are read.
        super.configure(configuration);
        OlapLoggers.AUTHENTICATION.info("[auth] configure Authentication Service");
        try {
            // By default the consistency check is on and an empty header is not ignored.
            assertPrincipalConsistency = configuration.getConfigurationBooleanProperty(ASSERT_PRINCIPAL_CONSISTENCY, true);
            assertPrincipalConsistencyIgnoreEmptyHeader = configuration.getConfigurationBooleanProperty(ASSERT_PRINCIPAL_CONSISTENCY_IGNORE_EMPTY_HEADER, false);
            userNameFromHeader = configuration.getConfigurationStringProperty(USERNAME_FROM_HEADER);
            userRoleFromHeader = configuration.getConfigurationStringProperty(USERROLE_FROM_HEADER);
            missingUserRole = configuration.getConfigurationStringProperty(MISSING_USER_ROLE);
            String missingUserLocale_ = configuration.getConfigurationStringProperty(MISSING_USER_LOCALE);
            // Locale.ENGLISH is passed as the fallback locale for principals created for users who
            // are not in the file.
            missingUserLocale = CdLocaleUtils.fromName(missingUserLocale_, Locale.ENGLISH);
            logoutRedirectUrl = configuration.getConfigurationStringProperty(LOGOUT_REDIRECT_URL);
            OlapLoggers.AUTHENTICATION.info("[auth] assert principal consistency : " + assertPrincipalConsistency);
            OlapLoggers.AUTHENTICATION.info("[auth]        > ignore empty header : " + assertPrincipalConsistencyIgnoreEmptyHeader);
            OlapLoggers.AUTHENTICATION.info("[auth]           userNameFromHeader : " + userNameFromHeader);
            OlapLoggers.AUTHENTICATION.info("[auth]           userRoleFromHeader : " + userRoleFromHeader);
            OlapLoggers.AUTHENTICATION.info("[auth]              missingUserRole : " + missingUserRole);
            OlapLoggers.AUTHENTICATION.info("[auth]            missingUserLocale : " + missingUserLocale);
            OlapLoggers.AUTHENTICATION.info("[auth]            logoutRedirectUrl : " + logoutRedirectUrl);
        } catch (RuntimeException | OlapConfigurationException ex) {
            throw new OlapAuthenticationServiceException(true, ex.getMessage(), ex);
        }
        try {
            // Defaults are 10000 iterations, a salt length of 32 and a key length of 256; the
            // minimum password length defaults to 5.
            int pwdIterations = configuration.getConfigurationIntProperty(PWD_ITERATIONS, 10000);
            int pwdSaltLength = configuration.getConfigurationIntProperty(PWD_SALT_LENGTH, 32);
            int pwdKeyLength = configuration.getConfigurationIntProperty(PWD_KEY_LENGTH, 256);
            pwdMinLength = configuration.getConfigurationIntProperty(PWD_MIN_LENGTH, 5);
            CdPasswordHash.init(pwdIterations, pwdSaltLength, pwdKeyLength);
            // Hashes a sample string once so the log shows how long a single hash takes with these
            // parameters.
            long startTime = System.currentTimeMillis();
            String example = CdPasswordHash.encode("checking fine");
            OlapLoggers.AUTHENTICATION.info("Password Hash " + "'" + example + "'" + " in :" + CdTimeUtils.formatMillisEx(startTime));
        } catch (RuntimeException | OlapConfigurationException | NoSuchAlgorithmException ex) {
            throw new OlapAuthenticationServiceException(true, ex.getMessage(), ex);
        }
        synchronized (lock) {
            List<String> errors = new ArrayList<>();
            try {
                // Any value other than "true" (in any case), and also an absent property, leaves
                // names case-sensitive.
                String paramCaseInsensitive = (String) configuration.getConfigurationProperty(CASE_INSENSITIVE);
                if (paramCaseInsensitive != null) {
                    caseInsensitive = "true".equalsIgnoreCase(paramCaseInsensitive);
                } else {
                    caseInsensitive = false;
                }
                // If this property is absent, new File(null) throws NullPointerException, which is
                // caught below and wrapped as an unexpected exception.
                String usersDirectoryPath = (String) configuration.getConfigurationProperty("ic3usersDirectory");
                File usersDirectory = new File(usersDirectoryPath);
                File usersFile = new File(usersDirectory, "dorveFenUsers.icc-users");
                OlapLoggers.AUTHENTICATION.warn("Reading user definitions from [" + usersFile.getAbsolutePath() + "]...");
                OlapUserDefinitions usersDefinition = (OlapUserDefinitions) CdXmlUtils.unmarshall("UTF-8", usersFile, OlapUserDefinitions.class);
                Integer version = usersDefinition.getVersion();
                // Files with no version, or a version below 2, are rejected as an IOException.
                if (version == null || version < 2) {
                    throw new IOException("users: old format not migrated");
                }
                // Roles stay active when no engine context is present; when access rights are not
                // licensed, clearRolesForCommunity is applied to each definition before
                // validation.
                boolean rolesActive = true;
                Object ctxt = configuration.getConfigurationProperty("olapEngineAppContext");
                if (ctxt instanceof OlapEngineApplicationContext context) {
                    rolesActive = context.isAccessRightsLicensed();
                    // tenants is set only in multi-tenant mode; otherwise it stays null and
                    // authenticate gives every principal a null tenant.
                    if (context.isWithMultiTenant()) {
                        tenants = context.getTenants();
                    }
                }
                // Collects the non-empty UUIDs seen in this load so that addUser can reject
                // duplicates.
                Set<String> uuids = new HashSet<>();
                for (OlapUserDefinition userDefinition : usersDefinition.getDefinitions()) {
                    // Unlike refresh, entries go straight into the live map, so valid entries
                    // added before an error stay in it when the exception below is thrown.
                    Map<String, OlapUserDefinition> users = getOrCreateUsers();
                    if (!rolesActive) {
                        userDefinition.clearRolesForCommunity();
                    }
                    addUser(isUserDefinitionWithPassword(), uuids, users, errors, userDefinition);
                }
                // Every validation error is collected and reported in one exception, and the
                // revision number is not incremented.
                if (!errors.isEmpty()) {
                    throw new OlapAuthenticationServiceException(false, "dorveFen user definitions errors", errors);
                }
                ++revisionNumber;
            } catch (RuntimeException | IOException | JAXBException ex) {
                throw new OlapAuthenticationServiceException(true, "dorveFen user definitions unexpected exception", ex);
            }
        }
    }

    @Override
    @Nullable
    public String getLogoutRedirectUrl() {
        return logoutRedirectUrl;
    }

    @Override
    public boolean isUserDefinitionWithPassword() {
        // In header mode users are identified by the header alone, so definitions need no
        // password.
        return !isUserNameFromHeader();
    }

    @Override
    public boolean isUserNameCaseSensitive() {
        if (caseInsensitive == null) {
            throw new RuntimeException("internal error : case-sensitivity not setup yet !");
        }
        return !caseInsensitive;
    }

    @Override
    public String getName() {
        return "dorveFen-icc-users";
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public int getRevisionNumber() {
        return revisionNumber;
    }

    @Nullable
    @Override
    public OlapPrincipalPhoto getUserPhoto(String userName) {
        synchronized (lock) {
            Map<String, OlapUserDefinition> users = getOrCreateUsers();
            // The lookup follows the map's hashing strategy, so it ignores case when
            // case-insensitivity is configured.
            OlapUserDefinition user = users.get(userName);
            if (user != null) {
                return user.getUserPhoto();
            }
            return null;
        }
    }

    @Override
    public List<String> getUserNames() {
        synchronized (lock) {
            Map<String, OlapUserDefinition> users = getOrCreateUsers();
            // A new list is returned, so callers never iterate the live key set.
            return new ArrayList<>(users.keySet());
        }
    }

    @Override
    public List<OlapUserDefinition> getSortedUserDefinitions() {
        synchronized (lock) {
            List<OlapUserDefinition> names = new ArrayList<>();
            Map<String, OlapUserDefinition> users = getOrCreateUsers();
            for (OlapUserDefinition definition : users.values()) {
                // Each entry is a copyForUX copy, so callers never receive the stored instances.
                names.add(definition.copyForUX());
            }
            // Null names sort first; other names use String.compareTo, which is case-sensitive, so
            // "Zed" sorts before "adam".
            names.sort((o1, o2) -> {
                String name1 = o1.getName();
                String name2 = o2.getName();
                if (name1 == null && name2 == null) {
                    return 0;
                } else if (name1 == null) {
                    return -1;
                } else if (name2 == null) {
                    return 1;
                } else {
                    return name1.compareTo(name2);
                }
            });
            return names;
        }
    }

    @Nullable
    @Override
    public OlapUserDefinition getUserDefinitionByUUID(String uuid) {
        if (uuid == null) {
            return null;
        }
        synchronized (lock) {
            Map<String, OlapUserDefinition> users = getOrCreateUsers();
            // Linear scan with an exact, case-sensitive UUID comparison; the first match is
            // returned as a copy.
            for (OlapUserDefinition definition : users.values()) {
                if (uuid.equals(definition.getUUID())) {
                    return definition.copyForUX();
                }
            }
            return null;
        }
    }

    @Nullable
    @Override
    public OlapUserDefinition getUserDefinitionByName(String name) {
        if (name == null) {
            return null;
        }
        synchronized (lock) {
            Map<String, OlapUserDefinition> users = getOrCreateUsers();
            // Linear scan that applies the case rule explicitly for each entry instead of relying
            // on the map's hashing strategy.
            for (OlapUserDefinition definition : users.values()) {
                if (isUserNameCaseSensitive()) {
                    if (name.equals(definition.getName())) {
                        return definition.copyForUX();
                    }
                } else {
                    if (name.equalsIgnoreCase(definition.getName())) {
                        return definition.copyForUX();
                    }
                }
            }
            return null;
        }
    }

    @Override
    public void refresh(IOlapUserDefinitions userDefinitions) throws OlapAuthenticationServiceException {
        synchronized (lock) {
            OlapLoggers.AUTHENTICATION.warn("Refreshing user definitions...");
            // The new map is filled separately, so a validation failure leaves the current users
            // untouched.
            Map<String, OlapUserDefinition> newUsers = createUsers();
            List<String> errors = new ArrayList<>();
            Set<String> uuids = new HashSet<>();
            for (IOlapUserDefinition userDefinition : userDefinitions.getDefinitions()) {
                addUser(isUserDefinitionWithPassword(), uuids, newUsers, errors, userDefinition);
            }
            if (!errors.isEmpty()) {
                throw new OlapAuthenticationServiceException(false, "dorveFen user definitions errors", errors);
            }
            // The existing map instance is cleared and refilled instead of being replaced, so the
            // object held in __users stays the same.
            THashMap<String, OlapUserDefinition> users = getOrCreateUsers();
            users.clear();
            users.putAll(newUsers);
            ++revisionNumber;
        }
    }

    /**
     * Checks each entry in order: a name is present, a password is present when one is required,
     * roles are not empty, the name is unique under the map's key equality (so in case-insensitive
     * mode "Bob" and "bob" count as duplicates), and a non-empty UUID is unique. The first failing
     * check adds one error and skips the entry. Accepted entries are stored as a copy, and the
     * cast requires the definition to be an OlapUserDefinition.
     */
    private static void addUser(boolean requiredPassword, Set<String> uuids, Map<String, OlapUserDefinition> users, List<String> errors, IOlapUserDefinition userDefinition) {
        String name = userDefinition.getName();
        if (name == null) {
            errors.add("[auth-service] user definition: missing name.");
        } else {
            if (!requiredPassword || userDefinition.hasPassword()) {
                List<String> roles = userDefinition.getRoles();
                if (roles == null || roles.isEmpty()) {
                    errors.add("[auth-service] user definition [user:" + name + "]: missing roles.");
                } else {
                    if (users.containsKey(name)) {
                        errors.add("[auth-service] user definition [user:" + name + "]: duplicated name.");
                    } else {
                        String uuid = userDefinition.getUUID();
                        if (CdStringUtils.isNotEmpty(uuid) && uuids.contains(uuid)) {
                            errors.add("[auth-service] user definition [user:" + name + "]: duplicated UUID [" + uuid + "]");
                        } else {
                            OlapUserDefinition clone = new OlapUserDefinition((OlapUserDefinition) userDefinition);
                            // Null or empty UUIDs are not tracked, so any number of users may have
                            // no UUID.
                            if (CdStringUtils.isNotEmpty(uuid)) {
                                uuids.add(uuid);
                            }
                            users.put(name, clone);
                        }
                    }
                }
            } else {
                errors.add("[auth-service] user definition [user:" + name + "]: missing password.");
            }
        }
    }

    @Override
    public boolean isNewOrUpdated(IOlapUserDefinition definition) {
        synchronized (lock) {
            String definitionName = definition.getName();
            if (definitionName == null) {
                return true;
            }
            Map<String, OlapUserDefinition> users = getOrCreateUsers();
            OlapUserDefinition existingDefinition = users.get(definitionName);
            if (existingDefinition == null) {
                return true;
            } else {
                // Anything other than an equal stored definition counts as updated; a definition
                // with no name, or with no stored user of that name, counts as new.
                return !existingDefinition.equals(definition);
            }
        }
    }

    @Override
    public boolean assertPrincipal(HttpServletRequest request, OlapPrincipal principal) {
        if (isUserNameFromHeader()) {
            // Header mode uses the overload that takes the configured consistency flags; otherwise
            // the base class check applies.
            return assertPrincipal(request, principal, assertPrincipalConsistency, assertPrincipalConsistencyIgnoreEmptyHeader);
        } else {
            return super.assertPrincipal(request, principal);
        }
    }

    @Override
    public OlapPrincipal authenticate(IOlapProtocol protocol, HttpServletRequest request, boolean allowAnonymousLogon, @Nullable String username,
                                      @Nullable String password, @Nullable String roleName) throws OlapPermissionsException {
        // Records each header name and value actually read, and is later attached to the principal
        // as auth info.
        Map<String, String> consistency = new HashMap<>();
        if (isUserNameFromHeader()) {
            // In header mode the header value replaces any user name the caller passed in.
            username = getUserInfoFromHeader(request, userNameFromHeader, consistency);
        }
        // A missing or empty user name produces no principal.
        if (CdStringUtils.isEmpty(username)) {
            return null;
        }
        synchronized (lock) {
            Map<String, OlapUserDefinition> users = getOrCreateUsers();
            OlapUserDefinition user = users.get(username);
            // An unknown user gets a principal only in header mode: for example, header user "u1"
            // is not in the file and no role header is sent, so with missingUserRole "viewer" the
            // result is u1/viewer with missingUserLocale and no tenant.
            if (user == null) {
                if (isUserNameFromHeader()) {
                    roleName = getUserInfoFromHeader(request, userRoleFromHeader, consistency);
                    if (CdStringUtils.isEmpty(roleName)) {
                        roleName = missingUserRole;
                    }
                    if (CdStringUtils.isNotEmpty(roleName)) {
                        OlapRegularPrincipal principal = new OlapRegularPrincipal(username, roleName, missingUserLocale);
                        return principal.setAuthInfo(consistency);
                    }
                }
                return null;
            }
            // The principal carries the stored name, so a case-insensitive login as "ALICE" yields
            // the stored "alice".
            String actualUserName = user.getName();
            if (actualUserName == null) {
                throw new RuntimeException("internal error : error with no name !");
            }
            // The password is checked only when one is supplied.
            if (password != null) {
                if (!user.validatePassword(password)) {
                    return null;
                }
            }
            // A tenant is set only in multi-tenant mode, and only when the user's tenant name
            // resolves to a definition; in every other case it is null.
            OlapTenant tenant;
            if (tenants != null) {
                String tenantName = user.getTenant();
                if (tenantName != null) {
                    OlapTenantDefinition tenantDefinition = tenants.getTenantDefinitionByName(tenantName);
                    if (tenantDefinition != null) {
                        tenant = new OlapTenant(tenantDefinition.getName(), tenantDefinition.getDirectory());
                    } else {
                        tenant = null;
                    }
                } else {
                    tenant = null;
                }
            } else {
                tenant = null;
            }
            // A requested role must be one of the user's validated roles; otherwise the result is
            // null.
            if (roleName != null) {
                if (user.getValidatedRoles().contains(roleName)) {
                    OlapRegularPrincipal principal = new OlapRegularPrincipal(tenant, actualUserName, roleName, user.getLocale());
                    if (isUserNameFromHeader()) {
                        principal.setAuthInfo(consistency);
                    }
                    return principal;
                } else {
                    // forbidden
                    return null;
                }
            } else {
                // With no role requested, the first validated role is the default, which relies on
                // that list not being empty.
                String defaultRole = user.getValidatedRoles().get(0);
                OlapRegularPrincipal principal = new OlapRegularPrincipal(tenant, actualUserName, defaultRole, user.getLocale());
                // Auth info is attached only in header mode, because only then does consistency
                // hold header values.
                if (isUserNameFromHeader()) {
                    principal.setAuthInfo(consistency);
                }
                return principal;
            }
        }
    }

    private boolean isUserNameFromHeader() {
        return CdStringUtils.isNotEmpty(userNameFromHeader);
    }

    @Nullable
    private String getUserInfoFromHeader(HttpServletRequest request, @Nullable String header, Map<String, String> consistency) {
        if (header == null) {
            return null;
        }
        String info = request.getHeader(header);
        if (CdStringUtils.isEmpty(info)) {
            return null;
        }
        consistency.put(header, info);
        return info;
    }

    /**
     * Must first run after configure has set caseInsensitive, because createUsers picks the
     * hashing strategy from it.
     */
    private THashMap<String, OlapUserDefinition> getOrCreateUsers() {
        synchronized (lock) {
            if (__users == null) {
                __users = createUsers();
            }
            return __users;
        }
    }

    private THashMap<String, OlapUserDefinition> createUsers() {
        if (isUserNameCaseSensitive()) {
            return new THashMap<>();
        } else {
            return new THashMap<>(CASE_INSENSITIVE_HASHING_STRATEGY);
        }
    }

    @Override
    public int getPasswordMinLength() {
        return pwdMinLength;
    }

    @Override
    public void logout(HttpSession session) {
        // The level check avoids building the message string when debug logging is off.
        if (OlapLoggers.AUTHENTICATION.isDebugEnabled()) {
            OlapLoggers.AUTHENTICATION.debug("[auth] Logout HTTP session [" + session.getId() + "]");
        }
        super.logout(session);
    }
}
