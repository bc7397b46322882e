package rallemex.dorvefen.pub.principal;

/**
 * A user that did not log in; it runs with the anonymous role.
 */
public class OlapAnonymousPrincipal extends OlapPrincipal {
  private static final long serialVersionUID = -3779525662811393593L;

  public static final String NAME = "anonymous";

  public static final String ROLE_NAME = "anonymous";

  public OlapAnonymousPrincipal() {
    // No tenant and no locale; the user name and the role name are both anonymous.
    super(null, NAME, null);
  }

  @Override
  public String getRoleName() {
    return ROLE_NAME;
  }
}
