/*
 * Sends one request to a REST API over HTTP/1.1 and turns its reply into a typed payload. The
 * client is built once from scheme, host, port and base path, with an optional user name and
 * password. For each call, sendRequest joins the request's command URL to the base path and sends
 * it as either a POST with a JSON body or a GET with query parameters. It then hands the raw reply
 * bytes back to the request to parse. HTTP statuses of 300 and above, and replies the request
 * marks as errors, both end in exceptions. One HTTP client is shared by all calls until close.
 */
package rallemex.dorvefen.restapi.client;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.restapi.client.reply.RestApiClientReply;
import rallemex.dorvefen.restapi.client.request.RestApiClientRequest;
import rallemex.dorvefen.restapi.client.request.RestApiClientRequestKind;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.jetbrains.annotations.Nullable;

public class RestApiClient {
    private final DefaultHttpClient httpClient;
    private final String schema;
    private final String host;
    private final int port;
    private final String path;
    @Nullable
    private final String userName;
    @Nullable
    private final String userPassword;

    public RestApiClient(String schema, String host, int port, String path) {
        this(schema, host, port, path, null, null);
    }

    /**
     * Credentials are kept as given; the authorization header is added only when the user name is
     * non-empty, so a password with no user name is never sent.
     */
    public RestApiClient(String schema, String host, int port, String path, @Nullable String userName, @Nullable String userPassword) {
        this.schema = schema;
        this.host = host;
        this.port = port;
        this.path = path;
        this.userName = userName;
        this.userPassword = userPassword;
        this.httpClient = setupHttpClient();
    }

    @Nullable
    public String getUserName() {
        return userName;
    }

    /**
     * Called from the constructor, so an override runs before any subclass fields are set and must
     * not rely on them.
     */
    protected DefaultHttpClient setupHttpClient() {
        HttpParams parameters = new BasicHttpParams();
        HttpProtocolParams.setVersion(parameters, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(parameters, "UTF-8");
        return new DefaultHttpClient(parameters);
    }

    public <R> R sendRequest(RestApiClientRequestKind kind, RestApiClientRequest<R> request) throws RestApiClientException, URISyntaxException, IOException {
        // The command URL is appended to the base path, e.g. "/dorveFen/api" +
        // "/console/mdx/ExecuteMdxScript".
        String path = this.path + request.getCommandUrl();
        URIBuilder uri = new URIBuilder().setScheme(schema).setHost(host).setPort(port).setPath(path);
        HttpUriRequest uriRequest;
        // POST carries the request's JSON parameters as a UTF-8 body; every other kind is sent as
        // a GET whose parameters the request writes into the URI query.
        if (kind == RestApiClientRequestKind.POST) {
            uriRequest = new HttpPost(uri.build());
            if (CdStringUtils.isNotEmpty(userName)) {
                // The header value is Base64 of user:password in ISO-8859-1; for example user a
                // and password b give "a:b", which encodes to YTpi.
                uriRequest.setHeader("X-AUTHORIZATION", Base64.getEncoder().encodeToString((userName + ":" + userPassword).getBytes(StandardCharsets.ISO_8859_1)));
            }
            String json = request.getJsonParams();
            ((HttpPost) uriRequest).setEntity(new StringEntity(json, ContentType.create("application/json", "UTF-8")));
        } else {
            uriRequest = new HttpGet(request.addParams(uri).build());
            if (CdStringUtils.isNotEmpty(userName)) {
                uriRequest.setHeader("X-AUTHORIZATION", Base64.getEncoder().encodeToString((userName + ":" + userPassword).getBytes(StandardCharsets.ISO_8859_1)));
            }
        }
        // Try-with-resources releases the response even when the status check or parsing throws.
        try (CloseableHttpResponse response = httpClient.execute(uriRequest)) {
            StatusLine statusLine = response.getStatusLine();
            // Redirects and error statuses alike become HttpResponseException carrying the code
            // and reason phrase, and no body is read for them.
            if (statusLine.getStatusCode() >= 300) {
                throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
            }
            // The whole body is buffered in memory before parsing, so a large reply costs its full
            // size in bytes.
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            InputStream in = response.getEntity().getContent();
            IOUtils.copy(in, content);
            byte[] bytes = content.toByteArray();
            // The request parses its own reply; an error reply becomes RestApiClientException
            // instead of a payload.
            RestApiClientReply reply = request.parseResponse(bytes);
            if (reply.isError()) {
                throw new RestApiClientException(reply.getAsError());
            }
            // The cast is unchecked: a parser yielding something other than R only shows up as
            // ClassCastException at the caller.
            @SuppressWarnings("unchecked")
            R payload = (R) reply.getPayload();
            return payload;
        }
    }

    /**
     * Closes the shared HTTP client; the instance should not be used for requests afterwards.
     */
    public void close() {
        httpClient.close();
    }
}
