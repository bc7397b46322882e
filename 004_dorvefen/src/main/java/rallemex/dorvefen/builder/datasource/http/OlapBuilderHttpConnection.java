/*
 * Runs HTTP GET requests through an Apache HttpClient that is created on open and released,
 * together with the last response, on close. execute joins the base URL and a path, adds
 * configured header lines, keeps the response in a field, and fails on any status other than 200.
 * It also tracks whether the server asked to close the connection, and in that case it rebuilds
 * the client before the next request. getInputStream and executeToReader expose the response body.
 * Closing the reader they return shuts the whole connection and sets a flag, so the next execute
 * opens a fresh client.
 */
package rallemex.dorvefen.builder.datasource.http;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.datasource.OlapBuilderAbstractConnection;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;

public class OlapBuilderHttpConnection<DATASOURCE extends OlapBuilderBaseDataSource> extends OlapBuilderAbstractConnection<DATASOURCE> {
    public static final Logger LOGGER = OlapLoggers.BUILDER;

    final String baseUrl;
    CloseableHttpClient httpclient;
    /**
     * Set from the last response's Connection header, or forced to true after a request got no
     * response. When true, the next execute closes and reopens the client before it sends.
     */
    private boolean serverRequestCloseAfterRequest;
    private CloseableHttpResponse response;
    /**
     * Set when a reader from executeToReader is closed, which tells execute to open a new client
     * first.
     */
    private boolean forcedClosed;

    /**
     * Newline-separated Name=Value lines, parsed by the static addHeader.
     */
    private final String httpHeader;

    public OlapBuilderHttpConnection(String baseUrl, String httpHeader) {
        super(null);
        this.baseUrl = baseUrl;
        this.httpHeader = httpHeader;
    }

    @Override
    protected void onOpen(OlapRuntimeContext context) throws OlapBuilderErrorException {
        httpclient = HttpClients.createDefault();
    }

    @Override
    protected void onClose() {
        // The response is released before the client. The finally block nulls both even when
        // closing throws, so a later onOpen starts from scratch.
        try {
            if (response != null) {
                response.close();
            }
            if (httpclient != null) {
                httpclient.close();
            }
        } catch (IOException ex) {
            LOGGER.warn("Impossible to close HTTP connection", ex);
        } finally {
            response = null;
            httpclient = null;
        }
    }

    public InputStream getInputStream(OlapRuntimeContext context, String path, String encoding) throws OlapBuilderErrorException {
        String uri = buildUri(baseUrl, path);

        HttpEntity entity = execute(context, uri);
        if (entity == null) {
            // A request that returns no entity becomes an empty stream, so callers never get null.
            return IOUtils.toInputStream("", encoding);
        }
        try {
            return entity.getContent();
        } catch (UnsupportedEncodingException ex) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.CHAR_ENCODING_NOT_SUPPORTED, encoding);
        } catch (Exception ex) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.HTTP_URI_EXCEPTION, uri, ex.getMessage());
        }
    }

    public BufferedReader executeToReader(OlapRuntimeContext context, String path, String encoding) throws OlapBuilderErrorException {
        InputStream inputStream = getInputStream(context, path, encoding);
        try {
            // Closing this reader also tears down the response and the client, and no further
            // request can reuse them until execute reopens.
            return new BufferedReader(new InputStreamReader(inputStream, encoding)) {
                @Override
                public void close() throws IOException {
                    super.close();
                    forcedClosed = true;
                    onClose();
                }
            };
        } catch (UnsupportedEncodingException ex) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.CHAR_ENCODING_NOT_SUPPORTED, encoding);
        } catch (Exception ex) {
            // The URI is rebuilt only so the error message can name it.
            String uri = buildUri(baseUrl, path);
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.HTTP_URI_EXCEPTION, uri, ex.getMessage());
        }
    }

    private String buildUri(String baseUrl, String targetUri) {
        boolean needsSlash = !baseUrl.endsWith("/") && !targetUri.startsWith("/");
        return baseUrl + (needsSlash ? "/" : "") + targetUri;
    }

    public HttpEntity execute(OlapRuntimeContext context, String uri) throws OlapBuilderErrorException {
        // The client is recreated when the server asked to close or when a reader was closed.
        // Otherwise the client from the last open is reused.
        if (serverRequestCloseAfterRequest) {
            onClose();
            onOpen(context);
        } else if (forcedClosed) {
            onOpen(context);
        }
        // Reset so that an ordinary request does not reopen the client again next time.
        forcedClosed = false;
        try {
            HttpGet httpget = new HttpGet(uri);
            addHeader(httpget);
            // The response is kept in a field so that onClose or the next request can release it
            // later. The entity stream returned to the caller stays readable until then.
            IOUtils.closeQuietly(response);
            response = httpclient.execute(httpget);
            serverRequestCloseAfterRequest = hasCloseConnectionHeader(response);
        } catch (NoHttpResponseException ex) {
            // The first request with no response sets the flag and recurses, and the recursion
            // closes and reopens the client before it retries. If the flag was already set,
            // whether by the server or by an earlier retry, the call throws instead, so each call
            // makes at most one retry.
            if (serverRequestCloseAfterRequest) {
                throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.HTTP_URI_EXCEPTION, new Serializable[]{uri, ex.getMessage()});
            }
            serverRequestCloseAfterRequest = true;
            return execute(context, uri);
        } catch (Exception ex) {
            throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.HTTP_URI_EXCEPTION, new Serializable[]{uri, ex.getMessage()});
        }
        // Any other status, including 204 or a redirect code, throws with the code and reason. The
        // rejected response stays in the field until the next execute or onClose releases it.
        if (response.getStatusLine().getStatusCode() != 200) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.HTTP_URI_WRONG_STATUS_CODE, uri, response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
        }
        return response.getEntity();
    }

    protected void addHeader(HttpRequestBase request) {
        addHeader(request, httpHeader);
    }

    private boolean hasCloseConnectionHeader(HttpResponse response) {
        Header[] headers = response.getHeaders("Connection");
        // Only the first Connection header is checked, using a case-sensitive substring test for
        // "close".
        return headers != null && headers.length >= 1 && headers[0].getValue().contains("close");
    }

    /**
     * Add headers from a string like
     *
     * <pre>
     * String proxy = "User-Agent=xxxxx\n" +
     *         "Proxy-Authorization=xxxxx";
     * </pre>
     *
     * @param httpGetOrPost get or post to add header into
     * @param httpLoginHeader http lines with Name=Value to add as header
     */
    public static void addHeader(HttpMessage httpGetOrPost, String httpLoginHeader) {
        if (!CdStringUtils.isEmpty(httpLoginHeader)) {
            // Each line is trimmed, and blank lines or lines starting with "#" are skipped.
            String[] lines = httpLoginHeader.split("\n");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (!CdStringUtils.isEmpty(line) && !line.startsWith("#")) {
                    // The split happens at the first "=", so "X-Token=a=b" adds header X-Token
                    // with value "a=b". A line with no "=" is dropped. "X-Empty=" adds an empty
                    // value because the limit of 2 keeps the trailing empty part.
                    String params[] = line.split("=", 2);
                    if (params.length >= 2) {
                        String name = params[0].trim();
                        String value = params[1].trim();
                        // A line such as "=value" yields an empty name and is ignored.
                        if (!CdStringUtils.isEmpty(name)) {
                            httpGetOrPost.addHeader(name, value);
                        }
                    }
                }
            }
        }
    }
}
