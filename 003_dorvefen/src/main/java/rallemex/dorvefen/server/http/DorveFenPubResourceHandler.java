/*
 * Serves static files and adds two optional extras, both read from the reporting component's
 * configuration. One extra sets fixed response headers; the other sets cross-origin headers. The
 * nested resource service holds both, and both stay off when no reporting component is given.
 * sendData wraps the response when a cross-origin filter exists. putHeaders then recognises that
 * wrapper to set the cross-origin headers from the original request. After that, it writes either
 * the configured reporting headers or the service's default headers.
 */
package rallemex.dorvefen.server.http;

import rallemex.dorvefen.gwt.server.reporting.component.OlapReportHeaderConfiguration;
import rallemex.dorvefen.gwt.server.reporting.component.OlapReportHeadersConfiguration;
import rallemex.dorvefen.gwt.server.reporting.component.OlapReportingComponent;
import rallemex.dorvefen.gwt.server.reporting.component.OlapReportingComponentConfiguration;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.runtime.OlapRuntime;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.crossorigin.DorveFenCrossOriginServletFilter;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpContent;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.PreEncodedHttpField;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.servlet.FilterHolder;
import org.jetbrains.annotations.Nullable;

/**
 * This class is responsible for serving files in <em>pub</em> directory. It
 * extends {@link DorveFenPrefixedResourceHandler}.
 */
