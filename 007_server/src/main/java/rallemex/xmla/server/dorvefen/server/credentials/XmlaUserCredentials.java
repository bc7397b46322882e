/*
 * Declares what each XMLA credential supplies: a name, an OlapPrincipal and a string form that
 * subclasses must define.
 */
package rallemex.xmla.server.dorvefen.server.credentials;

import rallemex.dorvefen.pub.principal.OlapPrincipal;

/**
 * User credentials abstract class
 *
 */
public abstract class XmlaUserCredentials {
    public abstract String getName();

    public abstract OlapPrincipal asOlapPrincipal();

    @Override
    public abstract String toString();
}
