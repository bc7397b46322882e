/*
 * Variant of the ux-api servlet, mounted at its own dev path, that makes sure the session holds a
 * principal before the normal handling runs.
 */
package rallemex.dorvefen.ux.processor.servlet;

import rallemex.dorvefen.pub.principal.OlapInternalPrincipal;
import rallemex.dorvefen.pub.principal.OlapPrincipal;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class UxApiDevServlet extends UxApiServlet {

    private static final long serialVersionUID = -1571049680759867523L;

    @Override
    public String getEntryPoint() {
        return ("/dorveFen/ux-api-dev/*");
    }

    @Override
    protected void doHandle(HttpServletRequest req, HttpServletResponse rsp) throws ServletException, IOException {
        // getSession() creates a session if needed, so every request that reaches super.doHandle
        // has a session with a principal. The first request stores an internal administrator
        // principal with an English locale, and later requests in that session reuse it.
        final HttpSession session = req.getSession();
        OlapPrincipal principal = (OlapPrincipal) session.getAttribute("dorveFen.principal");
        if (principal == null) {
            principal = new OlapInternalPrincipal("dorveFen", "administrator", Locale.ENGLISH);
            session.setAttribute("dorveFen.principal", principal);
        }
        super.doHandle(req, rsp);
    }
}
