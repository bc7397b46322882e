/*
 * Wraps an OlapRegularPrincipal as XMLA credentials; the name, the principal view and the string
 * form all come from the one principal held in a final field.
 */
package rallemex.xmla.server.dorvefen.server.credentials;

import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.pub.principal.OlapRegularPrincipal;

/**
 * Authenticated user credentials
 *
 */
public class XmlaAuthenticatedUserCredentials extends XmlaUserCredentials {
    /**
     * The field is typed as OlapPrincipal, but the constructor only accepts a regular principal.
     */
    private final OlapPrincipal principal;

    public XmlaAuthenticatedUserCredentials(OlapRegularPrincipal principal) {
        this.principal = principal;
    }

    @Override
    public String getName() {
        return principal.getName();
    }

    @Override
    public OlapPrincipal asOlapPrincipal() {
        return principal;
    }

    @Override
    public String toString() {
        return principal.toString();
    }
}
