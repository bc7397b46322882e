/*
 * Builds, configures and runs an embedded Jetty server for the application's HTTP and HTTPS
 * traffic. The constructor resolves host and ports, letting lix content override configuration
 * values. It then creates a bounded thread pool and attaches a cleartext connector (HTTP/1.1 plus
 * h2c) and, when SSL is available, a TLS connector that negotiates h2 or HTTP/1.1 over ALPN.
 * setupHandlers must run after construction and before start. It stacks a request-log handler,
 * static resource handlers and a servlet context, optionally wrapped in GZIP, and maps each
 * optional component's servlet to filters chosen by name from the list built in createFilters. The
 * servletContext field it stores backs the session-count, attribute and form-size accessors, and
 * every lifecycle failure is routed to the fatal error handler.
 */
package rallemex.dorvefen.server.http;

import rallemex.common.exception.CdException;
import rallemex.common.exception.CdFatalErrorHandler;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.configuration.OlapServletFilterConfiguration;
import rallemex.dorvefen.configuration.OlapWebAppConfiguration;
import rallemex.dorvefen.directories.OlapDirectoriesConfiguration;
import rallemex.dorvefen.gwt.server.reporting.component.OlapReportingComponent;
import rallemex.dorvefen.gwt.server.reporting.component.OlapReportingComponentConfiguration;
import rallemex.dorvefen.gwt.server.reporting.component.OlapReportingServlet;
import rallemex.dorvefen.info.OlapLixContent;
import rallemex.dorvefen.oauth.OAuthCallbackComponent;
import rallemex.dorvefen.oauth.OAuthCallbackComponentConfiguration;
import rallemex.dorvefen.oauth.OAuthCallbackServlet;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.plugin.OlapFilterClassLoader;
import rallemex.dorvefen.runtime.OlapRuntime;
import rallemex.dorvefen.server.authentication.DorveFenPrintingAuthenticationServletFilter;
import rallemex.dorvefen.server.configuration.DorveFenServerConfiguration;
import rallemex.dorvefen.server.configuration.DorveFenServerFilterConfiguration;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.server.gvi.GviComponent;
import rallemex.dorvefen.server.gvi.GviComponentConfiguration;
import rallemex.dorvefen.server.gvi.GviServlet;
import rallemex.dorvefen.server.print.DorveFenPrintComponent;
import rallemex.dorvefen.server.print.DorveFenPrintComponentConfiguration;
import rallemex.dorvefen.server.print.DorveFenPrintServlet;
import rallemex.dorvefen.server.xmla.DorveFenXmlaComponent;
import rallemex.dorvefen.server.xmla.DorveFenXmlaComponentConfiguration;
import rallemex.dorvefen.server.xmla.DorveFenXmlaOverHttpHandler;
import rallemex.dorvefen.ux.processor.UxComponent;
import rallemex.dorvefen.ux.processor.conf.UxApiComponentConfiguration;
import rallemex.dorvefen.ux.processor.conf.UxComponentConfiguration;
import rallemex.dorvefen.ux.processor.conf.UxStaticComponentConfiguration;
import rallemex.dorvefen.ux.processor.servlet.UxApiDevServlet;
import rallemex.dorvefen.ux.processor.servlet.UxApiServlet;
import rallemex.dorvefen.ux.processor.servlet.UxRestApiServlet;
import rallemex.dorvefen.ux.processor.servlet.UxStaticServlet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http2.server.HTTP2CServerConnectionFactory;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.session.DefaultSessionCache;
import org.eclipse.jetty.server.session.SessionCache;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.FilterMapping;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;
import org.eclipse.jetty.util.ArrayUtil;
import org.eclipse.jetty.util.BlockingArrayQueue;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.jetbrains.annotations.Nullable;

/**
 * Each instance owns one Jetty Server whose host and ports are fixed at construction;
 * servletContext and maxFormContentSize stay at their initial values until setupHandlers has run.
 */
public class DorveFenHttpComponent {

	// --------------------------------------------------------------------------------------
	// Members
	// --------------------------------------------------------------------------------------

	private final CdFatalErrorHandler fatalErrorHandler;
	/**
	 * Cast from the untyped constructor argument; it supplies the host and port overrides and the
	 * SSL, report-server, GVI and plugin-filter availability checks used throughout setup.
	 */
	private final OlapLixContent lixContent;
	/**
	 * Source of thread pool, header size, idle timeout, SSL key material, compression, form size
	 * and session timeout settings.
	 */
	private final DorveFenHttpComponentConfiguration configuration;
	/**
	 * Created in the constructor with the custom thread pool and connectors; its handler is only
	 * bound later by setupHandlers.
	 */
	private final Server server;
	/**
	 * Null means neither connector gets a host, so Jetty binds all interfaces; start logs
	 * "all-interfaces" and getPrintListeningUrl substitutes "localhost".
	 */
	@Nullable
	private final String host;
	/**
	 * Cleartext port; -1 means no plain connector is created and getPrintListeningUrl falls back
	 * to the SSL port.
	 */
	private final int port;
	/**
	 * TLS port; -1 when lix reports SSL unavailable or the configuration port is -1, in which case
	 * no TLS connector is created.
	 */
	private final int sslPort;
	@Nullable
	private ServletContextHandler servletContext;
	/**
	 * Stays -1 until setupServletsHandlers copies in the context's effective limit, which may be
	 * Jetty's own default.
	 */
	private int maxFormContentSize = -1;

	// --------------------------------------------------------------------------------------
	// Constructors
	// --------------------------------------------------------------------------------------

