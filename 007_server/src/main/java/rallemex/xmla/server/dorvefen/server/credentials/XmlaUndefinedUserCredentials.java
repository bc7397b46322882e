/*
 * Wraps an OlapAnonymousPrincipal as XMLA credentials, so a caller with no identity still yields a
 * name and a principal; each method reads the stored principal.
 */
package rallemex.xmla.server.dorvefen.server.credentials;

import rallemex.dorvefen.pub.principal.OlapAnonymousPrincipal;
import rallemex.dorvefen.pub.principal.OlapPrincipal;

/**
 * Undefined user credentials
 *
 */
public class XmlaUndefinedUserCredentials extends XmlaUserCredentials {
    private final OlapAnonymousPrincipal principal;

    public XmlaUndefinedUserCredentials(OlapAnonymousPrincipal principal) {
        this.principal = principal;
    }

    @Override
    public String getName() {
        return principal.getName();
    }

    @Override
    public OlapPrincipal asOlapPrincipal() {
        // Returns the anonymous principal as an OlapPrincipal, so callers can treat both
        // credential kinds alike.
        return principal;
    }

    @Override
    public String toString() {
        return principal.toString();
    }
}
