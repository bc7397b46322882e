/*
 * Authenticates HTTP requests from identity headers rather than from credentials. configure reads
 * the header names, the default locale and the flags from the service configuration; until it
 * runs, the field defaults are used. authenticate needs a user and a role header and takes an
 * optional tenant and locale. Each header value it reads is recorded in a consistency map, which
 * is attached to the returned principal through setAuthInfo, and assertPrincipal hands the
 * configured flags to the inherited four-argument check. The result is a regular principal, an
 * on-the-fly principal built from a schema list, from a permission string, or from a configured
 * role template whose $$name$$ placeholders are filled from headers, or null when the request
 * cannot be authenticated.
 */
package rallemex.dorvefen.server.authentication;

import rallemex.common.utils.CdLocaleUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;
import rallemex.dorvefen.authorization.meta.MetaAuthorizationDescription;
import rallemex.dorvefen.authorization.meta.MetaOnTheFlyRoleDescription;
import rallemex.dorvefen.authorizationx.definition.schemas.IOlapRoleSchemasDefinition;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.authentication.IOlapUserDefinition;
import rallemex.dorvefen.pub.authentication.IOlapUserDefinitions;
import rallemex.dorvefen.pub.authentication.DorveFenAbstractAuthenticationService;
import rallemex.dorvefen.pub.authentication.OlapAuthenticationServiceException;
import rallemex.dorvefen.pub.authorization.IOlapRoleDefinitionProvider;
import rallemex.dorvefen.pub.authorization.OlapPermissionsException;
import rallemex.dorvefen.pub.common.IOlapProtocol;
import rallemex.dorvefen.pub.common.IOlapServiceConfiguration;
import rallemex.dorvefen.pub.principal.OlapOnTheFlyPrincipal;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.pub.principal.OlapRegularPrincipal;
import rallemex.dorvefen.pub.role.IOlapOnTheFlyRoleDescription;
import rallemex.dorvefen.pub.role.OlapOnTheFlyRoleDescriptionException;
import rallemex.dorvefen.pub.role.OlapSimpleOnTheFlyRoleDescription;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.tenants.OlapTenantDefinition;
import rallemex.dorvefen.tenants.OlapTenantManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

import static rallemex.dorvefen.olap.loggers.OlapLoggers.AUTHORIZATION;
import static rallemex.dorvefen.olap.loggers.OlapLoggers.AUTHORIZATION_HEADERS;

/**
 * Holds no user store: every principal is rebuilt per request from headers, so the user-list and
 * refresh hooks below are empty.
 */
public class DorveFenHeaderAuthenticationService extends DorveFenAbstractAuthenticationService {

    /**
     * Default header names, used when the matching configuration key below is not set.
     */
    public static final String HTTP_HEADER_TENANT = "ic3-Tenant";
    public static final String HTTP_HEADER_USER = "ic3-User";
    public static final String HTTP_HEADER_LOCALE = "ic3-Locale";
    public static final String HTTP_HEADER_ROLE = "ic3-Role";
    public static final String HTTP_HEADER_MDX_ROLE = "ic3-Mdx-Role";
    public static final String HTTP_HEADER_DOCS_ROLE = "ic3-Docs-Role";
    public static final String HTTP_HEADER_SCHEMAS = "ic3-Schemas";
    public static final String HTTP_HEADER_SCHEMAS_PERMS = "ic3-Schemas-Perms";
    public static final String HTTP_HEADER_DASHBOARDS = "ic3-Dashboards";
    public static final String HTTP_HEADER_DOCS = "ic3-Docs";

    /**
     * Configuration keys read by configure; each header key overrides one of the default header
     * names above.
     */
    public static final String CONF_ASSERT_PRINCIPAL_CONSISTENCY = "assert.principal.consistency";
    public static final String CONF_ASSERT_PRINCIPAL_CONSISTENCY_IGNORE_EMPTY_HEADER = "assert.principal.consistency.ignoreEmptyHeader";
    public static final String CONF_TENANT_HEADER = "header.tenant";
    public static final String CONF_USER_HEADER = "header.user";
    public static final String CONF_LOCALE_HEADER = "header.locale";
    public static final String CONF_ROLE_HEADER = "header.role";
    public static final String CONF_ROLE_MAPPER = "header.role.mapper";
    public static final String CONF_SCHEMAS_HEADER = "header.schemas";
    public static final String CONF_SCHEMAS_PERMS_HEADER = "header.schemas.perms";
    public static final String CONF_MDX_ROLE_HEADER = "header.mdxRole";
    public static final String CONF_DOCS_ROLE_HEADER = "header.docsRole";
    public static final String CONF_DASHBOARDS_HEADER = "header.dashboards";
    public static final String CONF_DOCS_HEADER = "header.docs";
    public static final String CONF_LOCALE_DEFAULT = "header.default.locale";
    public static final String CONF_ROLE_ON_THE_FLY = "header.role.onTheFly";