public class DorveFenPubResourceHandler
        extends DorveFenPrefixedResourceHandler
{
    /**
     * Constructor for DorveFenPubResourceHandler.
     *
     * @param runtime the runtime.
     * @param appContext application context
     * @param reportingComponent optional reporting component providing headers and filters
     * @param webPath     path on server
     * @param absPath     absolute path
     * @param prefix      path prefix stripped from requested paths
     */
    public DorveFenPubResourceHandler(OlapRuntime         runtime,
                                    DorveFenServerApplicationContext appContext,
                                    @Nullable OlapReportingComponent reportingComponent,
                                    String              webPath,
                                    String              absPath,
                                    String prefix)
    {
        super(webPath, absPath,prefix, new DorveFenPubResourceService(appContext, webPath, reportingComponent));
    }

    /**
     * Both fields are fixed at construction and shared by every request this service handles.
     */
    static class DorveFenPubResourceService extends DorveFenResourceHandler.DorveFenResourceService {
        final List<OlapReportHeaderConfiguration> reportingHeaders;
        final DorveFenCrossOriginServletFilter crossOriginFilter;

        DorveFenPubResourceService(DorveFenServerApplicationContext appContext, String webPath, @Nullable OlapReportingComponent reportingComponent) {
            super("pub", false, webPath);
            // An empty header list is stored as null, so putHeaders keeps the default header path.
            List<OlapReportHeaderConfiguration> reportingHeaders = null;
            if (reportingComponent != null) {
                OlapReportingComponentConfiguration configuration = reportingComponent.getConfiguration();
                OlapReportHeadersConfiguration appHeader = configuration.getAppHeaders();
                List<OlapReportHeaderConfiguration> headers = appHeader.getHeaders();
                if (!headers.isEmpty()) {
                    reportingHeaders = headers;
                }
            }
            this.reportingHeaders = reportingHeaders;
            if (reportingComponent != null) {
                // Null when the component is absent or no cross-origin filter could be set up.
                this.crossOriginFilter = DorveFenPubResourceService.setupCrossOrigin(appContext, reportingComponent.getConfiguration());
            }
            else {
                this.crossOriginFilter = null;
            }
            OlapLoggers.HTTP.info("[static-resources] cross origin filter setup [" + (this.crossOriginFilter != null) + "]");
        }

        /**
         * Builds the application's filters, selects those configured for "static-resources" and
         * returns the first cross-origin filter after initUnderlying. Any exception is logged and
         * yields null, so static files are then served without cross-origin headers.
         */
        private static DorveFenCrossOriginServletFilter setupCrossOrigin(DorveFenServerApplicationContext appContext, OlapReportingComponentConfiguration configuration) {
            try {
                List<FilterHolder> allFilters = DorveFenHttpComponent.createFilters(appContext);
                List<FilterHolder> filters = DorveFenHttpComponent.getFilters("static-resources", allFilters, configuration.getFilterConfiguration());
                if (filters != null) {
                    for (FilterHolder filter : filters) {
                        Filter resolved = filter.getFilter();
                        if (resolved instanceof DorveFenCrossOriginServletFilter) {
                            return ((DorveFenCrossOriginServletFilter) resolved).initUnderlying(filter);
                        }
                    }
                }
            } catch (Exception ex) {
                OlapLoggers.HTTP.error("[static-resources] could not setup static resources filters", ex);
            }
            return null;
        }

        /**
         * The wrapper marks responses that went through this path, which putHeaders needs in order
         * to reach the request.
         */
        @Override
        protected boolean sendData(HttpServletRequest request, HttpServletResponse response, boolean include, HttpContent content, Enumeration<String> reqRanges) throws IOException {
            if (this.crossOriginFilter != null) {
                OlapLoggers.HTTP.debug("[static-resources] cross origin filter active");
                return super.sendData(request, new DorveFenCrossOriginServletFilter.ResponseWrapper(request, response), include, content, reqRanges);
            }
            return super.sendData(request, response, include, content, reqRanges);
        }

        @Override
        protected void putHeaders(HttpServletResponse response, HttpContent content, long contentLength) {
            if (this.crossOriginFilter != null) {
                // Only a wrapped response carries the request; otherwise the cross-origin headers
                // are skipped and this is logged.
                if (response instanceof DorveFenCrossOriginServletFilter.ResponseWrapper) {
                    OlapLoggers.HTTP.debug("[static-resources] cross origin filter: putHeaders");
                    DorveFenCrossOriginServletFilter.ResponseWrapper wrapper = (DorveFenCrossOriginServletFilter.ResponseWrapper) response;
                    try {
                        this.crossOriginFilter.setupHeaders(wrapper.getRequest(), response);
                    } catch (IOException | ServletException ex) {
                        OlapLoggers.HTTP.error("[static-resources] cross origin filter error", ex);
                        // The failure is rethrown unchecked, so the file is not sent without its
                        // expected headers.
                        throw new RuntimeException("[static-resources] unexpected error while processing the cross origin headers");
                    }
                }
                else {
                    OlapLoggers.HTTP.info("[static-resources] cross origin filter: putHeaders not applied");
                }
            }
            // Configured reporting headers replace the default header path instead of adding to
            // it.
            if (this.reportingHeaders != null) {
                this.putHeadersForWebReporting(response, content, contentLength);
            }
            else {
                super.putHeaders(response, content, contentLength);
            }
        }

        private void putHeadersForWebReporting(HttpServletResponse      response,
                                               HttpContent              content,
                                               long                     contentLength) {
            // Etag and range support follow the service's own settings, as in the default path.
            boolean etags = isEtags();
            boolean acceptRanges = isAcceptRanges();
            PreEncodedHttpField ACCEPT_RANGES = new PreEncodedHttpField(HttpHeader.ACCEPT_RANGES, "bytes");
            // A Jetty Response allows direct field access; any other response, such as the
            // cross-origin wrapper, goes through the servlet header API.
            if (response instanceof Response) {
                Response r = (Response) response;
                r.putHeaders(content, contentLength, etags);
                HttpFields.Mutable f = r.getHttpFields();
                if (acceptRanges) {
                    f.put(ACCEPT_RANGES);
                }
                for (OlapReportHeaderConfiguration header : this.reportingHeaders) {
                    String name = header.getName();
                    String value = header.getValue();
                    // put replaces an existing field of the same name, so a configured header such
                    // as Cache-Control overrides one set by putHeaders.
                    f.put(name, value);
                }
            }
            else {
                Response.putHeaders(response, content, contentLength, etags);
                if (acceptRanges) {
                    response.setHeader(ACCEPT_RANGES.getName(), ACCEPT_RANGES.getValue());
                }
                for (OlapReportHeaderConfiguration header : this.reportingHeaders) {
                    String name = header.getName();
                    String value = header.getValue();
                    // setHeader also replaces any earlier value, keeping both branches consistent.
                    response.setHeader(name, value);
                }
            }
        }
    }
}
