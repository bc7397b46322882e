package rallemex.dorvefen.server.request.processor.xmla;

import rallemex.common.utils.CdStringUtils;
import rallemex.common.xmla.CdXmlaCaller;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.directories.OlapEngineDirectoriesResolved;
import rallemex.dorvefen.fs.OlapFile;
import rallemex.dorvefen.fs.OlapFileSystem;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.server.request.executor.DorveFenServerTaskExecutor;
import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;
import rallemex.xmla.model.message.XmlaRestriction;
import rallemex.xmla.model.message.authenticate.XmlaAuthenticateQuery;
import rallemex.xmla.model.message.discover.XmlaDiscoverQuery;
import rallemex.xmla.model.message.execute.XmlaCancelCommandQuery;
import rallemex.xmla.model.message.execute.XmlaDmvStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaLoadSchemaFromXmlStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaMdxStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaRefreshCubeStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaSchemaManagementStatementCommandQuery;
import rallemex.xmla.model.message.property.XmlaUntypedProperty;
import rallemex.xmla.model.message.session.XmlaBeginGetSessionTokenQuery;
import rallemex.xmla.model.message.session.XmlaBeginSessionQuery;
import rallemex.xmla.model.message.session.XmlaEndSessionQuery;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQuerySessionContext;
import rallemex.xmla.server.dorvefen.server.engine.XmlaServerProxy;
import rallemex.xmla.server.dorvefen.server.message.XmlaFault;
import rallemex.xmla.server.dorvefen.server.message.XmlaQueryHandlerDispatcher;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * XMLA over HTTP: reads the SOAP request (Discover, Execute, session headers), runs it on the XMLA
 * engine with the permissions of the user of the HTTP session and writes the SOAP response (or
 * fault).
 */
public class DorveFenXmlaRequestProcessor {

	private final DorveFenServerTaskExecutor taskExecutor;
	private final DorveFenRequestStatusManager statusManager;

	public DorveFenXmlaRequestProcessor(DorveFenServerTaskExecutor taskExecutor, DorveFenRequestStatusManager statusManager) {
		this.taskExecutor = taskExecutor;
		this.statusManager = statusManager;
	}

	/**
	 * Always answers with a SOAP response or fault, except when reading the request throws an
	 * IOException: that leaves the method before anything is written.
	 */
	public void processXmlaRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
		// Detected before parsing so that a fault is emitted for the same caller as a regular
		// response.
		final CdXmlaCaller caller = detectCaller(httpRequest);
		final DorveFenServerSessionContext httpSessionContext = DorveFenServerSessionContext.getOrCreateSessionContext(httpRequest);
		final DorveFenServerApplicationContext appContext = httpSessionContext.getApplicationContext();
		// Built before the try so that a parse failure can still become a fault in the user's
		// locale.
		final OlapBabylonService babylon = new OlapBabylonService(httpSessionContext.getUserLocale());