    /**
     * These defaults match the fallbacks passed in configure, so a service used without configure
     * behaves as a default-configured one.
     */
    private boolean assertPrincipalConsistency = true;
    private boolean assertPrincipalConsistencyIgnoreEmptyHeader = false;
    private String tenantHeader = HTTP_HEADER_TENANT;
    private String userHeader = HTTP_HEADER_USER;
    private String localeHeader = HTTP_HEADER_LOCALE;
    private String roleHeader = HTTP_HEADER_ROLE;
    /**
     * Substring removed from the role header value by getRole; null, the value when the key is not
     * configured, leaves the role unchanged.
     */
    private @Nullable String roleMapper;
    private String mdxRoleHeader = HTTP_HEADER_MDX_ROLE;
    private String docsRoleHeader = HTTP_HEADER_DOCS_ROLE;
    private String schemasHeader = HTTP_HEADER_SCHEMAS;
    private String schemasPermsHeader = HTTP_HEADER_SCHEMAS_PERMS;
    private String dashboardsHeader = HTTP_HEADER_DASHBOARDS;
    private String docsHeader = HTTP_HEADER_DOCS;
    private Locale defaultLocale = Locale.ENGLISH;
    private boolean roleOnTheFly = true;
    /**
     * Set only when the application context reports multi-tenant mode; while null, resolveTenant
     * finds no tenant, so any non-empty tenant header makes authenticate return null.
     */
    private @Nullable OlapTenantManager tenants;
    /**
     * Used only by authenticate$$ to look up role templates; when null, that last fallback always
     * returns null.
     */
    private @Nullable IOlapRoleDefinitionProvider roleDefinitions;

    /**
     * The constructor only logs; every setting keeps its field default until configure runs.
     */
    public DorveFenHeaderAuthenticationService() {
        OlapLoggers.AUTHENTICATION.info("[auth] create Header Authentication Service");
    }

    @Override
    public String getName() {
        return "Header Authentication Service";
    }

