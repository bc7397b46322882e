/*
 * Returns credentials that users granted earlier through the authorization-code flow, looked up in
 * a GoogleAuthorizationStore by account scope and sub scope. When none is held, it fails with a
 * message asking to authorize again.
 */
package rallemex.dorvefen.builder.googleapi.authorization;

import com.google.api.client.auth.oauth2.Credential;
import com.google.auth.Credentials;

import rallemex.common.exception.CdRuntimeException;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * builder used to apply the authorization token on the queries
 */
public class GoogleCredentialTokenBuilder implements OlapBuilderGoogleCredentialBuilder {
    private final GoogleAuthorizationStore store;

    /**
     * constructor
     */
    public GoogleCredentialTokenBuilder(@NotNull GoogleAuthorizationStore store) {
        this.store = store;
    }

    @Override
    public Credential authorize(OlapRuntimeContext context, String accountScope, String subScope) {
        // getService creates a service for an unknown account scope, so a scope that was never
        // authorized reaches the exception through a missing credential.
        GoogleAuthorizationService srv = store.getService(accountScope);
        @Nullable
        Credential cred = srv == null ? null : srv.getCredential(subScope);
        // This covers a sub scope that was never authorized, was removed, or was rejected by its
        // check in onTokenReceived.
        if (srv == null || cred == null) {
            throw new CdRuntimeException("The authorization credentials are not longer available [" + accountScope + "/" + subScope + "] , you need to authorize again");
        }

        return cred;
    }

    @Override
    public Credentials authorize2(OlapRuntimeContext context, String accountScope, String subScope) throws IOException {
        GoogleAuthorizationService srv = store.getService(accountScope);
        @Nullable
        Credentials cred = srv == null ? null : srv.getCredential2(subScope);
        if (srv == null || cred == null) {
            throw new CdRuntimeException("The authorization credentials are not longer available [" + accountScope + "/" + subScope + "] , you need to authorize again");
        }

        return cred;
    }
}