	public DorveFenHttpComponent(CdFatalErrorHandler fatalErrorHandler, Object lix, DorveFenHttpComponentConfiguration configuration) {
		this.fatalErrorHandler = fatalErrorHandler;
		// Throws ClassCastException if the argument is not an OlapLixContent, before any other
		// field is set.
		this.lixContent = (OlapLixContent) lix;
		this.configuration = configuration;

		// Host and both ports must be assigned before setupHttpConnector and setupHttpsConnector
		// run, because those methods read the fields rather than taking parameters.
		host = setupHost(lixContent, configuration);

		// Init port : -1 -> no listener
		port = setupHttpPort(lixContent, configuration);

		// The SSL port is only resolved when lix reports SSL available, so a configured SSL port
		// is ignored otherwise and the TLS connector at 207 is never built.
		sslPort = lixContent.isSslAvailable() ? setupSslPort(lixContent, configuration) : -1;

		// The constants 200, 8 and 60000 ms are passed to the configuration getters as fallback
		// values.
		int maxThreads = configuration.getServerThreadMax(DEFAULT_MAX_THREADS);
		int minThreads = configuration.getServerThreadMin(DEFAULT_MIN_THREADS);
		int threadIdleTimeout = configuration.getServerThreadIdleTimeout(DEFAULT_IDLE_TIMEOUT_MILLIS);

		// Queue capacity and growth step fall back to minThreads. With the default of 8 threads,
		// the queue starts at 8 slots and grows by 8 at a time, with no upper bound beyond
		// Integer.MAX_VALUE.
		int qCapacity = configuration.getServerQueueCapacity(minThreads);
		int qGrowBy = configuration.getServerQueueGrowBy(minThreads);
		int qMaxCapacity = configuration.getServerQueueMaxCapacity(Integer.MAX_VALUE);
		// Jobs wait in this queue when all pool threads are busy; once qMaxCapacity is reached,
		// further jobs cannot be queued.
		BlockingQueue<Runnable> queue = new BlockingArrayQueue<>(qCapacity, qGrowBy, qMaxCapacity);

		// QueuedThreadPool keeps at least minThreads alive and stops idle threads above that count
		// after threadIdleTimeout milliseconds.
		QueuedThreadPool threadPool = new QueuedThreadPool(maxThreads, minThreads, threadIdleTimeout, queue);

		OlapLoggers.HTTP.info("");
		OlapLoggers.HTTP.info("Jetty server configuration :");
		OlapLoggers.HTTP.info("");
		OlapLoggers.HTTP.info("         thread-max : " + maxThreads);
		OlapLoggers.HTTP.info("         thread-min : " + minThreads);
		OlapLoggers.HTTP.info(" thread-idleTimeout : " + threadIdleTimeout);
		OlapLoggers.HTTP.info("");
		OlapLoggers.HTTP.info("     queue-capacity : " + qCapacity);
		OlapLoggers.HTTP.info("       queue-growBy : " + qGrowBy);
		OlapLoggers.HTTP.info("  queue-maxCapacity : " + qMaxCapacity);

		DorveFenForwardedRequestConfiguration forwardedRequestConfiguration = configuration.getForwardedRequestConfiguration();
		ForwardedRequestCustomizer forwardedRequestCustomizer = configuration.getForwardedRequestCustomizer();

		// The forwarded-header settings are logged only when both the configuration and the
		// customizer exist; the customizer alone is still installed at 198.
		if (forwardedRequestConfiguration != null && forwardedRequestCustomizer != null) {
			OlapLoggers.HTTP.info("");
			OlapLoggers.HTTP.info("Forwarded Request Customizer : ");
			OlapLoggers.HTTP.info("");
			OlapLoggers.HTTP.info("               forwardedOnly : " + forwardedRequestConfiguration.getForwardedOnly());

			OlapLoggers.HTTP.info("            proxyAsAuthority : " + forwardedRequestCustomizer.getProxyAsAuthority());

			OlapLoggers.HTTP.info("             forwardedHeader : " + forwardedRequestCustomizer.getForwardedHeader());
			OlapLoggers.HTTP.info("         forwardedHostHeader : " + forwardedRequestCustomizer.getForwardedHostHeader());
			OlapLoggers.HTTP.info("       forwardedServerHeader : " + forwardedRequestCustomizer.getForwardedServerHeader());
			OlapLoggers.HTTP.info("        forwardedProtoHeader : " + forwardedRequestCustomizer.getForwardedProtoHeader());
			OlapLoggers.HTTP.info("          forwardedForHeader : " + forwardedRequestCustomizer.getForwardedForHeader());
			OlapLoggers.HTTP.info("        forwardedHttpsHeader : " + forwardedRequestCustomizer.getForwardedHttpsHeader());
			OlapLoggers.HTTP.info(" forwardedSslSessionIdHeader : " + forwardedRequestCustomizer.getForwardedSslSessionIdHeader());
			OlapLoggers.HTTP.info("  forwardedCipherSuiteHeader : " + forwardedRequestCustomizer.getForwardedCipherSuiteHeader());
		}

		// The server is created on the custom pool; connectors are added below and the handler
		// tree is attached later by setupHandlers.
		server = new Server(threadPool);

		HttpConfiguration httpConfiguration = new HttpConfiguration();
		// Keeps Jetty from advertising itself through the Server and X-Powered-By response
		// headers.
		httpConfiguration.setSendServerVersion(false);
		httpConfiguration.setSendXPoweredBy(false);

		int intProperty = configuration.getRequestHeaderSize();
		// Any value of -1 or less keeps Jetty's default; 0 and above, including 0, is applied as
		// given. The same rule holds for the two sizes below.
		if (intProperty > -1) {
			httpConfiguration.setRequestHeaderSize(intProperty);
		}

		intProperty = configuration.getResponseHeaderSize();
		if (intProperty > -1) {
			httpConfiguration.setResponseHeaderSize(intProperty);
		}

		intProperty = configuration.getOutputBufferSize();
		if (intProperty > -1) {
			httpConfiguration.setOutputBufferSize(intProperty);
		}

		if (forwardedRequestCustomizer != null) {
			// Installed on the shared configuration, so the plain connector uses it directly and
			// the HTTPS copy made at 362 starts with it as well.
			httpConfiguration.setCustomizers(Collections.singletonList(forwardedRequestCustomizer));
		}

		// Returns null when port is -1, and nothing is added.
		Connector httpConnector = setupHttpConnector(server, httpConfiguration);
		if (httpConnector != null) {
			server.addConnector(httpConnector);
		}

		// Jetty rejects requests when no connector exists, so with both ports at -1 the server
		// listens nowhere.
		Connector sslConnector = lixContent.isSslAvailable() ? setupHttpsConnector(server, httpConfiguration) : null;
		if (sslConnector != null) {
			server.addConnector(sslConnector);
		}

		// The override calls straight through to Jetty's ErrorHandler, so error responses keep
		// Jetty's default rendering.
		server.setErrorHandler(new ErrorHandler() {
			@Override
			public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
				super.handle(target, baseRequest, request, response);
			}
		});
		// A failure while the server starts or stops is handed to the fatal error handler through
		// MyLifeCycleListener.
		server.addEventListener(new MyLifeCycleListener(fatalErrorHandler));

		// Only ServerConnector details are logged, and per connector only HttpConnectionFactory
		// entries; the SSL, ALPN, h2 and h2c factories print no protocol line.
		for (Connector connector : server.getConnectors()) {
			OlapLoggers.HTTP.info("");
			OlapLoggers.HTTP.info("HTTP connector [" + connector.getClass().getSimpleName() + "]");
			OlapLoggers.HTTP.info("");

			if (connector instanceof ServerConnector serverConnector) {
				OlapLoggers.HTTP.info("            host : " + serverConnector.getHost());
				OlapLoggers.HTTP.info("            port : " + serverConnector.getPort());
				OlapLoggers.HTTP.info("     idleTimeout : " + serverConnector.getIdleTimeout());

				Collection<ConnectionFactory> connectionFactories = serverConnector.getConnectionFactories();
				for (ConnectionFactory connectionFactory : connectionFactories) {
					if (connectionFactory instanceof HttpConnectionFactory) {
						OlapLoggers.HTTP.info("        protocol : " + connectionFactory.getProtocol());

						HttpConnectionFactory httpConnectionFactory = (HttpConnectionFactory) connectionFactory;

						HttpConfiguration factoryHttpConfiguration = httpConnectionFactory.getHttpConfiguration();
						OlapLoggers.HTTP.info("  request-header : " + factoryHttpConfiguration.getRequestHeaderSize());
						OlapLoggers.HTTP.info(" response-header : " + factoryHttpConfiguration.getResponseHeaderSize());
						OlapLoggers.HTTP.info("   output-buffer : " + factoryHttpConfiguration.getOutputBufferSize());
					}
				}
			}
		}

