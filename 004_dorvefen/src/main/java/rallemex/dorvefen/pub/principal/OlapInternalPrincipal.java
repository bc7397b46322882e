package rallemex.dorvefen.pub.principal;

import rallemex.dorvefen.pub.tenant.OlapTenant;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * A principal the server runs under for its own work (scheduler, repository setup, ...).
 */
public class OlapInternalPrincipal extends OlapRegularPrincipal {
  private static final long serialVersionUID = -8244924071788744734L;

  public OlapInternalPrincipal(String name, String roleName, @Nullable Locale locale) {
    // Tenant-less. As with every constructor here, the role description stays null.
    super(null, name, roleName, locale);
  }

  public OlapInternalPrincipal(@Nullable OlapTenant tenant, String name, String roleName, @Nullable Locale locale) {
    super(tenant, name, roleName, locale);
  }
}
