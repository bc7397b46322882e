package rallemex.dorvefen.pub.principal;

/**
 * The principal of requests on public assets (e.g. shared dashboards), running with the role
 * configured for them.
 */
public class OlapPublicAssetPrincipal extends OlapPrincipal {
  private static final long serialVersionUID = 4970216838452950961L;

  public static final String NAME = "public-asset";

  private final String roleName;

  public OlapPublicAssetPrincipal(String roleName) {
    // No tenant and no locale; every public-asset principal has the same name, so only the role
    // tells them apart.
    super(null, NAME, null);
    this.roleName = roleName;
  }

  @Override
  public String getRoleName() {
    return roleName;
  }
}
