package rallemex.dorvefen.builder.googleapi.common;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.gax.grpc.InstantiatingGrpcChannelProvider;
import com.google.api.gax.rpc.ClientSettings;
import com.google.auth.Credentials;
import io.grpc.ManagedChannelBuilder;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.builder.datasource.OlapBuilderAbstractConnection;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.googleapi.authorization.OlapBuilderGoogleCredentialBuilder;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.request.DorveFenRequest;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * @brief Connection using GOOGLE API
 */
@SuppressWarnings({ "unused", "WeakerAccess" })
public abstract class OlapBuilderGoogleApiConnection<T, DATASOURCE extends OlapBuilderGoogleApiDataSource> extends
    OlapBuilderAbstractConnection<DATASOURCE>
{
    /// Logger
    public static final Logger LOGGER = OlapLoggers.BUILDER_GOOGLE;
    /// Application Name
    public static final String APPLICATION_NAME = "dorveFen Local App";
    /// HTTP Transport
    public static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    /// JSON Factory
    public static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();
    /// System property giving another root URL for the Google REST clients (e.g. "http://127.0.0.1:8080/"); Google's own when unset
    public static final String ROOT_URL_PROPERTY = "dorveFen.google.rootUrl";
    /// JSON Client
    protected T jsonClient;

    /**
     * @brief Build a new object
     * @param dataSource the data source
     */
    public OlapBuilderGoogleApiConnection(DATASOURCE dataSource) {
        super(dataSource);
    }

    /**
     * @return the root URL set by {@link #ROOT_URL_PROPERTY}, null for Google's own
     */
    @Nullable
    public static String getRootUrl() {
        return System.getProperty(ROOT_URL_PROPERTY);
    }

    /**
     * Points the settings of a gRPC client at the host and port of the {@link #ROOT_URL_PROPERTY} setting, over a
     * plaintext channel; with no setting, Google's own endpoint stays.
     * @param settings the settings of the client, its credentials provider set
     */
    public static void setRootUrlEndpoint(ClientSettings.Builder<?, ?> settings) throws IOException {
        final String rootUrl = getRootUrl();
        if (rootUrl == null) {
            return;
        }
        settings.setTransportChannelProvider(InstantiatingGrpcChannelProvider.newBuilder()
                .setEndpoint(URI.create(rootUrl).getAuthority())
                .setChannelConfigurator(ManagedChannelBuilder::usePlaintext)
                .build());
        // gRPC hands Google credentials to TLS channels only: on the plaintext channel they go as plain
        // credentials giving the same request metadata
        final Credentials credentials = settings.getCredentialsProvider().getCredentials();
        settings.setCredentialsProvider(() -> new Credentials() {
            @Override
            public String getAuthenticationType() {
                return credentials.getAuthenticationType();
            }

            @Override
            public Map<String, List<String>> getRequestMetadata(URI uri) throws IOException {
                return credentials.getRequestMetadata(uri);
            }

            @Override
            public boolean hasRequestMetadata() {
                return credentials.hasRequestMetadata();
            }

            @Override
            public boolean hasRequestMetadataOnly() {
                return credentials.hasRequestMetadataOnly();
            }

            @Override
            public void refresh() throws IOException {
                credentials.refresh();
            }
        });
    }

    /**
     * @brief Get the client
     * @return the client
     */
    public T getJsonClient() {
        return jsonClient;
    }

    @Override
    public void onOpen(OlapRuntimeContext context) throws OlapBuilderErrorException {
        try {
            // The cancellation check runs before authorizing so a cancelled request does not start
            // a possibly interactive or network-bound authorization.
            DorveFenRequest.assertNotCancelled("add-member");
            HttpRequestInitializer httpRequest = setTimeout(authorize(context));
            // Checked again because authorization can take long; a request cancelled meanwhile
            // must not go on to build the client.
            DorveFenRequest.assertNotCancelled("add-member");
            jsonClient = buildClient(httpRequest, HTTP_TRANSPORT, JSON_FACTORY);
        } catch (Exception ex) {
            // Any failure, cancellation included, surfaces as an IO_ERROR carrying only the
            // message of the cause.
            throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.IO_ERROR, new Serializable[]{ ex.getMessage() });
        }
    }


    /**
     * @brief Authorize google access
     * @param context runtime context
     * @return the credentials
     */
    protected Credentials authorize2(OlapRuntimeContext context) throws Exception {
        final OlapBuilderGoogleCredentialBuilder builder = dataSource.getCredentialBuilder(context);
        return builder.authorize2(context, getAccountScope(), getSubSccope());
    }

    /**
     * @param credentials the credentials initializing each request
     * @return the credentials, wrapped to apply the data source timeout (in seconds) when one is set
     */
    protected HttpRequestInitializer setTimeout(Credential credentials) {
        final Integer timeoutInSeconds = dataSource.getTimeout();
        // Both null and zero mean no timeout: the credential is returned unwrapped and the
        // transport defaults apply.
        if (timeoutInSeconds == null || timeoutInSeconds == 0) {
            return credentials;
        }

        return request -> {
            // The credential must initialize the request first so authentication headers are set
            // before the timeouts are added.
            credentials.initialize(request);

            // The timeout is in seconds while the request expects milliseconds, so 30 becomes
            // 30000; a very large value overflows the int product.
            request.setConnectTimeout(timeoutInSeconds * 1000);
            request.setReadTimeout(timeoutInSeconds * 1000);
        };
    }

    /**
     * @param httpRequest   the request initializer
     * @param httpTransport the HTTP transport
     * @param jsonFactory   the JSON factory
     * @return the client
     */
    protected abstract T buildClient(HttpRequestInitializer httpRequest, HttpTransport httpTransport, JsonFactory jsonFactory);

    @Override
    protected void onClose() {
        // Dropping the client makes getJsonClient return null until the next open.
        jsonClient = null;
    }

    /**
     * @brief Authorize google access
     * @param context runtime context
     * @return the credentials
     */
    protected Credential authorize(OlapRuntimeContext context) throws Exception {
        final OlapBuilderGoogleCredentialBuilder builder = dataSource.getCredentialBuilder(context);
        return builder.authorize(context, getAccountScope(), getSubSccope());
    }

    /**
     * @return the scope of the account for builder
     */
    abstract public String getAccountScope();

    public String getSubSccope() {
        // Subclasses that authorize with a sub-scope must override this; the base version always
        // throws, so authorize fails for any subclass that does not.
        throw new CdShouldNotBeHereProgrammingException();
    }
}
