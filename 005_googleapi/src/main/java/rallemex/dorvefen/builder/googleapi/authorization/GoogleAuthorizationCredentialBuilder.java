package rallemex.dorvefen.builder.googleapi.authorization;

import com.google.api.client.auth.oauth2.Credential;
import com.google.auth.Credentials;

import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import java.io.IOException;

/**
 * the credentials management for the query BUILDER.
 * Using {@link GoogleAuthorizationService}
 * to access the credentials to apply for the query
 * <pre>
 *     {@link GoogleAuthorizationService}
 * </pre>
 */
public class GoogleAuthorizationCredentialBuilder implements OlapBuilderGoogleCredentialBuilder {
    private final GoogleAuthorizationStore service;

    /**
     * constructor
     */
    public GoogleAuthorizationCredentialBuilder(GoogleAuthorizationStore srv) {
        service = srv;
    }

    @Override
    public Credential authorize(OlapRuntimeContext context, String scope, String subScope) {
        // The scope selects the service from the store, which creates it if it is missing, so this
        // call never yields a null service.
        GoogleAuthorizationService srv = service.getService(scope);
        // Returns null when no credential was authorized for this sub scope. No check is made
        // here, so callers receive null instead of an exception.
        return srv.getCredential(subScope);
    }

    @Override
    public Credentials authorize2(OlapRuntimeContext context, String scope, String subScope) throws IOException {
        GoogleAuthorizationService srv = service.getService(scope);
        // getCredential2 always throws CdNotImplementedProgrammingException, so authorize2 never
        // returns through this builder.
        return srv.getCredential2(subScope);
    }
}
