/*
 * Serves GWT clients whose session already holds an authenticated principal. It answers three
 * control parameters itself and passes every other request down the chain. "j_security_check_user"
 * returns the principal's user/role text, "j_security_check_logout" invalidates the session and
 * calls the base onGwtLogout hook, and "j_security_check" is rejected because login is not handled
 * here. Parameters are tested in that order, so when several are present the first one wins. A
 * request without a session ends silently, and a session without a principal raises a
 * ServletException.
 */
package rallemex.dorvefen.server.authentication.token;

import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.server.authentication.DorveFenAbstractAuthenticationServletFilter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DorveFenTokenGwtAuthenticationServletFilter extends DorveFenAbstractAuthenticationServletFilter
{
    //
    // public methods
    //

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
        // Set before any getParameter call, since the request encoding only affects parameter
        // parsing when set before parameters are read.
        request.setCharacterEncoding( "UTF-8" );
        response.setCharacterEncoding( "UTF-8" );

        // getSession(false) does not create a session, so a request without one ends here with an
        // empty response and never reaches the chain.
        HttpSession session = request.getSession( false );
        if (session == null) {
            return;
        }

        OlapPrincipal principal = (OlapPrincipal)session.getAttribute( "dorveFen.principal" );
        if (principal == null )
        {
            throw new ServletException( "dorveFen authentication [" + getAuthenticationServiceName() + "] error : (GWT) missing authenticated principal" );
        }

        if (request.getParameter( "j_security_check_user" ) != null )
        {
            Writer writer = new OutputStreamWriter( response.getOutputStream() );

            // The base filter formats the principal's user and role; the reply body is "user="
            // followed by that text.
            String userRoleInformation = createUserRoleInformation( principal );
            String logoutDisabled = "";

            // return principal user/role information
            writer
                .append( "user=" )
                .append( userRoleInformation )
                .append( logoutDisabled )
                .close();

            if (OlapLoggers.AUTHENTICATION.isDebugEnabled() ) {
                OlapLoggers.AUTHENTICATION.debug( "[auth] (GWT) user: " + userRoleInformation );
            }

            return;
        }

        if (request.getParameter( "j_security_check_logout" ) != null )
        {
            performLogout( request, response );
            return;
        }

        if (request.getParameter( "j_security_check" ) != null )
        {
            // Login requests are not handled by this filter, so they fail here instead of reaching
            // the chain.
            throw new ServletException( "dorveFen authentication [" + getAuthenticationServiceName() + "] error : (GWT) unexpected security check" );
        }

        filterChain.doFilter( request, response );
    }

    //
    // protected methods
    //

    protected void performLogout( HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        // Called from doFilter only after a session was found, so this returns that existing
        // session.
        HttpSession session = request.getSession();
        if (session != null )
        {
            OlapPrincipal principal = (OlapPrincipal)session.getAttribute( "dorveFen.principal" );
            if (principal != null )
            {
                if (OlapLoggers.SESSIONS.isInfoEnabled() ) {
                    OlapLoggers.SESSIONS.info( "dorveFen GWT (token) session [" + session.getId() + "] logout for user [" + principal.getName() + "]" );
                }
            }
            else if (OlapLoggers.SESSIONS.isInfoEnabled()) {
                OlapLoggers.SESSIONS.info( "dorveFen GWT (token) session [" + session.getId() + "] logout for user [unknown]" );
            }

            // Dropping the session removes the principal, so the next request on it fails the
            // principal check in doFilter.
            session.invalidate();
        }

        // The base hook runs after invalidation whether or not a principal was present.
        onGwtLogout( request, response );
    }
}
