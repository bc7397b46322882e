/*
 * Runs the OAuth 2.0 authorization-code flow for one Google account scope and keeps the resulting
 * credentials per sub scope. getUrlForAuthorization builds a flow, parks it under a random uuid
 * and returns the consent URL carrying that uuid as its state. The caller later passes the uuid, a
 * sub scope and the received code to onTokenReceived, which exchanges the code and checks the
 * credential through the supplied consumer, then either keeps it or deletes and revokes it.
 * Credentials live in two places: the in-memory credentialsMap and the DataStore handed in, which
 * the flow writes through and the constructor reads back.
 */
package rallemex.dorvefen.builder.googleapi.authorization;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeRequestUrl;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.store.DataStore;
import com.google.auth.Credentials;
import com.google.gson.JsonParseException;

import rallemex.common.cache.CdSoylentGreenMap;
import rallemex.common.exception.CdRuntimeException;
import rallemex.common.exception.programming.CdNotImplementedProgrammingException;
import rallemex.common.security.AESCryptoEncoder;
import rallemex.dorvefen.builder.googleapi.common.OlapBuilderGoogleApiConnection;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Google cloud services account authorizations management
 * Using {@link GoogleAuthorizationCodeFlow} to manage the authorizations
 * procedure
 */
public class GoogleAuthorizationService {
    /**
     * JSON factory used to read the client secrets.
     */
    public static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();

    /**
     * the authorization uuid token used for the authorization procedure
     */
    public static final class Request {
        /**
         * Consent URL the user has to open; it carries uuid as its OAuth state parameter.
         */
        public final String url;
        /**
         * Key of the pending flow; it must be passed back to onTokenReceived together with the
         * code.
         */
        public final String uuid;

        public Request(String url, String uuid) {
            this.url = url;
            this.uuid = uuid;
        }
    }

    /**
     * the redirect uri
     */
    private final String redirectUri;
    /**
     * path to the google account certification file
     */
    @Nullable
    private final File certificationFile;
    /**
     * the scope
     */
    private final String scope;
    /**
     * google authorization data store
     */
    private final DataStore<StoredCredential> dataStore;
    /**
     * credentials by sub scope
     */
    private final Map<String, Credential> credentialsMap;
    /**
     * Flows started by getUrlForAuthorization, keyed by their uuid and created through
     * createMinutes(60); onTokenReceived treats a missing entry as a request that no longer
     * exists.
     */
    private final CdSoylentGreenMap<String, GoogleAuthorizationCodeFlow> requestedFlows;

    /**
     * constructor
     *
     * @param certificationFile
     * @param dataStoreFactory
     * @param accountScope
     */
    public GoogleAuthorizationService(@Nullable File certificationFile, DataStore<StoredCredential> dataStoreFactory, String accountScope, String redirectUri) {
        this.certificationFile = certificationFile;
        this.dataStore = dataStoreFactory;
        this.scope = accountScope;
        this.redirectUri = redirectUri;

        this.credentialsMap = new ConcurrentHashMap<>();
        this.requestedFlows = CdSoylentGreenMap.createMinutes(60);

        try {
            // Restores earlier grants: each key of the data store is a sub scope, and
            // loadCredential reads its StoredCredential back through a flow that is built anew for
            // each key. An empty store leaves the map empty.
            for (String key : dataStore.keySet()) {
                Credential cred = buildFlow().loadCredential(key);
                credentialsMap.put(key, cred);
            }

        } catch (IOException ex) {
            // Only the message of the IOException is kept, and the whole constructor fails, so no
            // service exists with a partly loaded map.
            throw new CdRuntimeException(ex.getMessage());
        }
    }

    /**
     * return the credential by its tenant identifier
     *
     * @param subScope
     * @return
     */
    @Nullable
    public Credential getCredential(String subScope) {
        // Null when the sub scope was never authorized, was removed or failed its check; only the
        // map is consulted here, never the data store.
        return credentialsMap.get(subScope);
    }

    /**
     * to start the authorization procedure
     *
     * @return
     */
    public Request getUrlForAuthorization() {
        // The uuid serves both as the OAuth state value and as the key of the pending flow, so a
        // response can be matched to the flow that produced its URL.
        String uuid = UUID.randomUUID().toString();

        GoogleAuthorizationCodeFlow flow = buildFlow();
        requestedFlows.put(uuid, flow);

        // The redirect URI set here has to equal the one sent with the token request in
        // onTokenReceived, or Google refuses the code exchange.
        final GoogleAuthorizationCodeRequestUrl url = flow.newAuthorizationUrl().setState(uuid);
        url.setRedirectUri(redirectUri);
        url.setResponseTypes(Collections.singletonList("code"));

        return new Request(url.build(), uuid);
    }

