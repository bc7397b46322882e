package rallemex.dorvefen.pub.principal;

import rallemex.dorvefen.pub.tenant.OlapTenant;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * A user authenticated with a role defined in the roles definitions.
 */
public class OlapRegularPrincipal extends OlapPrincipal {
  private static final long serialVersionUID = 4316305932066004409L;

  private final String roleName;

  @Nullable
  private final String roleDescription;

  /**
   * The shorter constructors leave the tenant and the role description null; only the full one
   * sets a description.
   */
  public OlapRegularPrincipal(String name, String roleName, @Nullable Locale locale) {
    this(null, name, roleName, null, locale);
  }

  public OlapRegularPrincipal(@Nullable OlapTenant tenant, String name, String roleName, @Nullable Locale locale) {
    this(tenant, name, roleName, null, locale);
  }

  /**
   * The role name is used as given by isAdministrator and by the docs and MDX execution profile
   * role selection.
   */
  public OlapRegularPrincipal(@Nullable OlapTenant tenant, String name, String roleName, @Nullable String roleDescription, @Nullable Locale locale) {
    super(tenant, name, locale);
    this.roleName = roleName;
    this.roleDescription = roleDescription;
  }

  @Override
  public String getRoleName() {
    return roleName;
  }

  @Override
  @Nullable
  public String getRoleDescription() {
    return roleDescription;
  }
}
