/*
 * Lets the REST API console run a REST call inside the server by handing UxRequestProcessor a
 * proxied HttpServletRequest and HttpServletResponse instead of a real HTTP exchange. executeQuery
 * parses the console's URL into a path and a multi-valued parameter map, builds the two proxies,
 * and runs the request under a fresh UX request id. It then parses the bytes the response proxy
 * collected as JSON for the console reply. The request proxy answers a fixed set of servlet
 * methods from the console's own values, borrows session, cookies and other headers from the
 * console user's real request, and throws for any other method.
 */
package rallemex.dorvefen.ux.admin.queries.restapi;

import com.google.gson.Gson;

import rallemex.common.exception.CdError;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.log.OlapRequestType;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.json.UxJsonUtils;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxApi;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxOlapBabylonService;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxRequestProcessor;
import rallemex.dorvefen.ux.processor.UxServerRequest;
import rallemex.dorvefen.ux.processor.UxServerRequestContext;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.map.HashedMap;
import org.jetbrains.annotations.Nullable;

/**
 * Runs a REST API call for the REST API Console by tunnelling it through fake
 * {@code HttpServletRequest} and {@code HttpServletResponse} proxies and relaying the JSON reply.
 */
public class UxRestApiConsoleExecuteQuery extends UxAdminQuery {
    private final String method;
    private final String url;
    private final String args;

    public UxRestApiConsoleExecuteQuery(UxQueryMeta meta, OlapRequestId requestId, String method, String url, @Nullable String args) {
        super(meta, requestId);
        this.method = method;
        this.url = url;
        this.args = args;
    }

    @Override
    protected UxReply executeQuery(UxQueryContext queryContext) {
        // Only URI parsing and buffer decoding failures reach this catch; they become an
        // unexpected-error reply in English rather than an exception.
        try {
            return executeQueryUnsafe(queryContext);
        } catch (URISyntaxException | IOException ex) {
            OlapLoggers.UX_REQUEST.error("UX request : unexpected REST API console, error", ex);
            return UxReply.error(UxOlapBabylonService.ENGLISH, CdError.create(UxErrorCode.ERROR_UNEXPECTED,
                    new Serializable[]{"UX request error : " + ex.getMessage()}));
        }
    }

