package rallemex.dorvefen.ux.common.query;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import jakarta.xml.bind.JAXBContext;
import rallemex.common.exception.CdException;
import rallemex.common.exception.CdFatalErrorHandler;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.cluster.master.backup.save.M_BackupManagerContainer;
import rallemex.dorvefen.cluster.master.local.M_LocalCluster;
import rallemex.dorvefen.configuration.component.plugins.OlapConfPluginClassProcessor;
import rallemex.dorvefen.embedded.DorveFenEngine;
import rallemex.dorvefen.embedded.DorveFenEngineUserHelper;
import rallemex.dorvefen.gwt.base.shared.comm.GwtReply;
import rallemex.dorvefen.gwt.base.shared.comm.request.GwtQuery;
import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;
import rallemex.dorvefen.olap.component.OlapCsvSalesFixture;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxScriptCompilationInfo;
import rallemex.dorvefen.olap.eval.cache.OlapCacheManager;
import rallemex.dorvefen.olap.goodies.debugger.OlapMdxDebugNodeCollector;
import rallemex.dorvefen.pub.authentication.IOlapAuthenticationService;
import rallemex.dorvefen.pub.authorization.IOlapPermissionsService;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.pub.principal.OlapRegularPrincipal;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.log.OlapRequestType;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.server.DorveFenServerFixture;
import rallemex.dorvefen.server.DorveFenServerListener;
import rallemex.dorvefen.server.authentication.DorveFenEmptyAuthenticationService;
import rallemex.dorvefen.server.authorization.DorveFenAuthorizationServiceConfiguration;
import rallemex.dorvefen.server.configuration.DorveFenServerConfiguration;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.server.request.executor.DorveFenServerTaskExecutor;
import rallemex.dorvefen.server.request.processor.gvi.DorveFenGviRequestProcessor;
import rallemex.dorvefen.server.request.processor.gwt.DorveFenGwtRequestProcessor;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintRequestProcessor;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintService;
import rallemex.dorvefen.server.request.processor.xmla.DorveFenXmlaRequestProcessor;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequest;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequestContext;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenScheduler;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenSchedulerKind;
import rallemex.dorvefen.tenants.OlapTenantManager;
import rallemex.dorvefen.ux.common.model.UxModeTypeRepository;
import rallemex.dorvefen.ux.common.reply.UxApi;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.processor.UxRequestProcessor;
import rallemex.dorvefen.ux.processor.UxServerRequest;
import rallemex.dorvefen.ux.processor.UxServerRequestContext;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;
import rallemex.xmla.server.dorvefen.server.engine.XmlaServerProxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ReadListener;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * UX requests on the CSV "Sales" engine of OlapCsvSalesFixture, parsed and set up the way
 * UxRequestProcessor does it (one HTTP session of an administrator). The fixture runs without a
 * licence: {@link Call#execute()} goes through the licence check of UxQuery, {@link
 * Call#executeBelowLicenceCheck()} runs the handler the way execute() does once past that check.
 */
public final class UxQueryTestSupport {

	public static final String USER = "admin";
	public static final String USER_PROPERTY = "ux.test.property";

	private static UxQueryTestSupport instance;
	private static UxQueryTestSupport withAccessRights;

	public final OlapCsvSalesFixture fixture;
	public final DorveFenServerApplicationContext applicationContext;
	private final Map<String, Object> sessionAttributes = new ConcurrentHashMap<>();
	private final HttpSession session;
	private final ServletContext servletContext;
	private final UxRequestProcessor processor;

	/**
	 * One shared instance per JVM, built on first use; synchronized so concurrent tests build it
	 * only once.
	 */
	public static synchronized UxQueryTestSupport get() throws Exception {
		if (instance == null) {
			instance = new UxQueryTestSupport(OlapCsvSalesFixture.get(), false);
		}
		return instance;
	}

	/**
	 * The UX requests on another engine of the fixture (e.g. createBehindBackupLicenceCheck()).
	 */
	public static UxQueryTestSupport create(OlapCsvSalesFixture fixture) throws Exception {
		// Not cached: each call builds a new engine and a new session.
		return new UxQueryTestSupport(fixture, false);
	}

	/**
	 * As the server runs once its licence allows access rights: the roles are applied by the
	 * authorization service of the configuration (the roles service of an unlicensed server gives
	 * full control to any role).
	 */
	public static synchronized UxQueryTestSupport withAccessRights() throws Exception {
		// Kept apart from get(): same fixture, but an engine context that applies the roles
		// through the configured authorization service.
		if (withAccessRights == null) {
			withAccessRights = new UxQueryTestSupport(OlapCsvSalesFixture.get(), true);
		}
		return withAccessRights;
	}

	UxQueryTestSupport(OlapCsvSalesFixture fixture, boolean accessRights) throws Exception {
		this.fixture = fixture;
		// the server properties of the shipped configuration
		final String shipped = Files.readString(new File(DorveFenServerFixture.findInstall(), "bin/dorveFen.xml").toPath(), StandardCharsets.UTF_8);
		final String end = "</dorveFenProperties>";
		// The shipped file must hold both tags, the opening one first; the substring keeps
		// everything from the opening tag up to and including the closing tag.
		final String properties = shipped.substring(shipped.indexOf("<dorveFenProperties>"), shipped.indexOf(end) + end.length());
		// The extracted properties are wrapped in a dorveFenConfiguration root together with one
		// user-defined property, USER_PROPERTY set to "on", so tests can read it back.
		final DorveFenServerConfiguration configuration = (DorveFenServerConfiguration) JAXBContext.newInstance(DorveFenServerConfiguration.class)
				.createUnmarshaller().unmarshal(new StringReader("<dorveFenConfiguration>" + properties
						+ "<userDefinedProperties><property name='" + USER_PROPERTY + "' value='on'/></userDefinedProperties></dorveFenConfiguration>"));
		// With accessRights the engine context is rebuilt around the configured authorization
		// service; otherwise the fixture context is used as is.
		applicationContext = new TestEngine(accessRights ? withAuthorizationService(fixture.applicationContext, configuration) : fixture.applicationContext,
				configuration).getApplicationContext();

		// The servlet context only answers getAttribute for the application context attribute;
		// every other call gives null.
		servletContext = proxy(ServletContext.class, (name, args) ->
				"getAttribute".equals(name) && DorveFenServerApplicationContext.ATTRIBUTE.equals(args[0]) ? applicationContext : null);
		// All requests of this instance share this one session, so its attributes, including the
		// principal, last from one test to the next.
		session = proxy(HttpSession.class, (name, args) -> switch (name) {
			case "getAttribute" -> sessionAttributes.get((String) args[0]);
			case "setAttribute" -> sessionAttributes.put((String) args[0], args[1]);
			case "removeAttribute" -> sessionAttributes.remove((String) args[0]);
			case "getId" -> "ux-test-session";
			case "getServletContext" -> servletContext;
			default -> null;
		});
		final OlapPrincipal principal = new OlapRegularPrincipal(null, USER, OlapPrincipal.ADMINISTRATOR_ROLE, Locale.ENGLISH);
		// The administrator principal is in the session before the first request, so every request
		// of this support runs as USER with the administrator role.
		sessionAttributes.put("dorveFen.principal", principal);

		final DorveFenRequestStatusManager statusManager = fixture.applicationContext.getRequestStatusManager();
		// The processor uses a task executor on the fixture engine configuration and the fixture
		// status manager, so process() goes through the same task path as the server.
		processor = new UxRequestProcessor(null, new DorveFenServerTaskExecutor(fixture.engine.getConfiguration(), statusManager), statusManager);
	}

	/**
	 * The engine application context of the same engine and schemas with the authorization service
	 * of the configuration, as the server builds it when access rights are licensed.
	 */
	private static OlapEngineApplicationContext withAuthorizationService(OlapEngineApplicationContext base, DorveFenServerConfiguration configuration)
			throws Exception {
		final DorveFenAuthorizationServiceConfiguration authorization = configuration.getAuthorizationService();
		final IOlapPermissionsService service = (IOlapPermissionsService) Class.forName(authorization.getServiceClass()).getDeclaredConstructor().newInstance();
		// The cluster of the base context is set only while the new context is built, and the
		// finally clears it even if that constructor throws, so it never stays set for later
		// contexts.
		M_LocalCluster.TEST = base.getCluster();
		try {
			return new OlapEngineApplicationContext(base.getClusterConfiguration(), false, base.getTenants(), false, false, base.getNotificationService(),
					base.getRuntime(), null, base.getDirectories(), base.getUserDefinedProperties(), service, authorization.createServiceConfiguration(),
					new OlapCacheManager(base.getOlapEngineComponent()), base.getOlapEngineComponent(), base.getMdxExecutorsManager(),
					base.getRequestStatusManager(), base.getBackupManager(), base.getHouseKeeper());
		} finally {
			M_LocalCluster.TEST = null;
		}
	}

	/**
	 * The request of the UX API at that path (e.g. "/console/ConsoleUserInfo") with the given
	 * parameters (name, value, name, value...), parsed and initialized as UxRequestProcessor does.
	 */
	public Call parse(String pathInfo, String... nameValues) throws UxQueryParserException {
		return parse(UxApi.UX, pathInfo, null, nameValues);
	}

	/**
	 * The same, body: the content of a POST request (e.g. an uploaded file).
	 */
	public Call parse(String pathInfo, byte[] body, String... nameValues) throws UxQueryParserException {
		return parse(UxApi.UX, pathInfo, body, nameValues);
	}

	/**
	 * The request as it comes through that API (UX: the console API, REST: /api); its reply is
	 * written for that API.
	 */
	public Call parse(UxApi api, String pathInfo, String... nameValues) throws UxQueryParserException {
		return parse(api, pathInfo, null, nameValues);
	}

	private Call parse(UxApi api, String pathInfo, byte[] body, String... nameValues) throws UxQueryParserException {
		final HttpServletRequest httpRequest = httpRequest(pathInfo, body, nameValues);
		return parse(api, httpRequest, DorveFenServerSessionContext.getOrCreateSessionContext(httpRequest));
	}

	/**
	 * The request of the UX API at that path in a session of another server (e.g. a session of
	 * the engine of DorveFenServerFixture), parsed and initialized as parse() does.
	 */
	public static Call parse(DorveFenServerSessionContext sessionContext, String pathInfo, String... nameValues) throws UxQueryParserException {
		final Map<String, String[]> parameters = new HashMap<>();
		// nameValues must come in pairs; an odd count throws ArrayIndexOutOfBoundsException. A
		// repeated name keeps only its last value.
		for (int ii = 0; ii < nameValues.length; ii += 2) {
			parameters.put(nameValues[ii], new String[]{nameValues[ii + 1]});
		}
		// This request has no session or servlet context of its own; the session comes only from
		// sessionContext, and the method is always GET.
		return parse(UxApi.UX, proxy(HttpServletRequest.class, (name, args) -> switch (name) {
			case "getPathInfo" -> pathInfo;
			case "getMethod" -> "GET";
			case "getParameterMap" -> parameters;
			// Only the first value is returned, and null for an unknown name.
			case "getParameter" -> parameters.containsKey((String) args[0]) ? parameters.get((String) args[0])[0] : null;
			default -> null;
		}), sessionContext);
	}

	private static Call parse(UxApi api, HttpServletRequest httpRequest, DorveFenServerSessionContext sessionContext) throws UxQueryParserException {
		final UxServerRequestParams params = new UxServerRequestParams(httpRequest);
		// the servlet holder gives each HTTP request its id before the processor reads it
		OlapRequestId.setThreadRequestId(OlapRequestId.next(OlapRequestType.UX));
		params.setRequestId(OlapRequestId.getThreadRequestId(null));
		final UxQuery query = UxQueryParserHelper.parseQuery(params);
		final UxServerRequest request = new UxServerRequest(api, null, null, null, httpRequest, query);
		final UxServerRequestContext requestContext = new UxServerRequestContext(sessionContext, request);
		query.initialize(requestContext);
		return new Call(api, httpRequest, request, requestContext);
	}

	/**
	 * The whole HTTP request through UxRequestProcessor (parsing, task, licence check, reply).
	 */
	public Written process(String pathInfo, String... nameValues) throws Exception {
		final Response response = new Response();
		// This id is set here because no servlet holder runs in these tests; each call takes a new
		// one.
		OlapRequestId.setThreadRequestId(OlapRequestId.next(OlapRequestType.UX));
		processor.processUxRequest(UxApi.UX, httpRequest(pathInfo, null, nameValues), response.proxy);
		return response.written();
	}

	private HttpServletRequest httpRequest(String pathInfo, byte[] body, String... nameValues) {
		final Map<String, String[]> parameters = new HashMap<>();
		// Same pairing rule as the static parse: pairs only, the last value wins, one value per
		// name.
		for (int ii = 0; ii < nameValues.length; ii += 2) {
			parameters.put(nameValues[ii], new String[]{nameValues[ii + 1]});
		}
		return proxy(HttpServletRequest.class, (name, args) -> switch (name) {
			case "getPathInfo" -> pathInfo;
			// A body turns the request into a POST of application/octet-stream; without one it is
			// a GET with no content type and no input stream.
			case "getMethod" -> body != null ? "POST" : "GET";
			case "getContentType" -> body != null ? "application/octet-stream" : null;
			case "getInputStream" -> body != null ? inputStream(body) : null;
			case "getParameterMap" -> parameters;
			case "getParameter" -> parameters.containsKey((String) args[0]) ? parameters.get((String) args[0])[0] : null;
			case "getSession" -> session;
			case "getServletContext" -> servletContext;
			default -> null;
		});
	}

	private static ServletInputStream inputStream(byte[] body) {
		final ByteArrayInputStream in = new ByteArrayInputStream(body);
		return new ServletInputStream() {
			@Override
			public boolean isFinished() {
				// The stream counts as finished once every byte of the body has been read.
				return in.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener listener) {
			}

			@Override
			public int read() {
				// Returns -1 at the end of the body.
				return in.read();
			}
		};
	}

	public static final class Call {
		private final UxApi api;
		public final HttpServletRequest httpRequest;
		public final UxServerRequest request;
		public final UxServerRequestContext requestContext;

		Call(UxApi api, HttpServletRequest httpRequest, UxServerRequest request, UxServerRequestContext requestContext) {
			this.api = api;
			this.httpRequest = httpRequest;
			this.request = request;
			this.requestContext = requestContext;
		}

		public UxQuery query() {
			return request.getQuery();
		}

		/**
		 * As the task of the request does it: licence check, authorization, handler.
		 */
		public UxReply execute() {
			return query().execute(new UxQueryContext(requestContext));
		}

		/**
		 * As execute() does it past the licence check: the script of an MDX query compiled the way
		 * UxServerRequest does it for a licensed server, then authorization, handler and the
		 * decoration of the reply (use cases, navigation...).
		 */
		public UxReply executeBelowLicenceCheck() throws Exception {
			final UxQuery query = query();
			// A script query is compiled before authorization and the handler, and the result is
			// put on the request context. An empty script name is replaced by "script".
			if (query instanceof UxExecuteScriptI script) {
				final OlapEngineMdxHelper mdxHelper = OlapEngineMdxHelper.create(requestContext.getOlapEngineRequestContext(),
						script.isForDebug() ? new OlapMdxDebugNodeCollector() : null, null);
				final String scriptName = script.getScriptName();
				requestContext.setMdxCompilationInfo((OlapEngineMdxScriptCompilationInfo) mdxHelper.compileMdxScript(script.getSchema(),
						CdStringUtils.isNotEmpty(scriptName) ? scriptName : "script", script.getScript(), script.getMdxHash()));
			}
			final UxQueryContext queryContext = new UxQueryContext(requestContext);
			query.meta.assertAuthorized(queryContext);
			final UxReply reply = query.executeQuery(queryContext);
			// Replies for the REST API and replies that carry no payload are returned without
			// these decorations.
			if (!queryContext.isForRestApi() && reply instanceof UxPayloadReply payloadReply) {
				query.attachOOM(queryContext, payloadReply);
				query.attachUseCaseAdditionalInfo(queryContext, payloadReply);
				query.attachUseCase(queryContext, payloadReply);
				query.attachUseCases(queryContext, payloadReply);
				query.attachApps(queryContext, payloadReply);
			}
			return reply;
		}

		/**
		 * The reply written as UxRequestProcessor writes it: HTTP status and body.
		 */
		public Written write(UxReply reply) throws Exception {
			final Response response = new Response();
			// The reply is released even when writing it fails.
			try {
				reply.writeResponse(requestContext.getUxBabylonService(), httpRequest, response.proxy, api);
			} finally {
				reply.release();
			}
			return response.written();
		}

		public JsonObject json(UxReply reply) throws Exception {
			// The body must be a JSON object; Gson throws for any other JSON value.
			return JsonParser.parseString(write(reply).body).getAsJsonObject();
		}
	}

	public record Written(int status, String body) {
	}

	private static final class Response {
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		/**
		 * Stays 200 unless the reply calls setStatus; no other response call changes it.
		 */
		int status = 200;
		final HttpServletResponse proxy;

		Response() {
			final ServletOutputStream out = new ServletOutputStream() {
				@Override
				public boolean isReady() {
					return true;
				}

				@Override
				public void setWriteListener(WriteListener listener) {
				}

				@Override
				public void write(int b) {
					body.write(b);
				}
			};
			proxy = proxy(HttpServletResponse.class, (name, args) -> {
				// Only setStatus and getOutputStream are answered; headers and every other call
				// are ignored.
				if ("setStatus".equals(name)) {
					status = (Integer) args[0];
				}
				return "getOutputStream".equals(name) ? out : null;
			});
		}

		Written written() {
			// The body is decoded as UTF-8 whatever the content type.
			return new Written(status, body.toString(StandardCharsets.UTF_8));
		}
	}

	private interface Answer {
		Object answer(String method, Object[] args);
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Answer answer) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
			// Methods of Object never reach the answer: equals and hashCode go by identity and
			// toString gives "HttpSession@test" and the like, so the proxies can be used as map
			// keys and still print.
			if (method.getDeclaringClass() == Object.class) {
				return switch (method.getName()) {
					case "equals" -> self == args[0];
					case "hashCode" -> System.identityHashCode(self);
					default -> type.getSimpleName() + "@test";
				};
			}
			// Proxy passes null args for a method without parameters; answers get an empty array
			// instead, so they never have to check for null.
			final Object value = answer.answer(method.getName(), args != null ? args : new Object[0]);
			// Proxy cannot return null from a method with a primitive return type, so an
			// unanswered boolean becomes false and any other primitive becomes 0.
			if (value == null && method.getReturnType().isPrimitive() && method.getReturnType() != void.class) {
				return method.getReturnType() == boolean.class ? false : 0;
			}
			return value;
		});
	}

	/**
	 * The server engine around the engine application context of the fixture: no HTTP, XMLA,
	 * print or GWT parts.
	 */
	private static final class TestEngine extends DorveFenEngine {
		private final UxModeTypeRepository uxModelTypeRepository = new UxModeTypeRepository();
		private final Map<DorveFenSchedulerKind, DorveFenScheduler> schedulers = new ConcurrentHashMap<>();
		private IOlapAuthenticationService authenticationService = new DorveFenEmptyAuthenticationService();

		TestEngine(OlapEngineApplicationContext context, DorveFenServerConfiguration configuration) {
			super(new CdFatalErrorHandler(false), context.getOlapEngineComponent().getLixContent(), context.getNotificationService(), context.getRuntime(),
					configuration, context.getDirectories(), false);
			// The engine context must be set before the server application context is built from
			// this engine and before the model types are checked against it.
			olapEngineApplicationContext = context;
			applicationContext = new DorveFenServerApplicationContext(this);
			uxModelTypeRepository.assertTypeConsistency(applicationContext);
			// as the server does on start-up
			setupDocsRepositoryNow();
		}

		@Override
		public boolean isUxActive() {
			return true;
		}

		@Override
		public <T> T getServletContextAttribute(String name) {
			return null;
		}

		@Override
		public int getHttpMaxFormContentSize() {
			// Upper limit, in this engine, for the size of form content.
			return 200_000;
		}

		@Override
		public int getHttpSessionCount() {
			// Matches the single session this support keeps.
			return 1;
		}

		@Override
		public int getXmlaSessionCount() {
			return 0;
		}

		@Override
		public String getShortName() {
			return "ux-test";
		}

		@Override
		public OlapTenantManager getTenantManager() {
			return olapEngineApplicationContext.getTenants();
		}

		@Override
		public IOlapAuthenticationService getAuthenticationService() {
			return authenticationService;
		}

		@Override
		public void setAuthenticationService(IOlapAuthenticationService authenticationService) {
			this.authenticationService = authenticationService;
		}

		@Override
		public DorveFenPrintService getPrintService() {
			return null;
		}

		@Override
		public boolean isPrintServiceSetupOnError() {
			return false;
		}

		@Override
		public DorveFenRequestStatusManager getRequestStatusManager() {
			return olapEngineApplicationContext.getRequestStatusManager();
		}

		@Override
		public DorveFenGwtRequestProcessor getGwtRequestProcessor() {
			return null;
		}

		@Override
		public UxRequestProcessor getUxRequestProcessor() {
			return null;
		}

		@Override
		public DorveFenGviRequestProcessor getGviRequestProcessor() {
			return null;
		}

		@Override
		public DorveFenPrintRequestProcessor getPrintRequestProcessor() {
			return null;
		}

		@Override
		public DorveFenXmlaRequestProcessor getXmlaRequestProcessor() {
			return null;
		}

		@Override
		public XmlaServerProxy getXmlaServerProxy() {
			return null;
		}

		@Override
		public DorveFenScheduler getScheduler(DorveFenSchedulerKind kind) {
			// One scheduler per kind, created on first request and reused after that.
			return schedulers.computeIfAbsent(kind, k -> new DorveFenScheduler(k, this));
		}

		@Override
		public M_BackupManagerContainer getBackupManager() {
			return olapEngineApplicationContext.getBackupManager();
		}

		@Override
		public OlapConfPluginClassProcessor createUiModelConverterPluginClassProcessor(boolean allDataSourceLicensed) {
			return null;
		}

		@Override
		public OlapConfPluginClassProcessor createUxModelPluginClassProcessor(boolean allDataSourceLicensed) {
			return null;
		}

		@Override
		public UxModeTypeRepository getUxModelTypeRepository() {
			return uxModelTypeRepository;
		}

		@Override
		public void setUpServicesAndComponents() throws CdException {
		}

		@Override
		public List<String> getKnownUserNames() {
			return List.of(USER);
		}

		@Override
		public void start(DorveFenServerListener listener, boolean setupLoadOnStartupSchemas) {
		}

		@Override
		public GwtInfo submitAndWaitGwtRequestEx(GwtQuery query, DorveFenEngineUserHelper sessionHelper) {
			// These tests send no GWT requests, so any such call fails at once instead of
			// returning an empty reply.
			throw new IllegalStateException("no GWT requests in the UX tests");
		}

		@Override
		public GwtReply<? extends GwtInfo> submitAndWaitGwtRequest(DorveFenGwtServerRequest request, DorveFenGwtServerRequestContext requestContext) {
			throw new IllegalStateException("no GWT requests in the UX tests");
		}

		@Override
		public void fireGwtRequest(GwtQuery query, DorveFenEngineUserHelper sessionHelper) {
			throw new IllegalStateException("no GWT requests in the UX tests");
		}
	}
}
