/*
 * Authenticates each REST API request from a Base64 encoded "user:password" value in the
 * X-AUTHORIZATION header and caches the resulting principal in the HTTP session, so later requests
 * on the same session skip authentication. doFilter first looks for that session principal. It
 * then tries header credentials through getCredentials and performLogin, then an anonymous
 * principal when the inherited anonymousLogon flag allows it, and otherwise answers 401.
 * Authentication, credential extraction and anonymous principal creation come from the base
 * filter, and requestLogin is where every 401 reply is written.
 */
package rallemex.dorvefen.server.authentication.restapi;

import rallemex.common.credentials.CdCredentials;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.authorization.OlapPermissionsException;
import rallemex.dorvefen.pub.common.IOlapProtocol;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.server.authentication.DorveFenAbstractAuthenticationServletFilter;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.Nullable;

/**
 * Servlet filter that authenticates REST API calls from an X-AUTHORIZATION header and keeps the
 * resulting principal in the HTTP session under "dorveFen.principal".
 */
public class DorveFenRestApiXAuthorizationAuthenticationServletFilter extends DorveFenAbstractAuthenticationServletFilter
{
    /**
     * Header read by getCredentials; its name is also part of the service label "Rest API
     * X-AUTHORIZATION" passed to authenticate and to the anonymous principal.
     */
    public static final String HEADER_AUTHORIZATION = "X-AUTHORIZATION";

    //
    // public methods
    //

    @Override
    public void doInit( DorveFenServerApplicationContext applicationContext, FilterConfig configuration ) throws ServletException
    {
        super.doInit( applicationContext, configuration );
    }

    @Override
    public void doFilter( ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain ) throws IOException, ServletException
    {
        // A request that is not HTTP ends here: the chain is not called and nothing is written to
        // the response.
        if (!( servletRequest instanceof HttpServletRequest request )) {
            return;
        }

        HttpServletResponse response = (HttpServletResponse)servletResponse;
        // getSession() creates a session when none exists, so a principal stored during this
        // request is found again on the next one.
        HttpSession session = request.getSession();

        OlapPrincipal principal = (OlapPrincipal)session.getAttribute( "dorveFen.principal" );
        if (principal == null )
        {
            CdCredentials credentials;
            try
            {
                credentials = getCredentials( request );
            }
            catch (IllegalArgumentException | StringIndexOutOfBoundsException ex)
            {
                // Malformed header values, such as text that is not valid Base64, get a 401 here
                // instead of propagating out of the filter.
                requestLogin( request, response );
                return;
            }
            if (credentials != null )
            {
                performLogin( request, response, filterChain, credentials );
                return;
            }

            // Reached only when the header is absent or empty; whether an anonymous principal is
            // created depends on the anonymousLogon flag held by the base filter.
            if (anonymousLogon )
            {
                performAnonymousLogin( request, response, filterChain );
                return;
            }
        }
        else
        {
            // With a principal already in the session the request is passed down the chain directly.
            filterChain.doFilter( request, response );
            return;
        }

        // Reached with no session principal, no header credentials and anonymous logon off.
        requestLogin( request, (HttpServletResponse)servletResponse );
    }

    //
    // private methods
    //

    @Nullable
    private CdCredentials getCredentials( HttpServletRequest request )
    {
        String credentials = request.getHeader( HEADER_AUTHORIZATION );
        if (CdStringUtils.isEmpty( credentials )) {
            return null;
        }

        // Decodes as ISO-8859-1, so each decoded byte becomes one character; text that is not
        // valid Base64 makes decode throw IllegalArgumentException, which doFilter catches.
        credentials = new String(Base64.getDecoder().decode(credentials), StandardCharsets.ISO_8859_1);

        int semiColonPos = credentials.indexOf( ':' );
        // Without a colon indexOf returns -1 and substring throws; the caller answers with a 401.
        String userInformation = credentials.substring( 0, semiColonPos );
        // Only the first colon splits the value, so a password may itself contain colons: "u:p:q"
        // gives user "u" and password "p:q".
        String password = credentials.substring( semiColonPos + 1 );

        // The base filter builds the credentials from both parts; the userName, userPassword and
        // userRole it fills are what performLogin passes to authenticate.
        return extractCredentials( userInformation, password );
    }

    private void performLogin( HttpServletRequest request, HttpServletResponse response, FilterChain filterChain, CdCredentials credentials ) throws IOException, ServletException
    {
        try
        {
            // authenticate may return null or throw OlapPermissionsException; both end in a 401,
            // and the exception is also logged.
            OlapPrincipal authenticatedPrincipal = authenticate( "Rest API " + HEADER_AUTHORIZATION, IOlapProtocol.NA,
                request, credentials.userName, credentials.userPassword, credentials.userRole );

            if (authenticatedPrincipal != null )
            {
                HttpSession session = request.getSession();

                // Stored before the chain runs so that later requests on this session take the
                // early path in doFilter.
                session.setAttribute( "dorveFen.principal", authenticatedPrincipal );

                filterChain.doFilter( request, response );
            }
            else {
                requestLogin( request, response );
            }
        }
        catch (OlapPermissionsException ex){
            OlapLoggers.AUTHENTICATION.warn( "authentication failed", ex );
            requestLogin( request, response );
        }
    }

    private void performAnonymousLogin( HttpServletRequest request, HttpServletResponse response, FilterChain filterChain ) throws IOException, ServletException
    {
        try
        {
            HttpSession session = request.getSession();

            OlapPrincipal principal = createAuthenticatedAnonymousPrincipal( "Rest API " + HEADER_AUTHORIZATION );
            // Uses the same session key as performLogin, so an anonymous principal is reused by
            // later requests just like an authenticated one.
            session.setAttribute( "dorveFen.principal", principal );

            filterChain.doFilter( request, response );
        }
        catch (OlapPermissionsException ex)
        {
            OlapLoggers.AUTHENTICATION.warn( "anonymous authentication failed", ex );
            requestLogin( request, response );
        }
    }

    private void requestLogin( HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        // Every rejection in this filter ends here with status 401 and no further processing of
        // the request.
        response.sendError( HttpServletResponse.SC_UNAUTHORIZED );
    }
}