    private UxReply executeQueryUnsafe(UxQueryContext queryContext) throws IOException, URISyntaxException {
        Map<String, String[]> restApiParameterMap = setupParameterMap(url);
        String restApiPathInfo = setupPathInfo(url);

        DorveFenServerApplicationContext appContext = queryContext.getApplicationContext();
        UxRequestProcessor processor = appContext.getUxRequestProcessor();
        // Collects everything the processor writes through the response proxy; it is read only
        // after processing has finished.
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(),
                new Class<?>[]{HttpServletRequest.class},
                new HttpServletRequestHandler(queryContext, method, restApiPathInfo, restApiParameterMap, args)
        );

        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
                getClass().getClassLoader(),
                new Class<?>[]{HttpServletResponse.class},
                new HttpServletResponseHandler(queryContext, out)
        );

        try {
            // The tunnelled request runs under its own new request id.
            OlapRequestType requestType = OlapRequestType.UX;
            OlapRequestId requestId = OlapRequestId.next(requestType);
            OlapRequestId.setThreadRequestId(requestId);

            // Runs the REST pipeline on this thread; each byte written to the response proxy's
            // stream goes straight into out, so the buffer is complete once this returns.
            processor.processUxRequest(UxApi.REST, request, response);
        } catch (IOException | RuntimeException ex) {
            OlapLoggers.UX_REQUEST.error("UX request : unexpected error", ex);
            // A failure of the tunnelled call is written as an error reply through the same
            // proxies instead of being returned, so the code below still parses the buffer and
            // wraps its content in a success reply.
            UxReply reply = UxReply.error(UxOlapBabylonService.ENGLISH, CdError.create(UxErrorCode.ERROR_UNEXPECTED,
                    new Serializable[]{"UX request error : " + ex.getMessage()}));
            reply.writeResponse(UxBabylonService.ENGLISH(UxApi.REST), request, response, UxApi.REST);
        }

        String payload = out.toString(StandardCharsets.UTF_8.name());
        Gson gson = UxJsonUtils.gson().create();
        // The payload is read as a generic JSON object map; a payload that is not a JSON object
        // makes Gson throw here, and that exception propagates from this method outside both
        // catches.
        Map json = gson.fromJson(payload, Map.class);
        return UxReply.success(new UxRestApiConsoleExecuteReplyPayload(json));
    }

    private String setupPathInfo(String url) throws URISyntaxException {
        // Only the path part of the console URL is kept, so scheme, host and query never reach the
        // path info that the request proxy reports.
        URI uri = new URI(url);
        return uri.getPath();
    }

    private Map<String, String[]> setupParameterMap(String url) throws URISyntaxException, UnsupportedEncodingException {
        URI uri = new URI(url);
        String query = uri.getQuery();

        HashedMap<String, List<String>> multiValues = new HashedMap<>();
        // A null or empty query yields no pairs, and the method returns an empty map.
        String[] pairs = CdStringUtils.isNotEmpty(query) ? query.split("&") : new String[0];
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            // Keys and values are URL-decoded as UTF-8 only when the pair has an '=' after its
            // first character; a pair without '=' or starting with '=' is kept whole, undecoded,
            // as the key.
            String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
            if (!multiValues.containsKey(key)) {
                multiValues.put(key, new ArrayList<>());
            }
            // A missing or empty value is stored as null, and repeated keys accumulate in order:
            // for a=1&a=2&b&c= the result is a -> [1, 2], b -> [null], c -> [null].
            String value = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : null;
            multiValues.get(key).add(value);
        }

        HashedMap<String, String[]> parameterMap = new HashedMap<>();
        for (Map.Entry<String, List<String>> entry : multiValues.entrySet()) {
            String key = entry.getKey();
            List<String> values = entry.getValue();
            // Each list becomes the String[] form that the servlet getParameterMap contract uses.
            parameterMap.put(key, values.toArray(new String[values.size()]));
        }
        return parameterMap;
    }

    /**
     * Answers HttpServletRequest calls by method name alone, so every overload sharing a name gets
     * the same answer.
     */
    static class HttpServletRequestHandler implements InvocationHandler {
        private final HttpServletRequest tunnellingRequest;
        private final Map<String, String[]> restApiParameterMap;
        private final String restApiMethod;
        private final String restApiPathInfo;
        private final String restApiArgs;

        public HttpServletRequestHandler(UxQueryContext context, String method, String pathInfo, Map<String, String[]> parameterMap, @Nullable String args) {
            UxServerRequestContext serverContext = context.asServerRequestContext();
            UxServerRequest request = serverContext.getRequest();
            // Keeps the console user's real request so the session, cookies and unlisted headers
            // come from it.
            this.tunnellingRequest = request.getHttpRequest();
            this.restApiParameterMap = parameterMap;
            this.restApiMethod = method;
            this.restApiPathInfo = pathInfo;
            this.restApiArgs = args;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Encoding changes are ignored; the body text is fixed by the args string.
            if (method.getName().equals("setCharacterEncoding")) {
                return null;
            } else if (method.getName().equals("getParameterMap")) {
                return restApiParameterMap;
            } else if (method.getName().equals("getMethod")) {
                return restApiMethod;
            } else if (method.getName().equals("getContentType")) {
                return "application/json";
            } else if (method.getName().equals("getReader")) {
                // The body is the console's args text, or empty when none was given, and
                // getContentType reports it as JSON.
                return new BufferedReader(new StringReader(restApiArgs != null ? restApiArgs : ""));
            } else if (method.getName().equals("getSession")) {
                // Every getSession overload returns the existing console session without creating
                // one, whatever argument was passed.
                return tunnellingRequest.getSession(false);
            } else if (method.getName().equals("getPathInfo")) {
                return restApiPathInfo;
            } else if (method.getName().equals("getCookies")) {
                return tunnellingRequest.getCookies();
            } else if (method.getName().equals("getHeader")) {
                String header = (String) args[0];
                // X-CONSOLE is the one header replaced with a fixed value; it is checked before
                // falling back to the console request.
                if ("X-CONSOLE".equals(header)) {
                    return "ic3";
                } else {
                    // Keep other headers from the tunnelling request
                    return tunnellingRequest.getHeader(header);
                }
            } else if (method.getName().equals("toString")) {
                // toString returns the REST path; equals, hashCode and every other unlisted method
                // fall through to the exception below.
                return restApiPathInfo;
            } else {
                throw new RuntimeException("internal error: HttpServletRequest." + method.getName() + " not supported");
            }
        }
    }

    /**
     * Captures the tunnelled response: only setContentType, getOutputStream and toString are
     * supported, and the body goes into the byte buffer owned by executeQueryUnsafe.
     */
    static class HttpServletResponseHandler implements InvocationHandler {
        private final UxQueryContext context;
        private final ByteArrayOutputStream out;
        private final ServletOutputStream sOut;

        public HttpServletResponseHandler(UxQueryContext context, ByteArrayOutputStream out) {
            this.context = context;
            this.out = out;
            // Writes arrive one byte at a time through write(int), and each is appended to out;
            // the other two overrides carry no data.
            this.sOut = new ServletOutputStream() {
                @Override
                public boolean isReady() {
                    return false;
                }

                @Override
                public void setWriteListener(WriteListener writeListener) {
                    // Nothing to do
                }

                @Override
                public void write(int b) throws IOException {
                    out.write(b);
                }
            };
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("setContentType")) {
                // The content type is dropped, because the buffer is parsed as JSON whatever type
                // the processor sets.
                return null;
            } else if (method.getName().equals("getOutputStream")) {
                // The REST API reply is collected into the byte buffer
                return sOut;
            } else if (method.getName().equals("toString")) {
                // Returns the bytes collected so far, decoded as UTF-8, the same decoding
                // executeQueryUnsafe uses.
                return out.toString(StandardCharsets.UTF_8.name());
            } else {
                throw new RuntimeException("internal error: HttpServletResponse." + method.getName() + " not supported");
            }
        }
    }
}
