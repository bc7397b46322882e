package rallemex.dorvefen.builder.googleapi.authorization;

import com.google.api.client.auth.oauth2.Credential;
import com.google.auth.Credentials;

import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * used at database's query to can get the authentication to apply on the rest request used to access to the goigle
 * cloud services
 */
public interface OlapBuilderGoogleCredentialBuilder {
    /**
     * return the authorized credential
     *
     * @param context the runtime context
     * @param scope   the google account scope
     * @param subScope
     * @return
     * @throws GeneralSecurityException
     * @throws IOException
     */
    Credential authorize(OlapRuntimeContext context, String scope, String subScope) throws GeneralSecurityException, IOException;

    /**
     * return the credential 2 implementation
     *
     * @param context
     * @param accountScope
     * @param subScope
     * @return
     * @throws IOException
     */
    Credentials authorize2(OlapRuntimeContext context, String accountScope, String subScope) throws IOException;
}
