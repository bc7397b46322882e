/*
 * Authentication service named "dorveFen-empty" that accepts no one: authenticate returns null
 * whatever protocol, request or credentials it gets. configure applies the parent configuration
 * and then logs an info line.
 */
package rallemex.dorvefen.server.authentication;

import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.authentication.OlapAuthenticationServiceException;
import rallemex.dorvefen.pub.authorization.OlapPermissionsException;
import rallemex.dorvefen.pub.common.IOlapProtocol;
import rallemex.dorvefen.pub.common.IOlapServiceConfiguration;
import rallemex.dorvefen.pub.principal.OlapPrincipal;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.Nullable;

/**
 * An dorveFen empty authentication service implementation: {@link #authenticate} authenticates nobody unless overridden.
 */
public class DorveFenEmptyAuthenticationService extends DorveFenNonEditableAuthenticationService {
  @Override
  public String getName() {
    return "dorveFen-empty";
  }

  @Override
  public void configure(final IOlapServiceConfiguration configuration) throws OlapAuthenticationServiceException {
    // The parent's configure runs first, so a configuration failure there throws before the info
    // line is logged.
    super.configure(configuration);
    OlapLoggers.AUTHENTICATION.info("[auth] configure Empty Authentication Service");
  }

  /**
   * @return always {@code null}
   */
  @Override
  public OlapPrincipal authenticate(
    final IOlapProtocol protocol,
    final HttpServletRequest request,
    final boolean allowAnonymousLogon,
    @Nullable final String username,
    @Nullable final String password,
    @Nullable final String roleName) throws OlapPermissionsException {
    // Every argument is ignored, including allowAnonymousLogon, so even anonymous logon yields no
    // principal from this method.
    return null;
  }
}
