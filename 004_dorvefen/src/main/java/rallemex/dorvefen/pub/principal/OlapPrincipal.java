package rallemex.dorvefen.pub.principal;

import rallemex.dorvefen.pub.authentication.IOlapAuthenticatedUser;
import rallemex.dorvefen.pub.tenant.OlapTenant;

import java.io.Serializable;
import java.security.Principal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * An authenticated user: name, role, tenant and locale, plus what the authentication attached to
 * it (auth type, consistency info checked against later requests, custom properties).
 */
public abstract class OlapPrincipal implements Principal, IOlapAuthenticatedUser, Serializable {
  private static final long serialVersionUID = -5128386290361768513L;

  public static final String ADMINISTRATOR_ROLE = "administrator";

  @Nullable
  private final OlapTenant tenant;

  private final String name;

  @Nullable
  private final Locale locale;

  /**
   * Random token identifying the principal's session for CSRF checks.
   */
  private final String csrfToken = UUID.randomUUID().toString();

  @Nullable
  private String authType;

  @Nullable
  private Map<String, String> authInfo;

  /**
   * Guarded by its own monitor. The HashMap takes null values, so a null from getCustomProperty
   * does not tell a missing key from a null value.
   */
  private final Map<String, Object> customProperties = new HashMap<>();

  protected OlapPrincipal(@Nullable OlapTenant tenant, String name, @Nullable Locale locale) {
    this.tenant = tenant;
    this.name = name;
    this.locale = locale;
  }

  @Nullable
  public OlapTenant getTenant() {
    return tenant;
  }

  @Nullable
  public String getTenantName() {
    // Null for a tenant-less principal: anonymous, public-asset, and internal principals built
    // without a tenant.
    return tenant != null ? tenant.getName() : null;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  @Nullable
  public Locale getLocale() {
    return locale;
  }

  @Override
  public abstract String getRoleName();

  /**
   * The role used to select the MDX execution profile; the principal's role unless told otherwise.
   */
  public String getRoleNameForMdxExecutionProfile() {
    return getRoleName();
  }

  /**
   * The role used for the access rights on the documents; the principal's role unless told otherwise.
   */
  public String getRoleNameForDocs() {
    return getRoleName();
  }

  public boolean isAdministrator() {
    // Exact match on the role name. With the default on-the-fly name, which always contains '@',
    // this is false for on-the-fly principals.
    return ADMINISTRATOR_ROLE.equals(getRoleName());
  }

  @Nullable
  public String getRoleDescription() {
    return null;
  }

  public String getCSRFToken() {
    return csrfToken;
  }

  @Nullable
  public String getAuthType() {
    return authType;
  }

  public void setAuthType(@Nullable String authType) {
    this.authType = authType;
  }

  /**
   * Values (e.g. request headers) the following requests of this principal must match.
   */
  @Nullable
  public Map<String, String> getAuthInfo() {
    return authInfo;
  }

  /**
   * Returns this so it can be chained after construction; the map is kept as given.
   */
  public OlapPrincipal setAuthInfo(@Nullable Map<String, String> authInfo) {
    this.authInfo = authInfo;
    return this;
  }

  @Nullable
  public Object getCustomProperty(String key) {
    synchronized (customProperties) {
      return customProperties.get(key);
    }
  }

  public void setCustomProperty(String key, @Nullable Object value) {
    synchronized (customProperties) {
      customProperties.put(key, value);
    }
  }

  public String logInfo() {
    // Gives [name][role] followed by OlapTenant.info of the tenant, which may be null.
    return "[" + name + "][" + getRoleName() + "]" + OlapTenant.info(tenant);
  }

  @Override
  public String toString() {
    // Only the name, so logs built from the principal show no role, tenant or token.
    return name;
  }
}