    /**
     * called with the token received for a requested authorization to
     * finalize the authorization procedure
     *
     * @param uuid
     * @param subScope
     * @param token
     * @throws IOException
     */
    @Nullable
    public Credential onTokenReceived(String uuid, String subScope, String token, Consumer<Credential> authenticationChecker) throws IOException {
        // The uuid must come from getUrlForAuthorization on this same instance; an unknown uuid
        // fails before any network call.
        final GoogleAuthorizationCodeFlow flow = requestedFlows.get(uuid);
        if (flow == null) {
            throw new CdRuntimeException("The token does not longer exists, you need to request a new one");
        }

        // Exchanges the code with Google's token endpoint; if Google rejects the code, execute
        // throws and nothing is stored.
        final TokenResponse response = flow
                .newTokenRequest(token)
                .setRedirectUri(redirectUri)
                .execute();

        // Storing under subScope writes into the data store at once, so the credential is
        // persisted before the checker runs; this is why the failure path has to delete it again.
        Credential cred = flow.createAndStoreCredential(response, subScope);
        try {
            // The checker rejects by throwing; only after it returns is the pending flow dropped
            // and the credential exposed through getCredential.
            authenticationChecker.accept(cred);

            requestedFlows.remove(uuid);
            credentialsMap.put(subScope, cred);

            return cred;
        } catch (Exception ex) {
            // The token is read first so it can still be revoked once the stored entry is gone;
            // the uuid stays in requestedFlows and the exception is rethrown unchanged.
            String accessToken = cred.getAccessToken();

            dataStore.delete(subScope);

            revoke(accessToken);

            throw ex;
        }
    }

    /**
     * removing the authorization for a specific tenant
     *
     * @param subScope
     * @throws IOException
     */
    public synchronized void remove(String subScope) throws IOException {
        // The data store entry is deleted even when the map held nothing for this sub scope, and
        // revocation only happens when an in-memory credential supplies an access token.
        Credential cred = credentialsMap.remove(subScope);

        dataStore.delete(subScope);

        if (cred != null) {
            revoke(cred.getAccessToken());
        }
    }

    /**
     * Sends the token to Google's OAuth revoke endpoint as a GET request; an IOException from that
     * call is discarded, so callers carry on whether or not the revocation went through.
     */
    private void revoke(String accessToken) {
        try {
            HttpRequestFactory factory = OlapBuilderGoogleApiConnection.HTTP_TRANSPORT.createRequestFactory();
            GenericUrl url = new GenericUrl("https://accounts.google.com/o/oauth2/revoke?token=" + accessToken);
            HttpRequest request = factory.buildGetRequest(url);

            request.execute();
        } catch (IOException e) {
        }
    }

    /**
     * initiate the flow
     *
     * @return
     */
    private synchronized GoogleAuthorizationCodeFlow buildFlow() {
        // Called for each restored key and each authorization request: the client secrets are read
        // again and a new trusted HTTP transport is created every time.
        try {
            Reader reader;

            // Without a configured file, the client secrets come from the class resource
            // certification.txt, which is decrypted with AESCryptoEncoder before parsing.
            if (certificationFile == null) {
                String encriptedContent = IOUtils.toString(GoogleAuthorizationService.class.getResourceAsStream("certification.txt"), StandardCharsets.UTF_8);
                String content = new AESCryptoEncoder().decrypt(encriptedContent);

                reader = new StringReader(content);
            } else {
                reader = new FileReader(certificationFile);
            }

            GoogleClientSecrets clientSecrets = GoogleClientSecrets.load(JSON_FACTORY, reader);

            // The flow shares this service's data store, so every credential it creates or loads
            // goes through that store; offline access makes Google return a refresh token, so
            // credentials keep working after the access token expires.
            return new GoogleAuthorizationCodeFlow.Builder(
                    GoogleNetHttpTransport.newTrustedTransport(),
                    JSON_FACTORY,
                    clientSecrets,
                    Collections.singletonList(scope))
                    .setCredentialDataStore(dataStore)
                    .setAccessType("offline")
                    .setApprovalPrompt("auto")
                    .build();
        } catch (JsonParseException e) {
            // Malformed secrets JSON gets a message naming the configuration entry for the file;
            // any other failure is wrapped as the cause.
            throw new RuntimeException("Certification file  error [dorveFen.xml -> ga.cerficationFile] : " + e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * facet used to can get the datastore used to manage the credentials
     *
     * @return
     */
    DataStore<StoredCredential> getDataStore() {
        // Package-private so GoogleAuthorizationStore can reach the backing map when it writes its
        // file; the store casts the result to its own data store type.
        return dataStore;
    }

    /**
     * not implemented
     *
     * @param subScope
     * @return
     */
    public Credentials getCredential2(String subScope) {
        throw new CdNotImplementedProgrammingException();
    }
}