		XmlaResponse response;
		// Stays null until the header is read, so a fault raised earlier carries no session.
		String sessionId = null;
		// Set only once created, so the finally block never calls onRequestDone on a context that
		// was not opened.
		OlapEngineRequestContext engineRequestContext = null;
		try {
			final Document soap = parse(httpRequest.getInputStream());
			final Element envelope = soap.getDocumentElement();
			final Element header = child(envelope, "Header");
			final Element body = child(envelope, "Body");
			sessionId = sessionId(header);
			final XmlaQuery query = createQuery(header, body, sessionId);

			final XmlaServerProxy proxy = appContext.getXmlaServerProxy();
			// BeginSession opens the session the reply names; the other requests join theirs
			final XmlaQuerySessionContext xmlaSession = query instanceof XmlaBeginSessionQuery
					? proxy.createSession(httpRequest.getSession(), UUID.randomUUID().toString())
					: proxy.getSession(sessionId);
			// the engine session of an XMLA session is the one of the HTTP session that began it
			final DorveFenServerSessionContext sessionContext = xmlaSession != null ? getSessionContext(xmlaSession, httpSessionContext)
					: sessionId == null ? httpSessionContext : null;
			// Reached for a session id that no session matches, and for an XMLA session whose HTTP
			// session was invalidated.
			if (sessionContext == null) {
				throw new IllegalArgumentException("XMLA request : unknown session [" + sessionId + "]");
			}
			// The client UUID is generated per request in createQuery and is never read from the
			// message.
			final OlapRequestId requestId = OlapRequestId.getThreadRequestId(query.getClientUUID());
			engineRequestContext = new OlapEngineRequestContext(sessionContext.getOlapEngineSessionContext(), requestId, false);

			final XmlaQueryContext queryContext = new XmlaQueryContext(xmlaSession, appContext.getRolePermissionsService(), proxy, httpRequest.getParameterMap(), caller);
			queryContext.setOlapEngineRequestContext(engineRequestContext);
			// Compiled here under the engine request context, so a RuntimeException from compiling
			// becomes a fault like a handler error.
			if (query instanceof XmlaMdxStatementCommandQuery mdx) {
				final OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(engineRequestContext, null, XmlaServerProxy.createDorveFenProperties(mdx.getProperties()));
				queryContext.setMdxCompilationInfo(helper.compileMdxStatement(mdx.getSchema(), mdx.getStatement(), UUID.randomUUID().toString()));
			}
			// A management statement without a schema gets no factory file.
			if (query instanceof XmlaSchemaManagementStatementCommandQuery management && management.getSchema() != null) {
				queryContext.setSchemaFactoryFile(getSchemaFactoryFile(engineRequestContext, management));
			}

			if (OlapLoggers.XMLA_REQUEST.isDebugEnabled()) {
				OlapLoggers.XMLA_REQUEST.debug("[XMLA] request [" + query.getUserFriendlyTypeName() + "] session [" + sessionId + "]");
			}
			response = handle(queryContext, query);
		} catch (OlapRoleAuthorizationException | SAXException | ParserConfigurationException | RuntimeException ex) {
			// Every failure path sets a response, so the write below runs for success and fault
			// alike.
			OlapLoggers.XMLA_REQUEST.error("[XMLA] request error", ex);
			response = new XmlaFault(sessionId, babylon, ex);
		} finally {
			if (engineRequestContext != null) {
				engineRequestContext.onRequestDone();
			}
		}
		// Emitted only after onRequestDone has run in the finally block.
		httpResponse.setContentType("text/xml; charset=" + XmlaResponse.CHARSET_ENCODING);
		final OutputStream out = httpResponse.getOutputStream();
		response.emitContent(caller, out);
		out.flush();
	}

	/**
	 * The query on the handler the dispatcher registers for it.
	 */
	protected XmlaResponse handle(XmlaQueryContext queryContext, XmlaQuery query) throws OlapRoleAuthorizationException {
		return XmlaQueryHandlerDispatcher.handle(queryContext, query);
	}

	/**
	 * The session of the Session header, else of the EndSession header.
	 */
	@Nullable
	private static String sessionId(@Nullable Element header) {
		// Session wins over EndSession when both are present. An empty SessionId counts as
		// missing.
		for (String name : new String[]{"Session", "EndSession"}) {
			final Element session = child(header, name);
			if (session != null && attribute(session, "SessionId") != null) {
				return attribute(session, "SessionId");
			}
		}
		return null;
	}

	/**
	 * The server session of the HTTP session bound to the XMLA session; null when that session is
	 * gone.
	 */
	@Nullable
	private static DorveFenServerSessionContext getSessionContext(XmlaQuerySessionContext xmlaSession, DorveFenServerSessionContext httpSessionContext) {
		final HttpSession httpSession = xmlaSession.getHttpSession();
		if (httpSession == null) {
			// An XMLA session not bound to an HTTP session runs on the session of the current
			// request.
			return httpSessionContext;
		}
		final DorveFenServerSessionContext sessionContext;
		try {
			// Reading an invalidated HTTP session throws IllegalStateException. A missing
			// attribute also gives null, which the caller answers as an unknown session.
			sessionContext = (DorveFenServerSessionContext) httpSession.getAttribute(DorveFenServerSessionContext.ATTRIBUTE);
		} catch (IllegalStateException invalidated) {
			return null;
		}
		return sessionContext;
	}

	/**
	 * The definition file of the schema a management statement names; of LOAD SCHEMA FROM XML, the
	 * file it names in the cubes folder.
	 */
	@Nullable
	private static File getSchemaFactoryFile(OlapEngineRequestContext context, XmlaSchemaManagementStatementCommandQuery query) {
		final OlapRuntimeContext runtimeContext = context.asRuntimeContext();
		if (query instanceof XmlaLoadSchemaFromXmlStatementCommandQuery) {
			final OlapEngineDirectoriesResolved directories = runtimeContext.getEngineDirectoriesResolved();
			final OlapFile file = OlapFileSystem.createFileSystem(directories.getVfs(), directories.getCubesDirectory()).create(query.getSchema());
			// Null when the name does not resolve to a regular file in the cubes folder, e.g. a
			// directory or an absent file.
			return file.isFile() ? file.__getUnderlying() : null;
		}
		return context.getOlapEngineComponent().getSchemaFactoryFile(runtimeContext, query.getSchema());
	}

	/**
	 * Case-insensitive substring match where the first test that hits wins, so an agent naming
	 * both Tableau and Excel counts as Tableau. Locale.ROOT keeps the lowering independent of the
	 * server locale.
	 */
	private static CdXmlaCaller detectCaller(HttpServletRequest request) {
		final String agent = request.getHeader("User-Agent");
		if (agent == null) {
			return CdXmlaCaller.Generic;
		}
		final String lower = agent.toLowerCase(Locale.ROOT);
		if (lower.contains("power bi") || lower.contains("powerbi")) {
			return CdXmlaCaller.PowerBI;
		}
		if (lower.contains("tableau")) {
			return CdXmlaCaller.Tableau;
		}
		if (lower.contains("excel") || lower.contains("msolap")) {
			return CdXmlaCaller.Excel;
		}
		return CdXmlaCaller.Generic;
	}

	/**
	 * The body is checked for Discover, then Authenticate, then Execute, and the first one present
	 * wins. Within Execute, the session headers win over the command.
	 */
	private static XmlaQuery createQuery(@Nullable Element header, @Nullable Element body, @Nullable String sessionId) {
		final String clientUUID = UUID.randomUUID().toString();
		if (body == null) {
			throw new IllegalArgumentException("XMLA request : missing SOAP body");
		}
		final Element discover = child(body, "Discover");
		if (discover != null) {
			final String requestType = text(child(discover, "RequestType"));
			final List<XmlaRestriction> restrictions = new ArrayList<>();
			// A missing Restrictions or RestrictionList gives an empty list, since child and
			// children accept null.
			final Element restrictionList = child(child(discover, "Restrictions"), "RestrictionList");
			for (Element restriction : children(restrictionList)) {
				restrictions.add(new XmlaRestriction(restriction.getLocalName(), text(restriction)));
			}
			return new XmlaDiscoverQuery(clientUUID, sessionId, requestType, restrictions, properties(discover));
		}
		final Element authenticate = child(body, "Authenticate");
		if (authenticate != null) {
			return new XmlaAuthenticateQuery(clientUUID, sessionId, new ArrayList<>());
		}
		final Element execute = child(body, "Execute");
		if (execute != null) {
			final List<XmlaProperty> properties = properties(execute);
			if (header != null && child(header, "BeginSession") != null) {
				return new XmlaBeginSessionQuery(clientUUID, sessionId, properties);
			}
			if (header != null && child(header, "EndSession") != null) {
				return new XmlaEndSessionQuery(clientUUID, sessionId, properties);
			}
			if (header != null && child(header, "BeginGetSessionToken") != null) {
				return new XmlaBeginGetSessionTokenQuery(clientUUID, sessionId, properties);
			}
			// A missing Command or Statement leaves the statement empty.
			final Element command = child(execute, "Command");
			if (child(command, "Cancel") != null) {
				return new XmlaCancelCommandQuery(clientUUID, sessionId, properties);
			}
			final Element clearCache = child(command, "ClearCache");
			if (clearCache != null) {
				// answered as REFRESH CUBE, which changes nothing
				final String database = text(child(child(clearCache, "Object"), "DatabaseID"));
				return new XmlaRefreshCubeStatementCommandQuery(clientUUID, sessionId, properties, "", database.isEmpty() ? null : database, -1, -1);
			}
			final String statement = text(child(command, "Statement"));
			// Management statements are matched first, so one that mentions $SYSTEM. is still not
			// treated as a DMV.
			final XmlaQuery management = DorveFenXmlaManagementStatements.createQuery(clientUUID, sessionId, properties, statement);
			if (management != null) {
				return management;
			}
			// Any occurrence counts, in any case and at any position; e.g. "SELECT * FROM
			// $system.DISCOVER_SCHEMA_ROWSETS" is a DMV statement.
			if (statement.toUpperCase(Locale.ROOT).contains("$SYSTEM.")) {
				return new XmlaDmvStatementCommandQuery(clientUUID, sessionId, properties, statement);
			}
			return new XmlaMdxStatementCommandQuery(clientUUID, sessionId, properties, statement);
		}
		// The resulting IllegalArgumentException is answered as a fault.
		throw new IllegalArgumentException("XMLA request : expected Discover or Execute");
	}

	private static List<XmlaProperty> properties(Element method) {
		final List<XmlaProperty> properties = new ArrayList<>();
		final Element propertyList = child(child(method, "Properties"), "PropertyList");
		for (Element property : children(propertyList)) {
			// Values stay untyped trimmed strings. A missing Properties or PropertyList gives an
			// empty list.
			properties.add(new XmlaUntypedProperty(property.getLocalName(), text(property)));
		}
		return properties;
	}

	private static Document parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace-aware parsing is what makes getLocalName non-null, so elements match whatever
		// SOAP or XMLA prefix the client uses.
		factory.setNamespaceAware(true);
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		// Any DOCTYPE makes parsing fail with a SAXException, which is answered as a fault, so no
		// DTD or external entity is processed.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		final DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(in);
	}

	@Nullable
	private static Element child(@Nullable Element parent, String localName) {
		if (parent == null) {
			return null;
		}
		// Matches on the local name only and ignores the namespace. With duplicates, the first one
		// wins.
		for (Element child : children(parent)) {
			if (localName.equals(child.getLocalName())) {
				return child;
			}
		}
		return null;
	}

	private static List<Element> children(@Nullable Element parent) {
		final List<Element> children = new ArrayList<>();
		if (parent != null) {
			// Only direct element children are collected; text, comments and deeper elements are
			// skipped.
			for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Element element) {
					children.add(element);
				}
			}
		}
		return children;
	}

	private static String text(@Nullable Element element) {
		// A missing element reads as "". getTextContent joins all descendant text, which is
		// trimmed here.
		return element != null ? element.getTextContent().trim() : "";
	}

	@Nullable
	private static String attribute(Element element, String name) {
		// DOM returns "" for an absent attribute, so absent and empty both give null.
		final String value = element.getAttribute(name);
		return CdStringUtils.isEmpty(value) ? null : value;
	}
}
