/*
 * Base for user-monitoring request handlers: the default authorization requires the
 * monitoring-users permission, and the final handleImpl runs the subclass's doHandleImpl inside a
 * wrapper. The wrapper turns a user-definition error into a validation exception the client can
 * display. It also offers two helpers for subclasses that set up the authentication service. Both
 * turn an exception into a list of contextual errors, log each entry and report the list to the
 * request status manager under the client UUID. The fatal variant then replaces the
 * application-wide authentication service with an empty one.
 */
package rallemex.dorvefen.gwt.server.requesthandler.monitoring.users.common;

import rallemex.common.babylon.CdLoggingBabylonService;
import rallemex.common.exception.CdError;
import rallemex.dorvefen.authentication.errors.OlapUserDefinitionError;
import rallemex.dorvefen.authentication.errors.OlapUserDefinitionErrorCode;
import rallemex.dorvefen.authentication.errors.OlapUserDefinitionErrorException;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.contextual.OlapContextualError;
import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;
import rallemex.dorvefen.gwt.base.shared.model.validation.GwtValidationResult;
import rallemex.dorvefen.gwt.server.requesthandler.common.GwtAbstractQueryHandler;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.users.common.GwtUserAbstractQuery;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.exceptions.users.UserExpectedServerException;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.exceptions.users.UserValidationExpectedServerException;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.authentication.OlapAuthenticationServiceException;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.server.authentication.DorveFenEmptyAuthenticationService;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.error.DorveFenServerExpectedError;
import rallemex.dorvefen.server.error.DorveFenServerExpectedErrorCode;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequestContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class GwtUserAbstractQueryHandler<REQUEST extends GwtUserAbstractQuery<REPLY>, REPLY extends GwtInfo>
    extends
    GwtAbstractQueryHandler<REQUEST, REPLY> {
  /**
   * Subclasses may override this to require a different permission.
   */
  @Override
  protected AssertProcessor createAssertRequestAuthorizedProcessor() {
    return new AssertProcessor<REQUEST>() {
      @Override
      public void assertRequestAuthorized(DorveFenServerRequestContext requestContext,
                                          REQUEST request,
                                          OlapRoleApplicationPermissions permissions)
          throws OlapRoleAuthorizationException {
        permissions.assertMonitoringUsersEnabled();
      }
    };
  }

  /**
   * Declared final so every subclass's work goes through safeHandleImpl's exception translation;
   * subclasses implement doHandleImpl instead.
   */
  @Override
  protected final REPLY handleImpl(DorveFenGwtServerRequestContext dorveFenServerRequestContext,
                                   REQUEST serverRequest) {
    return safeHandleImpl(dorveFenServerRequestContext, serverRequest);
  }

  private REPLY safeHandleImpl(DorveFenGwtServerRequestContext userRequestContext,
                               REQUEST serverRequest) {
    try {
      return unsafeHandleImpl(userRequestContext, serverRequest);
    }
    catch (UserExpectedServerException ex) {
      // This exception is already meant for the client, so it is rethrown unchanged. Exceptions
      // matching neither clause also propagate unchanged, since nothing else is caught.
      throw ex;
    }
    catch (OlapUserDefinitionErrorException ex) {
      // The single definition error is wrapped in a one-element list so the validation model can
      // be built from it.
      GwtValidationResult validationErrors = setupValidationModel(userRequestContext, Arrays.asList(ex.getError()));
      OlapBabylonService babylon = userRequestContext.getBabylonService();
      // The outer error always carries ROLE_VALIDATION_ERRORS. Its string form and its message,
      // translated through the request's babylon service, travel with the original exception and
      // the validation model.
      CdError error = new DorveFenServerExpectedError(DorveFenServerExpectedErrorCode.ROLE_VALIDATION_ERRORS);
      throw new UserValidationExpectedServerException(ex, validationErrors,
                                                      error.toString(),
                                                      error.asMessage(babylon));
    }

  }

  private REPLY unsafeHandleImpl(DorveFenGwtServerRequestContext userRequestContext,
                                 REQUEST serverRequest) {
    // Plain delegation; whatever doHandleImpl throws reaches the catch clauses in safeHandleImpl.
    return doHandleImpl(userRequestContext, serverRequest);
  }

  /**
   * The subclass's actual work. Throwing OlapUserDefinitionErrorException here produces a
   * validation reply rather than a generic failure.
   */
  protected abstract REPLY doHandleImpl(DorveFenGwtServerRequestContext requestContext,
                                        REQUEST serverRequest);

  /**
   * Non-fatal path: it logs the exception with its stack trace, reports the errors and logs a
   * notice that some users may not be enabled. The current authentication service stays installed.
   */
  protected List<OlapContextualError> onAuthenticationServiceException(DorveFenGwtServerRequestContext requestContext,
                                                                       OlapAuthenticationServiceException ex) {
    OlapLoggers.AUTHENTICATION.warn("Authentication Service Setup Error(s)", ex);

    List<OlapContextualError> errors =
                                      reportAuthenticationServiceErrors(requestContext,
                                                                        OlapUserDefinitionErrorCode.AUTHENTICATION_SERVICE_SETUP_ERROR,
                                                                        ex);

    // The empty error lines set the summary notice apart from the surrounding log output.
    OlapLoggers.AUTHENTICATION.error("");
    OlapLoggers.AUTHENTICATION
        .error("Authentication Service Setup : due to previous errors/warning some users are possibly not enabled.");
    OlapLoggers.AUTHENTICATION.error("");

    return errors;
  }

  /**
   * Fatal path: it accepts any exception, reports it the same way as the non-fatal path, then
   * installs the empty fallback service.
   */
  protected List<OlapContextualError> onAuthenticationServiceFatalException(DorveFenGwtServerRequestContext requestContext,
                                                                            Exception ex) {
    OlapLoggers.AUTHENTICATION.warn("Authentication Service Setup Fatal Error(s)", ex);

    List<OlapContextualError> errors =
                                      reportAuthenticationServiceErrors(requestContext,
                                                                        OlapUserDefinitionErrorCode.AUTHENTICATION_SERVICE_SETUP_FATAL_ERROR,
                                                                        ex);

    OlapLoggers.AUTHENTICATION.error("");
    OlapLoggers.AUTHENTICATION
        .error("Authentication Service Setup : fallback to empty (i.e., non authorizing) service - anonymous login is possible if enabled.");
    OlapLoggers.AUTHENTICATION.error("");

    // Called only after reporting, so the errors are already logged and sent to the status manager
    // even if installing the fallback fails.
    setupFallbackService(requestContext);

    return errors;
  }

  /**
   * The list always starts with an entry for errorType that has no arguments. Then come one
   * UNEXPECTED_ERROR per message from an OlapAuthenticationServiceException, or a single
   * UNEXPECTED_ERROR wrapping the exception itself. Example: messages "a" and "b" give three
   * entries (header, "a", "b"); a ClassNotFoundException gives two (header, wrapped exception).
   */
  private List<OlapContextualError> reportAuthenticationServiceErrors(DorveFenGwtServerRequestContext requestContext,
                                                                      OlapUserDefinitionErrorCode errorType,
                                                                      Exception ex) {

    List<OlapContextualError> allErrors = new ArrayList<OlapContextualError>();

    allErrors.add(new OlapUserDefinitionError(errorType, new Serializable[0]));

    if (ex instanceof OlapAuthenticationServiceException) {
      OlapAuthenticationServiceException contextual = (OlapAuthenticationServiceException) ex;
      List<String> contextualErrors = contextual.getErrors();
      // With no messages, the exception itself is wrapped, so at least one detail entry always
      // follows the header.
      if (!contextualErrors.isEmpty()) {
        for (String contextualError : contextualErrors) {
          allErrors.add(new OlapUserDefinitionError(OlapUserDefinitionErrorCode.UNEXPECTED_ERROR, contextualError));
        }
      }
      else {
        allErrors.add(new OlapUserDefinitionError(OlapUserDefinitionErrorCode.UNEXPECTED_ERROR, ex));
      }
    }
    else {
      allErrors.add(new OlapUserDefinitionError(OlapUserDefinitionErrorCode.UNEXPECTED_ERROR, ex));
    }

    for (OlapContextualError error : allErrors) {
      // The full messages are rendered with the logging babylon service, not the request's own.
      OlapLoggers.AUTHENTICATION.warn("- " + error.asFullMessage(CdLoggingBabylonService.INSTANCE));
    }

    DorveFenRequestStatusManager statusManager = requestContext.getRequestStatusManager();
    // The errors are tied to this client's request UUID.
    statusManager.onRequestErrors(requestContext.getRequestClientUUID(), allErrors);

    return allErrors;
  }

  /**
   * This replaces the authentication service for the whole application, so all later requests use
   * the empty service.
   */
  protected void setupFallbackService(DorveFenGwtServerRequestContext requestContext) {
    DorveFenServerApplicationContext applicationContext = requestContext.getApplicationContext();
    applicationContext.setAuthenticationService(new DorveFenEmptyAuthenticationService());
  }
}