		OlapLoggers.HTTP.info("");
	}

	// --------------------------------------------------------------------------------------
	// Setup
	// --------------------------------------------------------------------------------------
	@Nullable
	private static String setupHost(Object lix, DorveFenHttpComponentConfiguration configuration) {
		// The lix host wins whenever it is non-null; otherwise the configured host name is used,
		// and that may itself be null, meaning all interfaces.
		OlapLixContent lixContent = (OlapLixContent) lix;
		String lixHost = lixContent.getHttpHost();
		if (lixHost == null) {
			// no configuration : use console's host
			return configuration.getHostName();
		} else {
			// lix definition override console's host
			return lixHost;
		}
	}

	private static int setupHttpPort(Object lix, DorveFenHttpComponentConfiguration configuration) {
		// A configured port of -1 disables the listener regardless of lix. Example: config 8080
		// with lix 9090 gives 9090; config 8080 with no lix port gives 8080; config -1 with lix
		// 9090 gives -1.
		int configurationPort = configuration.getPortNumber();

		// -1 : no servlet engine, no HTTP listener, deployment as a servlet
		if (configurationPort == -1) {
			return -1;
		}

		// override or fix configuration's port if lix defines one
		OlapLixContent lixContent = (OlapLixContent) lix;
		Integer lixPort = lixContent.getHttpPort();
		if (lixPort == null) {
			return configurationPort;
		} else {
			return lixPort;
		}
	}

	private static int setupSslPort(Object lix, DorveFenHttpComponentConfiguration configuration) {
		// Follows the same rules as setupHttpPort, using the SSL port values.
		int configurationPort = configuration.getSslPortNumber();

		// -1 : no servlet engine, no HTTP listener, deployment as a servlet
		if (configurationPort == -1) {
			return -1;
		}

		// override or fix configuration's port if lix defines one
		OlapLixContent lixContent = (OlapLixContent) lix;
		Integer lixPort = lixContent.getSslPort();
		if (lixPort == null) {
			return configurationPort;
		} else {
			return lixPort;
		}
	}

	@Nullable
	private Connector setupHttpConnector(Server server, HttpConfiguration httpConfiguration) {
		if (port == -1) {
			return null;
		}

		HttpConnectionFactory http11 = new HttpConnectionFactory(httpConfiguration);
		HTTP2CServerConnectionFactory http2c = new HTTP2CServerConnectionFactory(httpConfiguration);

		ServerConnector httpConnector = new ServerConnector(server, http11, http2c);
		httpConnector.setPort(port);
		if (host != null) {
			httpConnector.setHost(host);
		}
		// The configured idle timeout is in seconds and converted to milliseconds, so 30 becomes
		// 30000; -1 leaves Jetty's connector default.
		int idleTimeoutS = configuration.getIdleTimeout();
		if (idleTimeoutS != -1) {
			httpConnector.setIdleTimeout(TimeUnit.SECONDS.toMillis(idleTimeoutS));
		}
		return httpConnector;
	}

	@Nullable
	private Connector setupHttpsConnector(Server server, HttpConfiguration httpConfiguration) {
		if (sslPort == -1) {
			return null;
		}

		SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();

		String sslKeyStorePath = configuration.getSslKeyStorePath();
		String sslKeyStorePassword = configuration.getSslKeyStorePassword();
		String sslKeyStoreType = configuration.getSslKeyStoreType();

		// Key store path and password are always passed through, while type and key manager
		// password are only set when non-empty, leaving Jetty's defaults otherwise.
		sslContextFactory.setKeyStorePath(sslKeyStorePath);
		sslContextFactory.setKeyStorePassword(sslKeyStorePassword);
		if (!CdStringUtils.isEmpty(sslKeyStoreType)) {
			sslContextFactory.setKeyStoreType(sslKeyStoreType);
		}
		String sslKeyManagerPassword = configuration.getSslKeyManagerPassword();
		if (!CdStringUtils.isEmpty(sslKeyManagerPassword)) {
			sslContextFactory.setKeyManagerPassword(sslKeyManagerPassword);
		}
		String sslTrustStorePath = configuration.getSslTrustStorePath();
		String sslTrustStorePassword = configuration.getSslTrustStorePassword();
		String sslTrustStoreType = configuration.getSslTrustStoreType();
		// The trust store password and type are applied only when a trust store path is
		// configured; without a path, all three are skipped.
		if (!CdStringUtils.isEmpty(sslTrustStorePath)) {
			sslContextFactory.setTrustStorePath(sslTrustStorePath);
			sslContextFactory.setTrustStorePassword(sslTrustStorePassword);
			if (!CdStringUtils.isEmpty(sslTrustStoreType)) {
				sslContextFactory.setTrustStoreType(sslTrustStoreType);
			}
		}
		String[] includeSuites = configuration.getIncludeCipherSuites();
		// Each cipher list is applied only when non-null, so a null list keeps Jetty's default
		// include or exclude set.
		if (includeSuites != null) {
			sslContextFactory.setIncludeCipherSuites(includeSuites);
		}
		String[] excludeSuites = configuration.getExcludeCipherSuites();
		if (excludeSuites != null) {
			sslContextFactory.setExcludeCipherSuites(excludeSuites);
		}

		// A copy is used so that SecureRequestCustomizer, which marks requests as secure and
		// exposes TLS details, applies only to the TLS connector and not to the shared cleartext
		// configuration.
		HttpConfiguration httpsConfiguration = new HttpConfiguration(httpConfiguration);
		httpsConfiguration.addCustomizer(new SecureRequestCustomizer());

		HTTP2ServerConnectionFactory h2 = new HTTP2ServerConnectionFactory(httpsConfiguration);
		HttpConnectionFactory https11 = new HttpConnectionFactory(httpsConfiguration);

		ALPNServerConnectionFactory alpn = new ALPNServerConnectionFactory();
		// The default protocol is taken from the HTTP/1.1 factory so that it always names a
		// factory registered on this connector.
		alpn.setDefaultProtocol(https11.getProtocol());

		SslConnectionFactory ssl = new SslConnectionFactory(sslContextFactory, alpn.getProtocol());
		// The TLS connector chains protocols in order: SslConnectionFactory decrypts and hands the
		// stream to ALPN, which picks h2 or HTTP/1.1 from the client's offer; a client that offers
		// no ALPN falls back to the default protocol set just above, HTTP/1.1.
		ServerConnector sslConnector = new ServerConnector(server, ssl, alpn, h2, https11);
		// Host and idle timeout follow the same rules as the cleartext connector.
		sslConnector.setPort(sslPort);
		if (host != null) {
			sslConnector.setHost(host);
		}
		int idleTimeoutS = configuration.getIdleTimeout();
		if (idleTimeoutS != -1) {
			sslConnector.setIdleTimeout(TimeUnit.SECONDS.toMillis(idleTimeoutS));
		}
		return sslConnector;
	}

	// ======================================================================================
	// Access
	// ======================================================================================

	public DorveFenHttpComponentConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * The attribute is cast unchecked to the caller's type, so a mismatch surfaces as
	 * ClassCastException at the caller's assignment; it returns null before setupHandlers or when
	 * the name is absent.
	 */
	@SuppressWarnings("unchecked")
	@Nullable
	public <T> T getServletContextAttribute(String name) {
		if (servletContext != null) {
			return (T) servletContext.getAttribute(name);
		} else {
			return null;
		}
	}

	/**
	 * Reports -1 until setupHandlers has run, and Jetty's effective limit after that.
	 */
	public int getMaxFormContentSize() {
		return maxFormContentSize;
	}

	/**
	 * The count is only available from Jetty's DefaultSessionCache, whose long value is narrowed
	 * to int; it returns -1 before setupHandlers or for any other cache type.
	 */
	public int getHttpSessionCount() {
		if (servletContext == null) {
			return -1;
		}

		SessionHandler sessionHandler = servletContext.getSessionHandler();
		SessionCache sessionCache = sessionHandler.getSessionCache();

		if (sessionCache instanceof DefaultSessionCache defaultSessionCache) {
			long count = defaultSessionCache.getSessionsCurrent();
			return (int) count;
		}

		// other session cache implementations : count unknown
		return -1;
	}

	@Nullable
	public String getActualListeningHostName() {
		return host;
	}

	// ======================================================================================
	// Server
	// ======================================================================================

	public void setupHandlers(OlapRuntime runtime, OlapDirectoriesConfiguration directories, DorveFenServerApplicationContext dorveFenServerApplicationContext, @Nullable UxComponent uxComponent, @Nullable OAuthCallbackComponent oauthCallbackComponent, @Nullable DorveFenXmlaComponent xmlaComponent, @Nullable OlapReportingComponent reportingComponent, @Nullable GviComponent gviComponent, @Nullable DorveFenPrintComponent printComponent) throws CdException {

		// Static handlers are built first, then the servlet context, which also stores
		// servletContext for the accessors; setupHandlers replaces any handler set earlier and
		// must run before start.
		Handler staticResourcesHandlers = setupStaticResourcesHandlers(runtime, dorveFenServerApplicationContext, directories, reportingComponent);

		Handler servletContextHandler = setupServletsHandlers(runtime, dorveFenServerApplicationContext, uxComponent, oauthCallbackComponent, xmlaComponent, reportingComponent, gviComponent, printComponent);

		// Stack of handlers : write request log
		DorveFenHttpLogRequestHandler requestLogHandler = new DorveFenHttpLogRequestHandler();

		// Stack of handlers : request log, resources and servlets
		HandlerCollection handlers = new HandlerCollection();
		// HandlerCollection, unlike HandlerList, does not stop after the first handler marks the
		// request handled, so the request-log handler sees every request; statics come before
		// servlets.
		handlers.setHandlers(new Handler[] { requestLogHandler, staticResourcesHandlers, servletContextHandler });

		// Stack of handlers : GZIP compression, handlers (resources and servlets)
		Handler effectiveHandler;
		// When compression is on, the GZIP handler wraps the whole collection and only considers
		// GET and POST responses.
		if (configuration.isCompressionEnabled()) {
			DorveFenHttpGzipHandler gzipHandler = new DorveFenHttpGzipHandler();
			gzipHandler.setIncludedMethods("GET", "POST");
			gzipHandler.setHandler(handlers);
			effectiveHandler = gzipHandler;
		} else {
			effectiveHandler = handlers;
		}

		// Server bind final handler
		server.setHandler(effectiveHandler);
	}

	// ======================================================================================
	// Resources
	// ======================================================================================

	private Handler setupStaticResourcesHandlers(OlapRuntime runtime, DorveFenServerApplicationContext appContext, OlapDirectoriesConfiguration directories, @Nullable OlapReportingComponent reportingComponent) {

		// HandlerList tries handlers in order and stops at the first one that handles the request,
		// so web statics shadow help, and help shadows pub, for overlapping paths.
		HandlerList staticResourcesHandlers = new HandlerList();

		// The installation web directory is also used as the servlet context's resource base at
		// 619.
		String webPath = runtime.getInstallWebDirectory().getAbsolutePath();
		staticResourcesHandlers.addHandler(new DorveFenResourceHandler("statics", true, webPath, webPath));

		String helpPath = runtime.getInstallHelpDirectory().getAbsolutePath();
		staticResourcesHandlers.addHandler(new DorveFenServerHelpResourceHandler(webPath, helpPath, directories.getDocsRepositoryDirectory()));

		String pubPath = directories.getWebPubDirectory().asFile().getAbsolutePath();

		staticResourcesHandlers.addHandler(new DorveFenPubResourceHandler(runtime, appContext, reportingComponent, webPath, pubPath, "/dorveFen"));

		OlapLoggers.HTTP.info("");
		OlapLoggers.HTTP.info("Static Resources : ");
		OlapLoggers.HTTP.info("");

		// Only ResourceHandler subclasses are logged; other handlers in the list do not appear in
		// the log.
		Handler[] handlers = staticResourcesHandlers.getHandlers();
		if (handlers != null) {
			for (Handler handler : handlers) {
				if (handler instanceof ResourceHandler resourceHandler) {
					String resourceBase = resourceHandler.getResourceBase();
					OlapLoggers.HTTP.info("  resource : " + resourceBase);
				}
			}
		}
		return staticResourcesHandlers;
	}

	// ======================================================================================
	// Servlets
	// ======================================================================================

	private ServletContextHandler setupServletsHandlers(OlapRuntime runtime, DorveFenServerApplicationContext dorveFenServerApplicationContext, @Nullable UxComponent uxComponent, @Nullable OAuthCallbackComponent oauthCallbackComponent, @Nullable DorveFenXmlaComponent xmlaComponent, @Nullable OlapReportingComponent reportingComponent, @Nullable GviComponent gviComponent, @Nullable DorveFenPrintComponent printComponent) throws CdException {

		OlapLoggers.HTTP.info("");
		OlapLoggers.HTTP.info("WebApp (optional) : ");
		OlapLoggers.HTTP.info("");

		OlapDirectoriesConfiguration appDirectories = dorveFenServerApplicationContext.getDirectoriesConfiguration();

		// Upload file location
		File tempDirectory = appDirectories.getTmpDirectory().asFile();

		// Must configure ServletHolder for each servlet that needs multipart
		MultipartConfigElement multipartConfig = new MultipartConfigElement(tempDirectory.getAbsolutePath(), -1L, -1L, 4096);

		// The SESSIONS option gives the context a SessionHandler, which the cookie, listener and
		// timeout settings below rely on.
		ServletContextHandler servletContextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS) {
			@Override
			protected ServletHandler newServletHandler() {
				// The handler subclass exists only to change how filter chains are built for a
				// servlet.
				return new ServletHandler() {

					@Override
					protected FilterChain getFilterChain(Request baseRequest, String pathInContext, ServletHolder servletHolder) {
						try {
							// Special check thrown error during filter chaining
							return super.getFilterChain(baseRequest, pathInContext, servletHolder);
						} catch (NullPointerException ex) {
							// If Jetty throws NullPointerException while building a chain, the
							// error is logged and a chain is returned that calls the servlet
							// holder directly, so the request still reaches the servlet but no
							// filter runs.
							OlapLoggers.HTTP.error("NPE for Jetty.getFilterChain(" + servletHolder.getName() + ")");
							return (servletRequest, servletResponse) -> {
								OlapLoggers.HTTP.error("NPE for Jetty.getFilterChain(" + servletHolder.getName() + ") filtering nothing");
								servletHolder.handle(baseRequest, servletRequest, servletResponse);
							};
						}
					}
				};
			}
		};

		// Serving at the root context path means servlet path specs below are absolute from "/".
		servletContextHandler.setContextPath("/");

		OlapWebAppConfiguration webAppConfiguration = dorveFenServerApplicationContext.getConfiguration().getWebAppConfiguration();

		// webApp configuration : context-param
		if (webAppConfiguration != null) {

			List<OlapWebAppConfiguration.ContextParam> params = webAppConfiguration.getContextParams();
			// Each web-app context-param becomes a context init parameter and is logged with its
			// value.
			for (OlapWebAppConfiguration.ContextParam param : params) {
				String name = param.getName();
				String value = param.getValue();
				OlapLoggers.HTTP.info("  context-param >> " + name + " : " + value);
				servletContextHandler.setInitParameter(name, value);
			}
		}

		SessionHandler sessionHandler = servletContextHandler.getSessionHandler();

		// No path parameter for JSESSIONIDs
		sessionHandler.setSessionIdPathParameterName("none");

		// Opinionated defaults
		boolean httpOnly;
		String sameSite;
		boolean secure;

		if (webAppConfiguration != null) {
			// session-cookie configuration
			httpOnly = webAppConfiguration.isSessionCookieHttpOnly();
			sameSite = webAppConfiguration.getSessionCookieSameSite();
			secure = webAppConfiguration.isSessionCookieSecure();
		} else {
			// defaults
			httpOnly = true;
			sameSite = null;
			secure = false;
		}

		// session-cookie configuration
		OlapLoggers.HTTP.info("");
		OlapLoggers.HTTP.info("WebApp Session Cookie : ");
		OlapLoggers.HTTP.info("");

		OlapLoggers.HTTP.info("  HttpOnly : " + httpOnly);
		OlapLoggers.HTTP.info("  SameSite : " + (sameSite != null ? sameSite : "<null>"));
		OlapLoggers.HTTP.info("  Secure   : " + secure);

		sessionHandler.setHttpOnly(httpOnly);
		if (sameSite != null) {
			// The configured text is uppercased to match Jetty's enum names, so "lax" becomes LAX;
			// any value other than none, lax or strict makes valueOf throw
			// IllegalArgumentException.
			sessionHandler.setSameSite(HttpCookie.SameSite.valueOf(sameSite.toUpperCase()));
		}
		// Secure is only ever switched on; false leaves the session cookie config at Jetty's
		// default.
		if (secure) {
			sessionHandler.getSessionCookieConfig().setSecure(secure);
		}

		// servlets
		OlapLoggers.HTTP.info("");
		OlapLoggers.HTTP.info("Servlets : ");
		OlapLoggers.HTTP.info("");

		int maxFormContentSize = configuration.getMaxFormContentSize();
		// A value of -1 keeps Jetty's limit, and the value read back at 601 is stored either way,
		// so getMaxFormContentSize reports the real effective limit.
		if (maxFormContentSize != -1) {
			servletContextHandler.setMaxFormContentSize(maxFormContentSize);
		}
		this.maxFormContentSize = servletContextHandler.getMaxFormContentSize();
		OlapLoggers.HTTP.info("  maxFormContentSize : " + servletContextHandler.getMaxFormContentSize());

		OlapLoggers.HTTP.info("");

		// The same listener type is attached to the server, this context and its servlet handler,
		// so a failure at any of these levels reaches the fatal error handler.
		servletContextHandler.addEventListener(new MyLifeCycleListener(fatalErrorHandler));

		// Useful for filters and servlets
		servletContextHandler.setAttribute("dorveFen.authorizationService", dorveFenServerApplicationContext.getRolePermissionsService());
		servletContextHandler.setAttribute("dorveFen.authenticationService", dorveFenServerApplicationContext.getAuthenticationService());

		if (tempDirectory != null) {
			// "javax.servlet.context.tempdir" is the standard attribute through which servlets
			// find the container temp directory; here it is the same directory used for multipart
			// uploads.
			servletContextHandler.setAttribute("javax.servlet.context.tempdir", tempDirectory);
		}

		// Application, resources
		String resourceBase = runtime.getInstallWebDirectory().getAbsolutePath();
		OlapLoggers.HTTP.info("    static resources : " + resourceBase);
		// The resource base is set here for the context itself, separately from the static
		// HandlerList.
		servletContextHandler.setResourceBase(resourceBase);

		// Servlet Contexts Handler

		ServletHandler servletHandler = servletContextHandler.getServletHandler();
		servletHandler.addEventListener(new MyLifeCycleListener(fatalErrorHandler));

		// ------------------------------
		// Servlet Filters
		// ------------------------------

		List<FilterHolder> allFilters = createFilters(dorveFenServerApplicationContext);

		// Jetty matches filter mappings to these holders by name, so each FilterMapping added
		// later must use a name present in this array.
		servletHandler.setFilters(allFilters.toArray(new FilterHolder[allFilters.size()]));

		// default 404
		servletHandler.addServletWithMapping(DorveFen404Servlet.class, "/");

		// ---------------------
		// UX
		// ---------------------

		registerUxStaticServlet(servletContextHandler, allFilters, uxComponent);
		// Each register method returns silently when its component is null or disabled, so the set
		// of live servlets depends on which components the caller supplied.
		registerUxApiServlet(multipartConfig, servletContextHandler, allFilters, uxComponent);

		// IDE only
		if (runtime.isIDEA()) {
			// The dev API servlet is registered only when the runtime reports an IDE run, and it
			// gets no filter mappings.
			registerUxApiDevServlet(multipartConfig, servletContextHandler, allFilters, uxComponent);
		}

		// ---------------------
		// REST API
		// ---------------------
		registerRestApiServlet(multipartConfig, servletContextHandler, allFilters, uxComponent);

		// -------------------------
		// OAuth2 Callback
		// -------------------------
		registerOAuthCallbackServlet(multipartConfig, servletContextHandler, allFilters, oauthCallbackComponent);

		// -------------------------
		// XMLA over HTTP
		// -------------------------
		registerXmlaServlet(multipartConfig, servletContextHandler, allFilters, xmlaComponent);

		// ---------------------------------
		// Reporting
		// ---------------------------------
		registerReportingServlet(multipartConfig, servletContextHandler, allFilters, reportingComponent);
		registerGviServlet(multipartConfig, servletContextHandler, allFilters, gviComponent);

		// ---------------------------------
		// Printing
		// ---------------------------------
		registerPrintServlet(multipartConfig, servletContextHandler, allFilters, printComponent);

		// ======================================================================================
		// Log Configuration

		OlapLoggers.HTTP.info("");
		// The three loops below only log mappings, filter holders with their init parameters, and
		// filter-to-servlet mappings; they change nothing.
		for (ServletMapping servletMapping : servletHandler.getServletMappings()) {
			OlapLoggers.HTTP.info("     servlet mapping : " + servletMapping.getServletName());
			for (String path : servletMapping.getPathSpecs()) {
				OlapLoggers.HTTP.info("                     : " + path);
			}
		}

		OlapLoggers.HTTP.info("");
		for (FilterHolder filterHolder : servletHandler.getFilters()) {
			OlapLoggers.HTTP.info("              filter : " + filterHolder.getName());
			OlapLoggers.HTTP.info("                     : " + filterHolder.getClassName());
			Map<?, ?> initParams = filterHolder.getInitParameters();
			if (initParams != null) {
				for (Map.Entry<?, ?> entry : initParams.entrySet()) {
					OlapLoggers.HTTP.info("                     : " + entry.getKey() + " : " + entry.getValue());
				}
			}
		}

		OlapLoggers.HTTP.info("");
		for (FilterMapping filterMapping : servletHandler.getFilterMappings()) {
			String filterName = filterMapping.getFilterName();
			OlapLoggers.HTTP.info("      filter mapping : " + filterName);

			FilterHolder filter = servletHandler.getFilter(filterName);
			if (filter != null) {
				OlapLoggers.HTTP.info("              filter : " + filter.getClassName());
			}

			for (String servletName : filterMapping.getServletNames()) {
				OlapLoggers.HTTP.info("             servlet : " + servletName);
			}
		}

		// ======================================================================================
		// EXTRA

		servletContextHandler.setAttribute("dorveFenServer.applicationContext", dorveFenServerApplicationContext);

		// The listener logs session creation and destruction only when SESSIONS info logging is
		// on, but it always releases per-session state on destroy.
		sessionHandler.addEventListener(new HttpSessionListener() {
			@Override
			public void sessionCreated(HttpSessionEvent httpSessionEvent) {
				HttpSession session = httpSessionEvent.getSession();
				if (OlapLoggers.SESSIONS.isInfoEnabled()) {
					OlapLoggers.SESSIONS.info("[session] HTTP session created [ " + session.getId() + " ]");
				}
			}

			@Override
			public void sessionDestroyed(HttpSessionEvent httpSessionEvent) {
				HttpSession session = httpSessionEvent.getSession();
				if (OlapLoggers.SESSIONS.isInfoEnabled()) {
					OlapLoggers.SESSIONS.info("[session] HTTP session destroyed [ " + session.getId() + " ]");
				}
				// Session state held in DorveFenServerSessionContext is released when Jetty destroys
				// the HTTP session, including on timeout.
				DorveFenServerSessionContext.onSessionDestroyed(httpSessionEvent.getSession());
			}
		});

		if (OlapLoggers.SESSIONS.isInfoEnabled()) {
			OlapLoggers.SESSIONS.info("");
		}

		int timeout = configuration.getSessionTimeout();
		// The timeout is in seconds, as with Jetty's max inactive interval; -1 or below keeps the
		// default, while 0 is applied.
		if (timeout > -1) {
			sessionHandler.setMaxInactiveInterval(timeout);
		}

		if (OlapLoggers.SESSIONS.isInfoEnabled()) {
			OlapLoggers.SESSIONS.info("   session timeout : " + sessionHandler.getMaxInactiveInterval() + "s");
			OlapLoggers.SESSIONS.info("");
		}
		// ------------------------------
		this.servletContext = servletContextHandler;
		return servletContextHandler;
	}

	/**
	 * Returns without error when the UX component or its static configuration is absent; a missing
	 * filter name becomes a CdException naming the static servlet.
	 */
	private void registerUxStaticServlet(ServletContextHandler servletContextHandler, List<FilterHolder> allFilters, @Nullable UxComponent uxComponent) throws CdException {

		if (uxComponent == null) {
			return;
		}

		try {
			UxComponentConfiguration configuration = uxComponent.getConfiguration();
			UxStaticComponentConfiguration conf = configuration.getUxStaticConf();
			if (conf == null) {
				return;
			}

			// -------------
			// filters
			// -------------
			List<String> filterConfiguration = conf.getFilterConfiguration();
			// Every configured name must match a holder or getFilters throws; an empty or null
			// list throws too, so static UX must name at least one filter.
			List<FilterHolder> uxFilters = getFilters("UX (api)", allFilters, filterConfiguration);

			// -------------
			// add mapping
			// -------------
			ServletHandler servletHandler = servletContextHandler.getServletHandler();

			UxStaticServlet staticServlet = uxComponent.getStaticServlet();
			// When the component has no static servlet, the filters are still resolved (and
			// validated), but nothing is mapped.
			if (staticServlet != null) {
				registerUxStaticServlet(servletHandler, uxFilters, staticServlet, staticServlet.getEntryPoint());
			}
		} catch (ServletException ex) {
			throw new CdException(ex, "UX (static) servlet setup error!");
		}
	}

	/**
	 * Uses a plain ServletHolder, so unlike the API servlets this one gets no multipart
	 * configuration. Each listed filter is mapped to it by servlet name.
	 */
	private void registerUxStaticServlet(ServletHandler servletHandler, List<FilterHolder> uxFilters, Servlet servlet, String pathSpec) {
		ServletHolder servletHolder = new ServletHolder(servlet);
		servletHandler.addServletWithMapping(servletHolder, pathSpec);

		for (FilterHolder uxFilter : uxFilters) {
			addFilterMapping(servletHandler, servletHolder, uxFilter);
		}
	}

	/**
	 * Registers the UX API servlet under its own entry point, with filters from the UX API
	 * configuration; it skips everything when the component or its API configuration is null.
	 */
	private void registerUxApiServlet(MultipartConfigElement multipartConfig, ServletContextHandler servletContextHandler, List<FilterHolder> allFilters, @Nullable UxComponent uxComponent) throws CdException {

		if (uxComponent == null) {
			return;
		}

		try {
			UxComponentConfiguration configuration = uxComponent.getConfiguration();
			UxApiComponentConfiguration conf = configuration.getUxApiConf();
			if (conf == null) {
				return;
			}

			// -------------
			// filters
			// -------------
			List<String> filterConfiguration = conf.getFilterConfiguration();
			List<FilterHolder> uxFilters = getFilters("UX (ux-api)", allFilters, filterConfiguration);

			// -------------
			// add mapping
			// -------------
			ServletHandler servletHandler = servletContextHandler.getServletHandler();

			UxApiServlet apiServlet = uxComponent.getApiServlet();
			registerUxApiServlet(multipartConfig, servletHandler, uxFilters, apiServlet, apiServlet.getEntryPoint());
		} catch (ServletException ex) {
			throw new CdException(ex, "UX (ux-api) servlet setup error!");
		}
	}

	/**
	 * Uses DorveFenServletHolder with the shared multipart config so the API servlet can accept
	 * uploads, then maps each resolved filter to this servlet only.
	 */
	private void registerUxApiServlet(MultipartConfigElement multipartConfig, ServletHandler servletHandler, List<FilterHolder> uxFilters, UxApiServlet servlet, String pathSpec) {
		ServletHolder servletHolder = new DorveFenServletHolder(servlet, multipartConfig);
		servletHandler.addServletWithMapping(servletHolder, pathSpec);

		for (FilterHolder uxFilter : uxFilters) {
			addFilterMapping(servletHandler, servletHolder, uxFilter);
		}
	}

	/**
	 * Creates a fresh UxApiDevServlet with multipart support and maps it under its entry point
	 * with no filter mappings, so configured filters do not apply to it.
	 */
	private void registerUxApiDevServlet(MultipartConfigElement multipartConfig, ServletContextHandler servletContextHandler, List<FilterHolder> allFilters, @Nullable UxComponent uxComponent) throws CdException {

		if (uxComponent == null) {
			return;
		}

		// -------------
		// add mapping
		// -------------
		ServletHandler servletHandler = servletContextHandler.getServletHandler();

		UxApiDevServlet apiServlet = new UxApiDevServlet();
		ServletHolder servletHolder = new DorveFenServletHolder(apiServlet, multipartConfig);
		servletHandler.addServletWithMapping(servletHolder, apiServlet.getEntryPoint());
	}

	/**
	 * Registers the REST API servlet from the UX component's REST configuration, following the
	 * same pattern as the UX API servlet: null component or configuration means no servlet.
	 */
	private void registerRestApiServlet(MultipartConfigElement multipartConfig, ServletContextHandler servletContextHandler, List<FilterHolder> allFilters, @Nullable UxComponent uxComponent) throws CdException {

		if (uxComponent == null) {
			return;
		}

		try {
			UxComponentConfiguration configuration = uxComponent.getConfiguration();
			UxApiComponentConfiguration conf = configuration.getRestApiConf();
			if (conf == null) {
				return;
			}

			// -------------
			// filters
			// -------------
			List<String> filterConfiguration = conf.getFilterConfiguration();
			List<FilterHolder> uxFilters = getFilters("UX (api)", allFilters, filterConfiguration);

			// -------------
			// add mapping
			// -------------
			ServletHandler servletHandler = servletContextHandler.getServletHandler();

			UxRestApiServlet restApiServlet = uxComponent.getRestApiServlet();
			registerRestApiServlet(multipartConfig, servletHandler, uxFilters, restApiServlet, restApiServlet.getEntryPoint());
		} catch (ServletException ex) {
			throw new CdException(ex, "UX (api) servlet setup error!");
		}
	}

	/**
	 * This is the same holder and mapping procedure as registerUxApiServlet, applied to the REST
	 * servlet type.
	 */
	private void registerRestApiServlet(MultipartConfigElement multipartConfig, ServletHandler servletHandler, List<FilterHolder> uxFilters, UxRestApiServlet servlet, String pathSpec) {
		ServletHolder servletHolder = new DorveFenServletHolder(servlet, multipartConfig);
		servletHandler.addServletWithMapping(servletHolder, pathSpec);

		for (FilterHolder uxFilter : uxFilters) {
			addFilterMapping(servletHandler, servletHolder, uxFilter);
		}
	}

	// -------------------------------
	// OAuth
	// -------------------------------

	private void registerOAuthCallbackServlet(MultipartConfigElement multipartConfig, ServletContextHandler servletContextHandler, List<FilterHolder> allFilters, @Nullable OAuthCallbackComponent oauthCallbackComponent) throws CdException {

		if (oauthCallbackComponent == null) {
			return;
		}

		OAuthCallbackComponentConfiguration configuration = oauthCallbackComponent.getConfiguration();
		if (!configuration.isActive()) {
			return;
		}

		OAuthCallbackServlet servlet = oauthCallbackComponent.getServlet();

		ServletHolder servletHolder = new DorveFenServletHolder(servlet, multipartConfig);

		ServletHandler servletHandler = servletContextHandler.getServletHandler();

		String pathSpec = servlet.getEntryPoint();

		servletHandler.addServletWithMapping(servletHolder, pathSpec);
	}

	// -------------------------------
	// XMLA Filter & Servlet
	// -------------------------------

	private void registerXmlaServlet(MultipartConfigElement multipartConfig, ServletContextHandler servletContextHandler, List<FilterHolder> allFilters, @Nullable DorveFenXmlaComponent xmlaComponent) throws CdException {

		if (xmlaComponent == null) {
			return;
		}

		try {
			DorveFenXmlaComponentConfiguration configuration = xmlaComponent.getConfiguration();

			DorveFenXmlaOverHttpHandler servlet = xmlaComponent.getXmlaOverHttpHandler();

			ServletHolder servletHolder = new DorveFenServletHolder(servlet, multipartConfig);

			ServletHandler servletHandler = servletContextHandler.getServletHandler();

			// Filter mappings are keyed by servlet name, so adding them before the servlet mapping
			// still applies them once the holder is registered.
			List<FilterHolder> filters = getFilters("XMLA", allFilters, configuration.getHttpFilterConfiguration());
			for (FilterHolder filter : filters) {
				addFilterMapping(servletHandler, servletHolder, filter);
			}
			servletHandler.addServletWithMapping(servletHolder, configuration.getHttpUrl());

		} catch (ServletException ex) {
			throw new CdException(ex, "XMLA servlet setup error!");
		}
	}

	// -------------------------------
	// Reporting Filter & Servlet
	// -------------------------------

	private void registerReportingServlet(MultipartConfigElement multipartConfig, ServletContextHandler servletContextHandler, List<FilterHolder> allFilters, @Nullable OlapReportingComponent reportingComponent) throws CdException {

		if (reportingComponent == null) {
			return;
		}

		try {
			if (!lixContent.isReportServerAvailable()) {
				return;
			}

			OlapReportingComponentConfiguration configuration = reportingComponent.getConfiguration();

			OlapReportingServlet servlet = reportingComponent.getReportingServlet();

			ServletHolder servletHolder = new DorveFenServletHolder(servlet, multipartConfig);

			ServletHandler servletHandler = servletContextHandler.getServletHandler();

			List<FilterHolder> filters = getFilters("Docs", allFilters, configuration.getFilterConfiguration());
			for (FilterHolder filter : filters) {
				addFilterMapping(servletHandler, servletHolder, filter);
			}

			List<String> urls = configuration.getUrls();
			// The local helper puts all URLs into one ServletMapping rather than one mapping per
			// URL.
			addServletWithMapping(servletHandler, servletHolder, urls.toArray(new String[0]));

		} catch (ServletException ex) {
			throw new CdException(ex, "Docs servlet setup error!");
		}
	}

	private void addServletWithMapping(ServletHandler handler, ServletHolder servlet, String[] pathSpecs) {

		// Maps a single servlet holder to several path specs at once

		Objects.requireNonNull(servlet);

		// MT-SAFE add to arrays of holders and mappings

		// get the old arrays
		ServletHolder[] holders = handler.getServlets();

		try {
			// Add the holder
			synchronized (handler) {
				handler.setServlets(ArrayUtil.addToArray(holders, servlet, ServletHolder.class));
			}

			// add the mapping
			ServletMapping mapping = new ServletMapping();
			mapping.setServletName(servlet.getName());
			mapping.setPathSpecs(pathSpecs);
			// The mapping array is replaced last, so a failure before this point leaves no
			// mapping, and the catch block only needs to restore the holders.
			handler.setServletMappings(ArrayUtil.addToArray(handler.getServletMappings(), mapping, ServletMapping.class));
		} catch (RuntimeException e) {
			// Roll back to previous state
			handler.setServlets(holders);
			throw e;
		}
	}

	private void registerGviServlet(MultipartConfigElement multipartConfig, ServletContextHandler servletContextHandler, List<FilterHolder> allFilters, @Nullable GviComponent gviComponent) throws CdException {

		// Skipped when the component is null or lix reports GVI unavailable; otherwise it follows
		// the same filter-then-mapping pattern as XMLA.
		if (gviComponent == null || !lixContent.isGviAvailable()) {
			return;
		}

		try {
			GviComponentConfiguration configuration = gviComponent.getConfiguration();

			GviServlet servlet = gviComponent.getServlet();

			ServletHolder servletHolder = new DorveFenServletHolder(servlet, multipartConfig);

			ServletHandler servletHandler = servletContextHandler.getServletHandler();

			List<FilterHolder> gviFilters = getFilters("GVI", allFilters, configuration.getFilterConfiguration());
			for (FilterHolder gviFilter : gviFilters) {
				addFilterMapping(servletHandler, servletHolder, gviFilter);
			}

			servletHandler.addServletWithMapping(servletHolder, configuration.getUrl());

		} catch (ServletException ex) {
			throw new CdException(ex, "GVI servlet setup error!");
		}
	}

	/**
	 * Unlike the other components, printing takes no configurable filter list; its servlet is
	 * always mapped to the built-in "Print Authentication" filter created first in createFilters.
	 */
	private void registerPrintServlet(MultipartConfigElement multipartConfig, ServletContextHandler servletContextHandler, List<FilterHolder> allFilters, @Nullable DorveFenPrintComponent printComponent) throws CdException {

		if (printComponent == null) {
			return;
		}

		try {
			DorveFenPrintComponentConfiguration configuration = printComponent.getConfiguration();

			DorveFenPrintServlet servlet = printComponent.getServlet();

			ServletHolder servletHolder = new DorveFenServletHolder(servlet, multipartConfig);

			ServletHandler servletHandler = servletContextHandler.getServletHandler();

			// getFilter throws ServletException if no holder carries that name, which is then
			// wrapped in a CdException.
			addFilterMapping(servletHandler, servletHolder, getFilter("Print", allFilters, "Print Authentication"));

			servletHandler.addServletWithMapping(servletHolder, configuration.getUrl());

		} catch (ServletException ex) {
			throw new CdException(ex, "GVI servlet setup error!");
		}
	}

	// --------------------------------------------------------------------------------------
	// Filter
	// --------------------------------------------------------------------------------------

	public static List<FilterHolder> createFilters(DorveFenServerApplicationContext dorveFenServerApplicationContext) throws CdException {
		try {
			DorveFenServerConfiguration appConfiguration = dorveFenServerApplicationContext.getConfiguration();

			DorveFenServerFilterConfiguration filters = appConfiguration.getFilterConfiguration();
			List<FilterHolder> holders = new ArrayList<>();

			// Special case for built-in Print Authentication
			DorveFenPrintComponentConfiguration printConfiguration = appConfiguration.getPrintConfiguration();

			List<DorveFenPrintComponentConfiguration.FilterParam> params = printConfiguration != null ? printConfiguration.getFilterParams() : Collections.emptyList();
			FilterHolder filterHolder = new FilterHolder(new DorveFenPrintingAuthenticationServletFilter());

			for (DorveFenPrintComponentConfiguration.FilterParam param : params) {
				filterHolder.setInitParameter(param.getName(), param.getValue());
			}
			filterHolder.setName("Print Authentication");
			holders.add(filterHolder);

			// Other filters

			OlapLixContent lix = dorveFenServerApplicationContext.getOlapEngineComponent().getLixContent();

			OlapFilterClassLoader classLoader;
			// Filter classes come from the plugin class loader only when lix declares filters;
			// otherwise they are resolved with Class.forName through the normal class path.
			if (lix.hasFilters()) {
				classLoader = new OlapFilterClassLoader(lix);
			} else {
				classLoader = null;
			}

			for (OlapServletFilterConfiguration configuration : filters.getFilters()) {
				String filterClassName = configuration.getFilterClass();

				Class filterClass;

				try {
					filterClass = null;
					if (classLoader != null) {
						filterClass = classLoader.loadClass(filterClassName);
						// When the plugin loader is used, a class it reports as not loaded by
						// itself is discarded and then rejected below with the same error as a
						// non-Filter class.
						if (!classLoader.isLoaded(filterClassName)) {
							filterClass = null;
						}
					} else {
						filterClass = Class.forName(filterClassName);
					}

					if (filterClass == null || !Filter.class.isAssignableFrom(filterClass)) {
						throw new ServletException("Servlet filter [" + configuration.getFilterName() + "] error: not a filter class [" + filterClassName + "]!");
					}

					// Requires an accessible no-argument constructor; the class-loading and
					// instantiation exceptions are rethrown as ServletException naming the filter.
					Filter filter = (Filter) filterClass.newInstance();
					FilterHolder configuredFilterHolder = new FilterHolder(filter);
					// The configured filter name is what component configurations reference
					// through getFilters, so names should be unique: lookup returns the first
					// match.
					configuredFilterHolder.setName(configuration.getFilterName());

					for (OlapServletFilterConfiguration.InitParam initParam : configuration.getInitParams()) {
						configuredFilterHolder.setInitParameter(initParam.getName(), initParam.getValue());
					}

					holders.add(configuredFilterHolder);

				} catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
					throw new ServletException("Servlet filter [" + configuration.getFilterName() + "] error", ex);
				}
			}
			return holders;
		} catch (ServletException ex) {
			throw new CdException(ex, "Report servlet setup error!");
		}
	}

	/**
	 * Resolves names to holders in the given order. Example: ["A", "B"] returns the holders named
	 * A and B in that order, a repeated name yields the same holder twice, and a null or empty
	 * list throws.
	 */
	public static List<FilterHolder> getFilters(String componentName, List<FilterHolder> filters, List<String> filterNames) throws ServletException {

		if (filterNames == null || filterNames.isEmpty()) {
			throw new ServletException("internal error : missing servlet filter!");
		}

		List<FilterHolder> holders = new ArrayList<>();
		for (String filterName : filterNames) {
			FilterHolder filter = getFilter(componentName, filters, filterName);
			holders.add(filter);
		}
		return holders;
	}

	/**
	 * This is a linear search returning the first holder whose name equals filterName. The
	 * built-in "Print Authentication" holder comes first, so it wins over a configured filter with
	 * the same name. A holder with a null name would throw NullPointerException here.
	 */
	private static FilterHolder getFilter(String componentName, List<FilterHolder> filters, String filterName) throws ServletException {
		for (FilterHolder filter : filters) {
			if (filter.getName().equals(filterName)) {
				return filter;
			}
		}
		throw new ServletException("Component [" + componentName + "] servlet filter [" + filterName + "] not found!");
	}

	/**
	 * The mapping targets the servlet by name, not by path, so the filter runs only for requests
	 * dispatched to that one servlet.
	 */
	private void addFilterMapping(ServletHandler servletHandler, ServletHolder servlet, FilterHolder filter) {
		FilterMapping filterMapping = new FilterMapping();
		filterMapping.setFilterName(filter.getName());
		filterMapping.setServletName(servlet.getName());

		servletHandler.addFilterMapping(filterMapping);
	}

	// --------------------------------------------------------------------------------------
	// Utils
	// --------------------------------------------------------------------------------------

	public int getListeningPort() {
		return port;
	}

	public String getPrintListeningUrl(DorveFenPrintComponentConfiguration configuration, boolean inBrowser) {
		String printUrl = !inBrowser ? configuration.getPrintUrl() : configuration.getPrintInBrowserUrl();
		if (CdStringUtils.isNotEmpty(printUrl)) {
			if (!printUrl.endsWith("/")) {
				return printUrl + "/";
			} else {
				return printUrl;
			}
		}

		// use current HTTP settings
		String listeningUrl = "";

		// Protocol
		if (port != -1) {
			// The cleartext listener takes priority: with both ports set, the URL uses http and
			// port.
			listeningUrl += "http";
		} else if (sslPort != -1) {
			listeningUrl += "https";
		}

		// Host
		listeningUrl += "://";
		if (CdStringUtils.isNotEmpty(host)) {
			listeningUrl += host;
		} else {
			listeningUrl += "localhost";
		}

		// Port
		listeningUrl += ":";
		if (port != -1) {
			listeningUrl += port;
		} else if (sslPort != -1) {
			listeningUrl += sslPort;
		}
		listeningUrl += "/";

		// URL : strip the leading "/" and the trailing "*" of the servlet pattern
		String url = configuration.getUrl();

		if (url.startsWith("/")) {
			url = url.substring(1);
		}

		if (url.endsWith("*")) {
			url = url.substring(0, url.length() - 1);
		}
		if (!url.endsWith("/")) {
			url = url + "/";
		}

		listeningUrl += url;

		return listeningUrl;
	}

	// --------------------------------------------------------------------------------------
	// Lifecycle
	// --------------------------------------------------------------------------------------

	public void start() throws Exception {
		// setupHandlers must have run first, otherwise the server starts with no handler. A bind
		// failure throws from server.start and also reaches the fatal error handler through the
		// lifecycle listener.
		OlapLoggers.HTTP.info("dorveFen : listening on [http:" + port + "][https:" + sslPort + "][host:" + (host == null ? "all-interfaces" : host) + "]");
		OlapLoggers.HTTP.info("");
		server.start();
	}

	/**
	 * Shutdown errors are logged, not rethrown, so callers can always continue their own shutdown.
	 */
	public void stop() {
		OlapLoggers.HTTP.info("[HTTP] shutdown requested");
		try {
			if (server != null) {
				server.stop();
			}
		} catch (Exception ex) {
			OlapLoggers.HTTP.info("[HTTP] failed to properly shutdown", ex);
		}
		OlapLoggers.HTTP.info("[HTTP] bye");
	}

	// ======================================================================================
	// Static members
	// ======================================================================================

	private static final int DEFAULT_MAX_THREADS = 200;

	/**
	 * These defaults apply only when the configuration supplies no thread values; the minimum also
	 * seeds queue capacity and growth.
	 */
	private static final int DEFAULT_MIN_THREADS = 8;

	private static final int DEFAULT_IDLE_TIMEOUT_MILLIS = 60_000;

	// ======================================================================================
	// Lifecycle listener for server, filters and servlets
	// ======================================================================================

	static class MyLifeCycleListener implements LifeCycle.Listener {

		private final CdFatalErrorHandler fatalErrorHandler;

		public MyLifeCycleListener(CdFatalErrorHandler fatalErrorHandler) {
			this.fatalErrorHandler = fatalErrorHandler;
		}

		@Override
		public void lifeCycleStarting(LifeCycle event) {
		}

		@Override
		public void lifeCycleStarted(LifeCycle event) {
		}

		@Override
		public void lifeCycleFailure(LifeCycle event, Throwable cause) {
			fatalErrorHandler.handle(cause, -1);
		}

		@Override
		public void lifeCycleStopping(LifeCycle event) {
		}

		@Override
		public void lifeCycleStopped(LifeCycle event) {
		}
	}
}