    @Override
    public void configure(final IOlapServiceConfiguration configuration) throws OlapAuthenticationServiceException {
        // The base class is configured first, before any header setting is read.
        super.configure(configuration);

        OlapLoggers.AUTHENTICATION.info("[auth] configure Header Authentication Service");

        // This cast sits outside the try block, so only OlapConfigurationException from the reads
        // below is converted into an OlapAuthenticationServiceException.
        roleDefinitions = (IOlapRoleDefinitionProvider) configuration.getConfigurationProperty("ic3roleDefinitions");
        try {

            assertPrincipalConsistency = configuration.getConfigurationBooleanProperty(CONF_ASSERT_PRINCIPAL_CONSISTENCY, true);
            assertPrincipalConsistencyIgnoreEmptyHeader = configuration.getConfigurationBooleanProperty(CONF_ASSERT_PRINCIPAL_CONSISTENCY_IGNORE_EMPTY_HEADER, false);
            tenantHeader = configuration.getConfigurationStringProperty(CONF_TENANT_HEADER, HTTP_HEADER_TENANT);
            userHeader = configuration.getConfigurationStringProperty(CONF_USER_HEADER, HTTP_HEADER_USER);
            localeHeader = configuration.getConfigurationStringProperty(CONF_LOCALE_HEADER, HTTP_HEADER_LOCALE);
            roleHeader = configuration.getConfigurationStringProperty(CONF_ROLE_HEADER, HTTP_HEADER_ROLE);
            // Read without a default, so an absent key leaves roleMapper null and disables the
            // role mapping.
            roleMapper = configuration.getConfigurationStringProperty(CONF_ROLE_MAPPER);
            mdxRoleHeader = configuration.getConfigurationStringProperty(CONF_MDX_ROLE_HEADER, HTTP_HEADER_MDX_ROLE);
            docsRoleHeader = configuration.getConfigurationStringProperty(CONF_DOCS_ROLE_HEADER, HTTP_HEADER_DOCS_ROLE);
            schemasHeader = configuration.getConfigurationStringProperty(CONF_SCHEMAS_HEADER, HTTP_HEADER_SCHEMAS);
            schemasPermsHeader = configuration.getConfigurationStringProperty(CONF_SCHEMAS_PERMS_HEADER, HTTP_HEADER_SCHEMAS_PERMS);
            dashboardsHeader = configuration.getConfigurationStringProperty(CONF_DASHBOARDS_HEADER, HTTP_HEADER_DASHBOARDS);
            docsHeader = configuration.getConfigurationStringProperty(CONF_DOCS_HEADER, HTTP_HEADER_DOCS);
            String defaultLocaleName = configuration.getConfigurationStringProperty(CONF_LOCALE_DEFAULT);
            // ENGLISH is passed as the fallback locale to CdLocaleUtils.fromName for the
            // configured default-locale name.
            defaultLocale = CdLocaleUtils.fromName(defaultLocaleName, Locale.ENGLISH);
            roleOnTheFly = configuration.getConfigurationBooleanProperty(CONF_ROLE_ON_THE_FLY, true);

            // Tenants are looked up only when this property holds an OlapEngineApplicationContext
            // that is in multi-tenant mode; otherwise the tenants field is not assigned.
            Object appContext = configuration.getConfigurationProperty("olapEngineAppContext");
            if (appContext instanceof OlapEngineApplicationContext) {
                OlapEngineApplicationContext context = (OlapEngineApplicationContext) appContext;
                if (context.isWithMultiTenant()) {
                    tenants = context.getTenants();
                }
            }

            OlapLoggers.AUTHENTICATION.info("[auth] assert principal consistency : " + assertPrincipalConsistency);
            OlapLoggers.AUTHENTICATION.info("[auth]        > ignore empty header : " + assertPrincipalConsistencyIgnoreEmptyHeader);
            // OK/KO only reports whether each provider was found; nothing here fails when either
            // one is missing.
            OlapLoggers.AUTHENTICATION.info("[auth]             role definitions : " + (roleDefinitions != null ? "OK" : "KO"));
            OlapLoggers.AUTHENTICATION.info("[auth]          tenants definitions : " + (tenants != null ? "OK" : "KO"));
            OlapLoggers.AUTHENTICATION.info("[auth]              tenant (header) : " + tenantHeader);
            OlapLoggers.AUTHENTICATION.info("[auth]                user (header) : " + userHeader);
            OlapLoggers.AUTHENTICATION.info("[auth]              locale (header) : " + localeHeader);
            OlapLoggers.AUTHENTICATION.info("[auth]                role (header) : " + roleHeader);
            OlapLoggers.AUTHENTICATION.info("[auth]                role (mapper) : " + (roleMapper != null ? roleMapper : ""));
            OlapLoggers.AUTHENTICATION.info("[auth]            mdx-role (header) : " + mdxRoleHeader);
            OlapLoggers.AUTHENTICATION.info("[auth]           docs-role (header) : " + docsRoleHeader);
            OlapLoggers.AUTHENTICATION.info("[auth]             schemas (header) : " + schemasHeader);
            OlapLoggers.AUTHENTICATION.info("[auth]       schemas-perms (header) : " + schemasPermsHeader);
            OlapLoggers.AUTHENTICATION.info("[auth]          dashboards (header) : " + dashboardsHeader);
            OlapLoggers.AUTHENTICATION.info("[auth]                docs (header) : " + docsHeader);
            OlapLoggers.AUTHENTICATION.info("[auth]               default locale : " + defaultLocale);
            OlapLoggers.AUTHENTICATION.info("[auth]             role on-the-fly  : " + roleOnTheFly);

        } catch (OlapConfigurationException ex) {
            // The true flag and the original exception are passed on together with its message.
            throw new OlapAuthenticationServiceException(true, ex.getMessage(), ex);
        }
    }

    /**
     * The getters return the values set by configure, or the field defaults when configure has not
     * run.
     */
    public String getTenantHeader() {
        return tenantHeader;
    }

    public String getUserHeader() {
        return userHeader;
    }

    public String getLocaleHeader() {
        return localeHeader;
    }

    public String getRoleHeader() {
        return roleHeader;
    }

    public String getSchemasHeader() {
        return schemasHeader;
    }

