/*
 * Builds and installs the application's authentication service from its configuration. It resolves
 * the configured class, checks that it implements IOlapAuthenticationService and creates it
 * through its no-argument constructor. The new service is registered on the application context
 * before it is configured. Configuration and class-loading failures go to the base class helpers
 * and the request still returns an empty reply. A missing configuration or a type mismatch throws
 * RuntimeException instead.
 */
package rallemex.dorvefen.gwt.server.requesthandler.monitoring.users.common;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.base.shared.model.GwtEmptyInfo;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.users.common.GwtUserSetUpAuthenticationServiceQuery;
import rallemex.dorvefen.pub.authentication.IOlapAuthenticationService;
import rallemex.dorvefen.pub.authentication.OlapAuthenticationServiceException;
import rallemex.dorvefen.server.authentication.DorveFenAuthenticationServiceConfiguration;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequestContext;

public class GwtUserSetUpAuthenticationServiceQueryHandler
    extends
    GwtUserAbstractQueryHandler<GwtUserSetUpAuthenticationServiceQuery, GwtEmptyInfo> {

  @Override
  protected AssertProcessor createAssertRequestAuthorizedProcessor() {
    return new AssertProcessor<GwtUserSetUpAuthenticationServiceQuery>() {
      @Override
      public void assertRequestAuthorized(DorveFenServerRequestContext requestContext,
                                          GwtUserSetUpAuthenticationServiceQuery request,
                                          OlapRoleApplicationPermissions permissions)
          throws OlapRoleAuthorizationException {
      }
    };
  }

  @Override
  protected GwtEmptyInfo doHandleImpl(DorveFenGwtServerRequestContext userRequestContext,
                                      GwtUserSetUpAuthenticationServiceQuery serverRequest) {
    DorveFenServerApplicationContext applicationContext = userRequestContext.getApplicationContext();
    DorveFenAuthenticationServiceConfiguration configuration =
                                                           applicationContext.getConfiguration()
                                                               .getAuthenticationService();
    // This RuntimeException is not caught below or by the base wrapper, so it propagates to the
    // caller.
    if (configuration == null) {
      throw new RuntimeException("dorveFen authentication service error : missing configuration (see dorveFen.xml)");
    }
    try {
      Class authenticationServiceClass = applicationContext.getAuthenticationServiceClass(configuration);
      // Checked before instantiation, so a wrong class fails with a message naming both the
      // expected and the actual type. That RuntimeException also escapes the catch clauses.
      if (!IOlapAuthenticationService.class.isAssignableFrom(authenticationServiceClass)) {
        throw new RuntimeException("dorveFen authentication service error : type mismatch (expected:"
            + IOlapAuthenticationService.class.getName() + ")"
            + " (actual:" + authenticationServiceClass.getName() + ")");
      }
      IOlapAuthenticationService authenticationService =
                                                       (IOlapAuthenticationService) authenticationServiceClass
                                                           .newInstance();
      // Installed before configure runs, so if configure throws a non-fatal exception this service
      // stays in place. A fatal exception replaces it with the empty service.
      applicationContext.setAuthenticationService(authenticationService);
      authenticationService.configure(configuration.createServiceConfiguration(applicationContext));
    }
    catch (OlapAuthenticationServiceException ex) {
      // The exception's own fatal flag decides whether the fallback service is installed.
      if (ex.isFatal()) {
        onAuthenticationServiceFatalException(userRequestContext, ex);
      }
      else {
        onAuthenticationServiceException(userRequestContext, ex);
      }
    }
    catch (ClassNotFoundException
           | InstantiationException
           | IllegalAccessException ex) {
      onAuthenticationServiceFatalException(userRequestContext, ex);

    }
    // Returned on every path that does not throw, including after handled setup errors; those
    // errors are sent through the request status manager.
    return new GwtEmptyInfo();
  }
}
