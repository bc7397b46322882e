package rallemex.dorvefen.pub.principal;

import rallemex.dorvefen.pub.role.IOlapOnTheFlyRoleDescription;
import rallemex.dorvefen.pub.tenant.OlapTenant;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * A principal whose role is not defined in the roles definitions but described by the
 * authentication (e.g. from request headers).
 */
public class OlapOnTheFlyPrincipal extends OlapPrincipal {
  private static final long serialVersionUID = -8873095066934577571L;

  private final IOlapOnTheFlyRoleDescription<?> onTheFlyDescription;

  public OlapOnTheFlyPrincipal(@Nullable OlapTenant tenant, String name, @Nullable Locale locale, IOlapOnTheFlyRoleDescription<?> onTheFlyDescription) {
    super(tenant, name, locale);
    this.onTheFlyDescription = onTheFlyDescription;
  }

  public IOlapOnTheFlyRoleDescription<?> getOnTheFlyDescription() {
    return onTheFlyDescription;
  }

  @Override
  public String getRoleName() {
    // The generated role name, not the description's template role, so the role carries the user
    // and a digest of the permissions.
    return onTheFlyDescription.getOnTheFlyRoleName();
  }

  @Override
  public String getRoleNameForDocs() {
    // Docs and MDX execution profile use the names the description gives, not the generated role
    // name.
    return onTheFlyDescription.getRoleNameForDocs();
  }

  @Override
  public String getRoleNameForMdxExecutionProfile() {
    return onTheFlyDescription.getRoleNameForMdxExecutionProfile();
  }
}