    public Locale getDefaultLocale() {
        return defaultLocale;
    }

    public boolean isRoleOnTheFly() {
        return roleOnTheFly;
    }

    /**
     * User names taken from the user header are compared case-sensitively.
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
     * A fresh empty list is returned, as no users are stored.
     */
    @Override
    public List<String> getUserNames() {
        return new ArrayList<>();
    }

    /**
     * Returns false for every definition, since header-based principals are never persisted here.
     */
    @Override
    public boolean isNewOrUpdated(final IOlapUserDefinition definition) {
        return false;
    }

    @Override
    public void refresh(final IOlapUserDefinitions userDefinitions) throws OlapAuthenticationServiceException {
        // NOP
    }

    /**
     * Delegates to the inherited overload with the two consistency flags read in configure.
     */
    @Override
    public boolean assertPrincipal(final HttpServletRequest request, OlapPrincipal p) {
        return assertPrincipal(request, p,
                assertPrincipalConsistency,
                assertPrincipalConsistencyIgnoreEmptyHeader);
    }

    @Override
    public @Nullable OlapPrincipal authenticate(final IOlapProtocol protocol,
            final HttpServletRequest request,
            final boolean allowAnonymousLogon,
            final @Nullable String username,
            final @Nullable String password,
            final @Nullable String roleName) throws OlapPermissionsException {

        // get data from headers
        //
        Map<String, String> consistency = new HashMap<>();
        // Every header read from here on is recorded in this map under its configured header name,
        // and the map is attached to whichever principal is returned.
        String tenantName = getTenant(request, consistency);
        if (AUTHORIZATION_HEADERS.isDebugEnabled()) {
            AUTHORIZATION_HEADERS.debug("[auth] tenant [" + tenantName + "]");
        }
        OlapTenant tenant = null;
        // With no tenant header the principal has a null tenant; with a tenant header that names
        // no known tenant, authentication fails with null.
        if (tenantName != null) {
            tenant = resolveTenant(tenantName);
            if (tenant == null) {
                return null;
            }
        }

        String user = getUser(request, consistency);
        if (AUTHORIZATION_HEADERS.isDebugEnabled()) {
            AUTHORIZATION_HEADERS.debug("[auth] user [" + user + "]");
        }
        // The user header is mandatory, and getUser has already logged its absence.
        if (user == null) {
            return null;
        }

        // The locale never comes back null, because a missing header or a name CdLocaleUtils
        // cannot parse falls back to defaultLocale.
        Locale locale = getLocale(request, consistency);
        if (AUTHORIZATION_HEADERS.isDebugEnabled()) {
            AUTHORIZATION_HEADERS.debug("[auth] locale [" + locale + "]");
        }

        // The role returned here has already had the role mapper removed; an empty role header
        // yields null.
        String role = getRole(request, consistency);
        if (AUTHORIZATION_HEADERS.isDebugEnabled()) {
            AUTHORIZATION_HEADERS.debug("[auth] role [" + role + "]");
        }
        if (role == null) {
            return null;
        }
        // This check runs before the on-the-fly branches, so an exact "administrator" role (after
        // mapping) always gives a regular administrator principal, and the schema, permission,
        // dashboard and docs headers are not read.
        if ("administrator".equals(role)) { // we use the User-Request as a trigger to turn the Principal as Admin
            OlapPrincipal principal = new OlapRegularPrincipal(tenant, user, "administrator", locale);
            return principal.setAuthInfo(consistency);
        }
        // With on-the-fly roles disabled, the header role name is used as is for a regular
        // principal.
        if (!roleOnTheFly) {
            OlapPrincipal principal = new OlapRegularPrincipal(tenant, user, role, locale);
            return principal.setAuthInfo(consistency);
        }

        // These marker strings stand in when the mdx-role or docs-role header is empty; unlike
        // real header values, they are not recorded in the consistency map.
        String roleNameForMdxExecutionProfile = getRoleNameForMdxExecutionProfile(request, consistency, "mdx-exec-profile-role-n/a");
        String roleNameForDocs = getRoleNameForDocs(request, consistency, "docs-role-n/a");
        String dashboards = getDashboards(request, consistency);
        String docs = getDocs(request, consistency);

        if (AUTHORIZATION_HEADERS.isDebugEnabled()) {
            AUTHORIZATION_HEADERS.debug("[auth] schemasHeader setup");
        }
        // The schemas header wins over the schemas-perms header and the template path; it is
        // tested for emptiness here, before getSchemas records it.
        if (!CdStringUtils.isEmpty(request.getHeader(schemasHeader))) {
            String[] schemas = getSchemas(request, consistency);
            if (AUTHORIZATION_HEADERS.isDebugEnabled()) {
                AUTHORIZATION_HEADERS.debug("[auth] schemas [" + Arrays.toString(schemas) + "]");
            }
            // A header made only of commas, for example ",", splits into a zero-length array
            // because String.split drops trailing empty strings, so authentication fails.
            if (schemas == null || schemas.length == 0) {
                return null;
            }
            IOlapOnTheFlyRoleDescription<?> onTheFlyDescription = OlapSimpleOnTheFlyRoleDescription.createForSchema(tenantName,
                    user, role, roleNameForMdxExecutionProfile, roleNameForDocs, schemas, dashboards, docs);
            OlapPrincipal principal = new OlapOnTheFlyPrincipal(tenant, user, locale, onTheFlyDescription);
            return principal.setAuthInfo(consistency);
        }

        if (AUTHORIZATION_HEADERS.isDebugEnabled()) {
            AUTHORIZATION_HEADERS.debug("[auth] schemasPermsHeader setup");
        }
        // Unlike the schemas test, only absence is checked, so an empty schemas-perms header still
        // selects this branch.
        if (request.getHeader(schemasPermsHeader) != null) {
            return authenticateSchemasPerms(request, consistency, tenant, user, locale, role,
                    roleNameForMdxExecutionProfile, roleNameForDocs, dashboards, docs);
        }

        if (AUTHORIZATION_HEADERS.isDebugEnabled()) {
            AUTHORIZATION_HEADERS.debug("[auth] $$ setup");
        }
        // Last fallback: the role header must name a configured role whose schemas permissions are
        // used as the template.
        return authenticate$$(request, consistency, tenant, user, locale, role,
                roleNameForMdxExecutionProfile, roleNameForDocs, dashboards, docs);
    }

