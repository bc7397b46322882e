/*
 * Authenticates HTTP requests from a token carried in a request header whose name comes from the
 * filter's "tokenHeader" init parameter. The first request of a session authenticates the token
 * through the base filter, records it on the principal as a custom property and stores the
 * principal in the session. Later requests must send that same token or the session is
 * invalidated. doInit must run before doFilter, since it sets tokenHeader, and a request without
 * the header fails with a ServletException even when the session already holds a principal.
 */
package rallemex.dorvefen.server.authentication.token;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.authorization.OlapPermissionsException;
import rallemex.dorvefen.pub.common.IOlapProtocol;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.server.authentication.DorveFenAbstractAuthenticationServletFilter;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DorveFenTokenAuthenticationServletFilter extends DorveFenAbstractAuthenticationServletFilter
{

    private static final String HTTP_HEADER_TOKEN = "ic3-Authentication-Token";
    /**
     * Key under which the token is kept on the principal; it stays the default header name
     * whichever header tokenHeader selects.
     */
    private static final String PRINCIPAL_TOKEN = HTTP_HEADER_TOKEN;

    private String tokenHeader;

    //
    // public methods
    //

    @Override
    public void doInit( DorveFenServerApplicationContext applicationContext, FilterConfig configuration ) throws ServletException
    {
        super.doInit( applicationContext, configuration );

        // An absent or empty init parameter falls back to the default header name.
        tokenHeader = configuration.getInitParameter( "tokenHeader" );
        if (CdStringUtils.isEmpty( tokenHeader )) {
            tokenHeader = HTTP_HEADER_TOKEN;
        }

        if (OlapLoggers.AUTHENTICATION.isDebugEnabled() ) {
            OlapLoggers.AUTHENTICATION.debug( "[auth] tokenHeader : " + tokenHeader );
        }
    }

    @Override
    public void doFilter( ServletRequest request0, ServletResponse response0, FilterChain filterChain ) throws IOException, ServletException
    {
        if (!( request0 instanceof HttpServletRequest )) {
            return;
        }
        if (!( response0 instanceof HttpServletResponse )) {
            return;
        }

        doFilter( (HttpServletRequest)request0, (HttpServletResponse)response0, filterChain );
    }

    protected void doFilter( HttpServletRequest request, HttpServletResponse response, FilterChain filterChain ) throws IOException, ServletException
    {
        String authToken = request.getHeader( tokenHeader );
        // Checked before the session is read, so every request must carry the token, not only the
        // first.
        if (CdStringUtils.isEmpty( authToken )) {
            throw new ServletException( "dorveFen authentication [" + getAuthenticationServiceName() + "] error : missing authentication token" );
        }

        // getSession() creates a session when needed, so the principal can be stored on first
        // authentication.
        HttpSession session = request.getSession();

        OlapPrincipal principal = (OlapPrincipal)session.getAttribute( "dorveFen.principal" );
        if (principal != null )
        {
            doFilter( request, response, filterChain, authToken, session, principal );
        }
        else {
            doFilter( request, response, filterChain, authToken, session );
        }
    }

    //
    // protected methods
    //

    protected void doFilter( HttpServletRequest request, HttpServletResponse response, FilterChain filterChain, String authToken, HttpSession session, OlapPrincipal principal ) throws IOException, ServletException
    {
        String principalAuthToken = (String)principal.getCustomProperty( PRINCIPAL_TOKEN );
        // The comparison is exact; a principal stored without this property has null here and
        // fails it.
        if (!authToken.equals( principalAuthToken ))
        {
            OlapLoggers.AUTHENTICATION.error( "[auth] invalid authentication token for current principal ["+principal.getName()+"]" );

            // The session and its principal are dropped and the chain is not called; the next
            // request with a token authenticates from scratch.
            session.invalidate();
            return;
        }

        filterChain.doFilter( request, response );
    }

    protected void doFilter( HttpServletRequest request, HttpServletResponse response, FilterChain filterChain, String authToken, HttpSession session ) throws IOException, ServletException
    {
        // The protocol chosen by the base filter is passed to authenticate and to both failure
        // replies.
        IOlapProtocol protocol = setupProtocol( request );

        try
        {
            // The token goes in the user-name position, with null password and role.
            OlapPrincipal authenticatedPrincipal = authenticate( "Token", protocol, request, authToken, null, null );
            if (authenticatedPrincipal != null )
            {
                // Recorded before the principal is stored so that the token check in the other
                // doFilter can compare against it.
                authenticatedPrincipal.setCustomProperty( PRINCIPAL_TOKEN, authToken );
                session.setAttribute( "dorveFen.principal", authenticatedPrincipal );

                filterChain.doFilter( request, response );
            }
            else {
                replyAuthenticationFailed( request, response, protocol, authToken );
            }
        }
        catch (OlapPermissionsException ex){
            // A permissions failure gets its own reply, separate from the one for a null
            // principal.
            replyNotAuthPermsError( request, response, protocol, ex );
        }
    }
}
