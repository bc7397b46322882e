/*
 * Passthrough filter variant that replaces several of the base error replies with bare HTTP status
 * errors. A missing role gets 401, while forbidden-page, max-user-exceeded and extended GVI errors
 * get 500 with no error detail. The plain GVI reply is left to the parent class.
 */
package rallemex.dorvefen.server.authentication.passthrough;

import rallemex.dorvefen.pub.authorization.OlapMaxUserExceededException;
import rallemex.dorvefen.pub.authorization.OlapMissingRoleException;
import rallemex.dorvefen.pub.common.IOlapProtocol;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.Nullable;

public class DorveFenPassthroughAuthenticationServletFilterEx extends DorveFenPassthroughAuthenticationServletFilter {
    @Override
    protected void replyNotAuthGvi(HttpServletRequest request, HttpServletResponse response, @Nullable String username, GviError error) throws IOException {
        super.replyNotAuthGvi(request, response, username, error);
    }

    @Override
    protected void replyNotAuthGviEx(HttpServletResponse response, GviError error) throws IOException {
        reply500(response);
    }

    @Override
    protected void replyForbiddenPage(HttpServletResponse response, String message) throws IOException {
        reply500(response);
    }

    @Override
    protected void replyNotAuthMissingRole(HttpServletRequest request, HttpServletResponse response, IOlapProtocol protocol, OlapMissingRoleException ex) throws IOException {
        reply401(response);
    }

    @Override
    protected void replyNotAuthMaxUserExceeded(HttpServletRequest request, HttpServletResponse response, IOlapProtocol protocol, OlapMaxUserExceededException ex) throws IOException {
        reply500(response);
    }

    /**
     * sendError commits the response, so nothing else may be written to it afterwards.
     */
    private void reply401(HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    private void reply500(HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
}