    /**
     * Builds an on-the-fly principal from the raw permission text carried in the schemas-perms
     * header, combined with the header role name.
     */
    private OlapPrincipal authenticateSchemasPerms(final HttpServletRequest request,
            final Map<String, String> consistency,
            final @Nullable OlapTenant tenant,
            final String user,
            final Locale locale,
            final String role,
            final String roleNameForMdxExecutionProfile,
            final String roleNameForDocs,
            final String dashboards,
            final String docs) throws OlapOnTheFlyRoleDescriptionException {
        String perms = getSchemasPerms(request, consistency);
        if (AUTHORIZATION_HEADERS.isDebugEnabled()) {
            AUTHORIZATION_HEADERS.debug("[auth] schemas perms [" + perms + "]");
        }
        // The caller only enters when the header is non-null, so this guard matches the caller's
        // own check.
        if (perms == null) {
            return null;
        }
        // A single comma separates lines and a doubled comma stands for a literal comma. For
        // "a,,,b" the pairs are replaced left to right: "a$comma$,b", then "a$comma$\nb", then
        // "a,\nb".
        String schemasPermissions = perms
                .replace(",,", "$comma$")
                .replace(",", "\n") // use \n as separator
                .replace("$comma$", ","); // restore contiguous ,,
        // The description is built with the header role name, not a configured role, together with
        // the newline-separated permissions.
        MetaAuthorizationDescription description = new MetaAuthorizationDescription(user, locale, role, schemasPermissions);
        String tenantName = tenant != null ? tenant.getName() : null;
        IOlapOnTheFlyRoleDescription<?> onTheFlyDescription = new MetaOnTheFlyRoleDescription(tenantName,
                user, role, roleNameForMdxExecutionProfile, roleNameForDocs, description, dashboards, docs);
        OlapPrincipal principal = new OlapOnTheFlyPrincipal(tenant, user, locale, onTheFlyDescription);
        return principal.setAuthInfo(consistency);
    }

    /**
     * Builds an on-the-fly principal from the configured role named by the role header, filling
     * any $$header-name$$ placeholders in its schemas permissions with request header values.
     */
    private @Nullable OlapPrincipal authenticate$$(final HttpServletRequest request,
            final Map<String, String> consistency,
            final @Nullable OlapTenant tenant,
            final String user,
            final Locale locale,
            final String role,
            final String roleNameForMdxExecutionProfile,
            final String roleNameForDocs,
            final String dashboards,
            final String docs) throws OlapOnTheFlyRoleDescriptionException {
        if (roleDefinitions != null) {
            try {
                // The name looked up is the role after the role mapper has been applied.
                OlapRoleDefinition template = roleDefinitions.getRoleDefinitionByName(role);
                if (template == null) {
                    if (AUTHORIZATION.isDebugEnabled()) {
                        AUTHORIZATION.debug("[auth] $$ setup: missing role [" + role + "]");
                    }
                    return null;
                } else {
                    // The template's validated schemas permissions supply the definition text that
                    // may contain placeholders.
                    IOlapRoleSchemasDefinition<?> perms = template.getValidatedSchemasPermissions();
                    String def = perms.getDefinition();
                    String schemasPermissions;
                    // A definition with no "$$" is used verbatim and adds nothing to the
                    // consistency map.
                    if (!def.contains("$$")) {
                        if (AUTHORIZATION_HEADERS.isDebugEnabled()) {
                            AUTHORIZATION_HEADERS.debug("[auth] $$ setup: no $$ in schemas permissions of role [" + role + "]");
                        }
                        schemasPermissions = def;
                    } else {
                        schemasPermissions = process$$(request, consistency, def);
                    }
                    // The template's own name is used from here on, not the role header text.
                    MetaAuthorizationDescription description = new MetaAuthorizationDescription(user, locale, template.getName(), schemasPermissions);
                    String tenantName = tenant != null ? tenant.getName() : null;
                    IOlapOnTheFlyRoleDescription<?> onTheFlyDescription = new MetaOnTheFlyRoleDescription(tenantName,
                            user, template.getName(), roleNameForMdxExecutionProfile, roleNameForDocs, description, dashboards, docs);
                    OlapPrincipal principal = new OlapOnTheFlyPrincipal(tenant, user, locale, onTheFlyDescription);
                    return principal.setAuthInfo(consistency);
                }
            } catch (RuntimeException ex) {
                AUTHORIZATION.error("[auth] $$ setup error", ex);
                return null;
            }
        } else {
            if (AUTHORIZATION_HEADERS.isDebugEnabled()) {
                AUTHORIZATION_HEADERS.debug("[auth] $$ setup null");
            }
            return null;
        }
    }

    /**
     * Builds a new OlapTenant from the definition's name and directory on every call; returns null
     * when no tenant manager is set or the name is unknown.
     */
    private OlapTenant resolveTenant(String name) {
        OlapTenantDefinition definition = tenants != null ? tenants.getTenantDefinitionByName(name) : null;
        if (definition == null) {
            AUTHORIZATION_HEADERS.error("[auth] missing tenant [" + name + "]");
            return null;
        }
        return new OlapTenant(definition.getName(), definition.getDirectory());
    }

    /**
     * An empty or absent tenant header means no tenant and is not recorded.
     */
    private @Nullable String getTenant(final HttpServletRequest request, final Map<String, String> consistency) {
        String tenant = request.getHeader(tenantHeader);
        if (CdStringUtils.isEmpty(tenant)) {
            return null;
        }
        consistency.put(tenantHeader, tenant);
        return tenant;
    }

    /**
     * Missing or empty user headers are logged as errors because they end authentication.
     */
    private @Nullable String getUser(final HttpServletRequest request, final Map<String, String> consistency) {
        String user = request.getHeader(userHeader);
        if (CdStringUtils.isEmpty(user)) {
            AUTHORIZATION_HEADERS.error("[auth] missing user header [" + userHeader + "]");
            return null;
        }
        consistency.put(userHeader, user);
        return user;
    }

    /**
     * The consistency map keeps the raw header value, taken before the mapper runs.
     */
    private @Nullable String getRole(final HttpServletRequest request, final Map<String, String> consistency) {

        String role = request.getHeader(roleHeader);
        if (CdStringUtils.isEmpty(role)) {
            AUTHORIZATION_HEADERS.error("[auth] missing role header [" + roleHeader + "]");
            return null;
        }
        consistency.put(roleHeader, role);

        // Every occurrence of the mapper text is removed: with mapper "ROLE_" a header
        // "ROLE_sales" becomes "sales", and the map still holds "ROLE_sales".
        if (roleMapper != null) {
            role = role.replace(roleMapper, "");
        }

        return role;
    }

    /**
     * Only a non-empty locale header is recorded; the default locale leaves no trace in the
     * consistency map.
     */
    private Locale getLocale(final HttpServletRequest request, final Map<String, String> consistency) {
        Locale locale;
        String localeName = request.getHeader(localeHeader);
        if (!CdStringUtils.isEmpty(localeName)) {
            consistency.put(localeHeader, localeName);
            locale = CdLocaleUtils.fromName(localeName, defaultLocale);
        } else {
            locale = defaultLocale;
        }
        return locale;
    }

    /**
     * Items are split on commas without trimming, so "a, b" gives "a" and " b".
     */
    private @Nullable String[] getSchemas(final HttpServletRequest request, final Map<String, String> consistency) {
        String schemas = request.getHeader(schemasHeader);
        if (CdStringUtils.isEmpty(schemas)) {
            AUTHORIZATION_HEADERS.error("[auth] missing schemas header [" + schemasHeader + "]");
            return null;
        }
        consistency.put(schemasHeader, schemas);
        return schemas.split(",");
    }

    /**
     * Only null counts as missing, so an empty header value is recorded and returned.
     */
    private @Nullable String getSchemasPerms(final HttpServletRequest request, final Map<String, String> consistency) {
        String schemas = request.getHeader(schemasPermsHeader);
        if (schemas == null) { // may be null
            AUTHORIZATION_HEADERS.error("[auth] missing schemas perms. header [" + schemasPermsHeader + "]");
            return null;
        }
        consistency.put(schemasPermsHeader, schemas);
        return schemas;
    }

    /**
     * The default is returned for a missing or empty header and is not recorded.
     */
    private String getRoleNameForMdxExecutionProfile(final HttpServletRequest request,
            final Map<String, String> consistency,
            final String defaultRole) {
        String mdxRole = request.getHeader(mdxRoleHeader);
        if (CdStringUtils.isEmpty(mdxRole)) {
            return defaultRole;
        }
        consistency.put(mdxRoleHeader, mdxRole);
        return mdxRole;
    }

    /**
     * Same rule as the mdx-role lookup, applied to the docs-role header.
     */
    private String getRoleNameForDocs(final HttpServletRequest request, final Map<String, String> consistency, final String defaultRole) {
        String docsRole = request.getHeader(docsRoleHeader);
        if (CdStringUtils.isEmpty(docsRole)) {
            return defaultRole;
        }
        consistency.put(docsRoleHeader, docsRole);
        return docsRole;
    }

    /**
     * Absence gives null; an empty value is still recorded and passed on to the role description.
     */
    private @Nullable String getDashboards(final HttpServletRequest request, final Map<String, String> consistency) {
        String dashboards = request.getHeader(dashboardsHeader);
        if (dashboards == null) {
            return null;
        }
        consistency.put(dashboardsHeader, dashboards);
        return dashboards;
    }

    /**
     * Same null-only rule as the dashboards header, applied to the docs header.
     */
    private @Nullable String getDocs(final HttpServletRequest request, final Map<String, String> consistency) {
        String docs = request.getHeader(docsHeader);
        if (docs == null) {
            return null;
        }
        consistency.put(docsHeader, docs);
        return docs;
    }

    /**
     * Replaces each $$name$$ placeholder whose name matches a request header, ignoring case, with
     * that header's value. With header X-Region: EU, "$$x-region$$" becomes "EU".
     */
    private String process$$(final HttpServletRequest request,
            final Map<String, String> consistency,
            final String def) {
        String definition = def;
        // Headers are visited in the order the servlet container enumerates them, and each one is
        // replaced in the definition as it is found.
        final Enumeration<String> names = request.getHeaderNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            String header = request.getHeader(name);
            // Empty or absent header values are skipped, which leaves their placeholders in the
            // definition.
            if (CdStringUtils.isNotEmpty(header)) {
                String placeholder = "$$" + name + "$$";
                if (StringUtils.containsIgnoreCase(definition, placeholder)) {
                    // Only headers that actually match a placeholder are recorded, so the map
                    // reflects exactly the values substituted into the permissions.
                    consistency.put(name, header); // this is an additional header definition for CONSISTENCY
                    definition = StringUtils.replaceIgnoreCase(definition, placeholder, header);
                }
            }
        }
        // Placeholders that match no non-empty header remain in the returned text.
        return definition;
    }

}
