package rallemex.xmla.server.dorvefen.server;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import rallemex.common.exception.CdCommonErrorCode;
import rallemex.common.xmla.CdXmlaCaller;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.olap.component.OlapCsvSalesFixture;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;
import rallemex.xmla.model.message.XmlaRestriction;
import rallemex.xmla.model.message.discover.XmlaDiscoverQuery;
import rallemex.xmla.model.message.execute.XmlaDmvStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaMdxStatementCommandQuery;
import rallemex.xmla.model.message.property.XmlaUntypedProperty;
import rallemex.xmla.model.message.session.XmlaBeginSessionQuery;
import rallemex.xmla.model.message.session.XmlaEndSessionQuery;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQuerySessionContext;
import rallemex.xmla.server.dorvefen.server.engine.XmlaServerProxy;
import rallemex.xmla.server.dorvefen.server.message.XmlaFault;
import rallemex.xmla.server.dorvefen.server.message.XmlaQueryHandlerDispatcher;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SOAP requests sent to the XMLA engine over the "Sales" CSV schema, the way the server's XMLA
 * request processor does it: the SOAP envelope is read into an XMLA query, MDX statements are
 * compiled on the request context, the query goes to XmlaQueryHandlerDispatcher and the response
 * (or the SOAP fault of an error) is written as the HTTP reply.
 */
class XmlaSoapRequestTest {

	/**
	 * The namespace of the XMLA methods. A multidimensional result root has this namespace plus
	 * ":mddataset".
	 */
	static final String XMLA_NS = "urn:schemas-microsoft-com:xml-analysis";

	/**
	 * Shared by every nested test. The proxy keeps its sessions across requests, so session counts
	 * are checked relative to a value read earlier.
	 */
	static OlapCsvSalesFixture fixture;
	static XmlaServerProxy proxy;

	@BeforeAll
	static void setup() throws Exception {
		fixture = OlapCsvSalesFixture.get();
		// as DorveFenXmlaComponent creates it (behind the licence check)
		proxy = new XmlaServerProxy();
	}

	// ---- Discover ----------------------------------------------------------------------------

	@Nested
	class Discover {

		@Test
		void dataSources() throws Exception {
			// No restrictions or properties; exactly one data source row is expected.
			Document reply = post(discover("DISCOVER_DATASOURCES", "", ""));
			List<Element> rows = rows(reply);
			assertEquals(1, rows.size());
			assertEquals("MDP", value(rows.get(0), "ProviderType"));
			assertTrue(!value(rows.get(0), "DataSourceName").isEmpty());
		}

		@Test
		void catalogs() throws Exception {
			Document reply = post(discover("DBSCHEMA_CATALOGS", "", ""));
			assertEquals(List.of("Sales"), values(rows(reply), "CATALOG_NAME"));
		}

		@Test
		void cubes() throws Exception {
			Document reply = post(discover("MDSCHEMA_CUBES", "<CATALOG_NAME>Sales</CATALOG_NAME>", "<Catalog>Sales</Catalog>"));
			List<Element> rows = rows(reply);
			assertEquals(List.of("Sales"), values(rows, "CUBE_NAME"));
			assertEquals("Sales", value(rows.get(0), "CATALOG_NAME"));
		}

		@Test
		void hierarchies() throws Exception {
			Document reply = post(discover("MDSCHEMA_HIERARCHIES", "<CATALOG_NAME>Sales</CATALOG_NAME><CUBE_NAME>Sales</CUBE_NAME>", "<Catalog>Sales</Catalog>"));
			List<String> names = values(rows(reply), "HIERARCHY_UNIQUE_NAME");
			assertTrue(names.contains("[Geo].[Geo]"), names::toString);
			assertTrue(names.contains("[Geo].[Region]"), names::toString);
		}

		@Test
		void members() throws Exception {
			// TREE_OP 1 is MDTREEOP_CHILDREN. The children come in hierarchy order, NYC before
			// Lima.
			Document reply = post(discover("MDSCHEMA_MEMBERS", "<CATALOG_NAME>Sales</CATALOG_NAME><CUBE_NAME>Sales</CUBE_NAME>" +
					"<MEMBER_UNIQUE_NAME>[Geo].[Geo].[World].[America]</MEMBER_UNIQUE_NAME><TREE_OP>1</TREE_OP>", "<Catalog>Sales</Catalog>"));
			List<Element> rows = rows(reply);
			assertEquals(List.of("NYC", "Lima"), values(rows, "MEMBER_CAPTION"));
			assertEquals(List.of("[Geo].[Geo].[World].[America]", "[Geo].[Geo].[World].[America]"), values(rows, "PARENT_UNIQUE_NAME"));
		}

		@Test
		void memberItself() throws Exception {
			// TREE_OP 8 is MDTREEOP_SELF
			Document reply = post(discover("MDSCHEMA_MEMBERS", "<CATALOG_NAME>Sales</CATALOG_NAME><CUBE_NAME>Sales</CUBE_NAME>" +
					"<MEMBER_UNIQUE_NAME>[Geo].[Geo].[World].[America]</MEMBER_UNIQUE_NAME><TREE_OP>8</TREE_OP>", "<Catalog>Sales</Catalog>"));
			assertEquals(List.of("America"), values(rows(reply), "MEMBER_CAPTION"));
		}

		@Test
		void csdlMetadata() throws Exception {
			Document reply = post(discover("DISCOVER_CSDL_METADATA", "<VERSION>2.0</VERSION>", "<Catalog>Sales</Catalog>"));
			assertEquals(1, rows(reply).size());
		}
	}

	// ---- Execute -----------------------------------------------------------------------------

	@Nested
	class Execute {

		@Test
		void mdxSelect() throws Exception {
			// The two regions give Europe 35 and America 37.
			Document reply = post(execute("SELECT [Measures].[Amount] ON 0, [Geo].[Geo].[Region].AllMembers ON 1 FROM [Sales]"));
			Element root = first(reply, "root");
			assertEquals(XMLA_NS + ":mddataset", root.getNamespaceURI());
			assertEquals("Sales", text(first(root, "CubeInfo"), "CubeName"));

			Element rowsAxis = axis(root, "Axis1");
			assertEquals(List.of("Europe", "America"), texts(elements(rowsAxis, "Member"), "Caption"));
			assertEquals(List.of("[Geo].[Geo].[World].[Europe]", "[Geo].[Geo].[World].[America]"), texts(elements(rowsAxis, "Member"), "UName"));
			assertEquals("[Geo].[Geo]", first(rowsAxis, "Member").getAttribute("Hierarchy"));
			assertEquals(List.of("Amount"), texts(elements(axis(root, "Axis0"), "Member"), "Caption"));

			List<Element> cells = elements(first(root, "CellData"), "Cell");
			// With one member on Axis0, the cell ordinals follow the rows: Europe 0, America 1.
			assertEquals(List.of("0", "1"), cells.stream().map(c -> c.getAttribute("CellOrdinal")).toList());
			assertEquals(35.0, Double.parseDouble(text(cells.get(0), "Value")));
			assertEquals(37.0, Double.parseDouble(text(cells.get(1), "Value")));
			assertTrue(!text(cells.get(1), "FmtValue").isEmpty());
		}

		@Test
		void mdxSelectWithSlicer() throws Exception {
			// The slicer keeps America's cities: NYC 30 + Lima 7 = 37.
			Document reply = post(execute("SELECT [Measures].[Amount] ON 0, [Geo].[Geo].[City].AllMembers ON 1 FROM [Sales] WHERE [Geo].[Region].[America]"));
			Element root = first(reply, "root");
			assertEquals(List.of("NYC", "Lima"), texts(elements(axis(root, "Axis1"), "Member"), "Caption"));
			assertEquals(List.of("America"), texts(elements(axis(root, "SlicerAxis"), "Member"), "Caption"));
			List<Element> cells = elements(first(root, "CellData"), "Cell");
			assertEquals(30.0, Double.parseDouble(text(cells.get(0), "Value")));
			assertEquals(7.0, Double.parseDouble(text(cells.get(1), "Value")));
		}

		@Test
		void mdxSelectCellAndDimensionProperties() throws Exception {
			Document reply = post(execute("SELECT [Measures].[Amount] ON 0,\n"
					+ "  [Geo].[Geo].[Region].AllMembers DIMENSION PROPERTIES PARENT_UNIQUE_NAME ON 1\n"
					+ "FROM [Sales] CELL PROPERTIES VALUE, FORMATTED_VALUE"));
			Element root = first(reply, "root");
			Element cellInfo = first(root, "CellInfo");
			// CellInfo lists only the requested cell properties, in the order asked.
			assertEquals(List.of("Value", "FmtValue"), children(cellInfo).stream().map(Element::getLocalName).toList());
			List<Element> cells = elements(first(root, "CellData"), "Cell");
			assertEquals(List.of("Value", "FmtValue"), children(cells.get(0)).stream().map(Element::getLocalName).toList());
			assertEquals(35.0, Double.parseDouble(text(cells.get(0), "Value")));
			assertEquals(List.of("[Geo].[Geo].[World]", "[Geo].[Geo].[World]"), texts(elements(axis(root, "Axis1"), "Member"), "PARENT_UNIQUE_NAME"));

			// CELL PROPERTIES VALUE alone: no formatted value
			Document valueOnly = post(execute("SELECT [Measures].[Amount] ON 0 FROM [Sales] CELL PROPERTIES VALUE"));
			Element cell = elements(first(valueOnly, "CellData"), "Cell").get(0);
			assertEquals(List.of("Value"), children(cell).stream().map(Element::getLocalName).toList());
		}

		@Test
		void mdxSelectWithoutWhereSlicesOnTheDefaultMembers() throws Exception {
			Document reply = post(execute("SELECT [Measures].[Amount] ON 0, [Geo].[Geo].[Region].AllMembers ON 1 FROM [Sales]"));
			Element root = first(reply, "root");
			// Without a WHERE, the slicer still names the default member of the other hierarchy.
			assertEquals(List.of("[Geo].[Region].[All Regions]"), texts(elements(axis(root, "SlicerAxis"), "Member"), "UName"));

			// a WHERE on one hierarchy: the slicer tuple is extended with the default members of the others
			Document sliced = post(execute("SELECT [Measures].[Amount] ON 0 FROM [Sales] WHERE [Geo].[Region].[America]"));
			List<String> slicer = texts(elements(axis(first(sliced, "root"), "SlicerAxis"), "Member"), "UName");
			assertTrue(slicer.contains("[Geo].[Region].[All Regions].[America]") && slicer.contains("[Geo].[Geo].[World]"), slicer::toString);
		}

		@Test
		void mdxSelectTabular() throws Exception {
			// Relies on execute writing exactly "<Format>Multidimensional</Format>"; otherwise the
			// replace does nothing.
			Document reply = post(execute("SELECT [Measures].[Amount] ON 0, [Geo].[Geo].[City].AllMembers ON 1 FROM [Sales]")
					.replace("<Format>Multidimensional</Format>", "<Format>Tabular</Format>"));
			List<Element> rows = rows(reply);
			assertEquals(4, rows.size());
			// The asserted values show c2 holding the city captions and c3 the amounts: 15 + 20 +
			// 30 + 7 = 72.
			assertEquals(List.of("Paris", "Berlin", "NYC", "Lima"), values(rows, "c2"));
			assertEquals(List.of("15.0", "20.0", "30.0", "7.0"), values(rows, "c3"));
		}

		@Test
		void mdxSelectAll() throws Exception {
			Document reply = post(execute("SELECT [Measures].[Amount] ON 0 FROM [Sales]"));
			List<Element> cells = elements(first(reply, "CellData"), "Cell");
			assertEquals(1, cells.size());
			// With no rows axis, the single cell is the total: 35 + 37 = 72.
			assertEquals(72.0, Double.parseDouble(text(cells.get(0), "Value")));
		}

		@Test
		void excelPivotTableDrilldown() throws Exception {
			// the rows of a pivot table on Geo, then the same with Europe expanded
			String levels = "DrilldownLevel({[Geo].[Geo].[All]},,,INCLUDE_CALC_MEMBERS)";
			Document reply = post(execute("SELECT NON EMPTY Hierarchize({" + levels + "}) DIMENSION PROPERTIES PARENT_UNIQUE_NAME ON COLUMNS"
					+ " FROM [Sales] WHERE ([Measures].[Amount])"));
			List<Element> members = elements(axis(first(reply, "root"), "Axis0"), "Member");
			assertEquals(List.of("[Geo].[Geo].[World]", "[Geo].[Geo].[World].[Europe]", "[Geo].[Geo].[World].[America]"), texts(members, "UName"));
			assertEquals(List.of("[Geo].[Geo].[World]", "[Geo].[Geo].[World]"), texts(members.subList(1, 3), "PARENT_UNIQUE_NAME"));
			// World 72, then its children Europe 35 and America 37, in Hierarchize order.
			assertEquals(List.of(72.0, 35.0, 37.0), cellValues(reply));

			Document expanded = post(execute("SELECT NON EMPTY Hierarchize(DrilldownMember({{" + levels + "}}, {[Geo].[Geo].[World].[Europe]},,,INCLUDE_CALC_MEMBERS))"
					+ " DIMENSION PROPERTIES PARENT_UNIQUE_NAME ON COLUMNS FROM [Sales] WHERE ([Measures].[Amount])"));
			List<Element> rows = elements(axis(first(expanded, "root"), "Axis0"), "Member");
			assertEquals(List.of("World", "Europe", "Paris", "Berlin", "America"), texts(rows, "Caption"));
			assertEquals("[Geo].[Geo].[World].[Europe]", text(rows.get(2), "PARENT_UNIQUE_NAME"));
			// Europe 35 = Paris 15 (10 + 5) + Berlin 20
			assertEquals(List.of(72.0, 35.0, 15.0, 20.0, 37.0), cellValues(expanded));
		}

		@Test
		void dmvCatalogs() throws Exception {
			Document reply = post(execute("SELECT [CATALOG_NAME] FROM $system.DBSCHEMA_CATALOGS"));
			assertEquals(List.of("Sales"), values(rows(reply), "CATALOG_NAME"));
		}

		@Test
		void dmvCubes() throws Exception {
			// The WHERE on CUBE_SOURCE still has to return the Sales cube.
			Document reply = post(execute("SELECT [CUBE_NAME], [CATALOG_NAME] FROM $system.MDSCHEMA_CUBES WHERE [CUBE_SOURCE] = 1"));
			List<Element> rows = rows(reply);
			assertEquals(List.of("Sales"), values(rows, "CUBE_NAME"));
			assertEquals(List.of("Sales"), values(rows, "CATALOG_NAME"));
		}

		@Test
		void session() throws Exception {
			// BeginSession travels in the header with an Execute whose statement is empty. The new
			// id comes back in the reply header.
			Document begin = post("<Header><BeginSession xmlns='" + XMLA_NS + "'/></Header>",
					"<Execute xmlns='" + XMLA_NS + "'><Command><Statement/></Command><Properties><PropertyList/></Properties></Execute>");
			String id = first(begin, "Session").getAttribute("SessionId");
			assertTrue(!id.isEmpty());
			// Read after begin, since the proxy is shared and may hold other sessions.
			int count = proxy.getXmlaSessionCount();
			assertTrue(count >= 1);

			Document reply = post("<Header><Session xmlns='" + XMLA_NS + "' SessionId='" + id + "'/></Header>",
					execute("SELECT [Measures].[Amount] ON 0 FROM [Sales]"));
			assertEquals(72.0, Double.parseDouble(text(first(reply, "Cell"), "Value")));

			// EndSession and the session to end both go in the header, so the count drops by
			// exactly one.
			post("<Header><EndSession xmlns='" + XMLA_NS + "'/><Session xmlns='" + XMLA_NS + "' SessionId='" + id + "'/></Header>",
					"<Execute xmlns='" + XMLA_NS + "'><Command><Statement/></Command><Properties><PropertyList/></Properties></Execute>");
			assertEquals(count - 1, proxy.getXmlaSessionCount());
		}
	}

	// ---- faults ------------------------------------------------------------------------------

	@Nested
	class Faults {

		@Test
		void notXml() throws Exception {
			// A truncated envelope fails to parse. postRaw turns that into a fault.
			Element fault = fault(postRaw("<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body><Discover>"));
			assertTrue(text(fault, "faultcode").startsWith("XMLAnalysisError.0x"));
			assertTrue(!text(fault, "faultstring").isEmpty());
		}

		@Test
		void unknownDiscoverType() throws Exception {
			Element fault = fault(post(discover("MDSCHEMA_NOT_A_ROWSET", "", "")));
			assertTrue(text(fault, "faultstring").contains("MDSCHEMA_NOT_A_ROWSET"), () -> text(fault, "faultstring"));
			assertNotNull(first(fault, "Error"));
		}

		@Test
		void mdxSyntaxError() throws Exception {
			Element fault = fault(post(execute("SELECT [Measures].[Amount] ON 0 FROM")));
			// the code of the parser error, not the general one
			String code = first(fault, "Error").getAttribute("ErrorCode");
			assertNotEquals(String.valueOf(CdCommonErrorCode.GENERAL_ERROR.getNumericalValue()), code);
			// The faultcode is the ErrorCode in lower-case hex, e.g. ErrorCode "255" gives
			// "XMLAnalysisError.0xff".
			assertEquals("XMLAnalysisError.0x" + Long.toHexString(Long.parseLong(code)), text(fault, "faultcode"));
			assertTrue(text(fault, "faultstring").contains("END_OF_STATEMENT"), () -> text(fault, "faultstring"));
		}

		@Test
		void dmvStar() throws Exception {
			// A star column list is refused, and the fault names it.
			Element fault = fault(post(execute("SELECT * FROM $system.DBSCHEMA_CATALOGS")));
			assertTrue(text(fault, "faultstring").contains("[*]"), () -> text(fault, "faultstring"));
		}

		@Test
		void unknownCube() throws Exception {
			Element fault = fault(post(execute("SELECT [Measures].[Amount] ON 0 FROM [Nope]")));
			assertTrue(text(fault, "faultstring").contains("[Nope]"), () -> text(fault, "faultstring"));
		}
	}

	// ---- SOAP over the XMLA engine ----------------------------------------------------------

	static String discover(String requestType, String restrictions, String properties) {
		// Restrictions and properties are raw XML fragments, inserted unescaped.
		return "<Discover xmlns='" + XMLA_NS + "'><RequestType>" + requestType + "</RequestType>" +
				"<Restrictions><RestrictionList>" + restrictions + "</RestrictionList></Restrictions>" +
				"<Properties><PropertyList>" + properties + "</PropertyList></Properties></Discover>";
	}

	static String execute(String statement) {
		// CDATA lets the MDX hold "<" or "&"; it must not hold "]]>". Every Execute sent this way
		// uses the Sales catalog and multidimensional format.
		return "<Execute xmlns='" + XMLA_NS + "'><Command><Statement><![CDATA[" + statement + "]]></Statement></Command>" +
				"<Properties><PropertyList><Catalog>Sales</Catalog><Format>Multidimensional</Format></PropertyList></Properties></Execute>";
	}

	static Document post(String body) throws Exception {
		return post("", body);
	}

	static Document post(String header, String body) throws Exception {
		// Callers write a bare <Header>, given the SOAP prefix here. An empty header adds no
		// header element.
		return postRaw("<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>" +
				(header.isEmpty() ? "" : header.replace("<Header>", "<soap:Header>").replace("</Header>", "</soap:Header>")) +
				"<soap:Body>" + body + "</soap:Body></soap:Envelope>");
	}

	/**
	 * One HTTP request: SOAP envelope in, SOAP envelope out.
	 */
	static Document postRaw(String soap) throws Exception {
		// A fresh request context for each request. It is closed in the finally block, also when a
		// fault is returned.
		OlapEngineRequestContext requestContext = fixture.newRequestContext();
		// The fault text is built in English.
		OlapBabylonService babylon = new OlapBabylonService(Locale.ENGLISH);
		XmlaResponse response;
		// Declared outside the try, so the fault can still carry the session id.
		String sessionId = null;
		try {
			Element envelope = parse(soap.getBytes(StandardCharsets.UTF_8)).getDocumentElement();
			Element header = child(envelope, "Header");
			Element session = child(header, "Session");
			// An empty SessionId attribute counts as no session.
			sessionId = session != null && !session.getAttribute("SessionId").isEmpty() ? session.getAttribute("SessionId") : null;
			XmlaQuery query = createQuery(header, child(envelope, "Body"), sessionId);

			// BeginSession opens the session the reply names; the other requests join theirs
			XmlaQuerySessionContext xmlaSession = query instanceof XmlaBeginSessionQuery ? proxy.createSession(null, UUID.randomUUID().toString()) : proxy.getSession(sessionId);
			XmlaQueryContext context = new XmlaQueryContext(xmlaSession, requestContext.getApplicationContext().getAuthorizationService(), proxy,
					Collections.emptyMap(), CdXmlaCaller.Generic);
			context.setOlapEngineRequestContext(requestContext);
			// Only MDX statements are compiled before dispatch. Discover, DMV and session queries
			// go straight to the dispatcher.
			if (query instanceof XmlaMdxStatementCommandQuery mdx) {
				OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(requestContext, null, XmlaServerProxy.createDorveFenProperties(mdx.getProperties()));
				context.setMdxCompilationInfo(helper.compileMdxStatement(mdx.getSchema(), mdx.getStatement(), UUID.randomUUID().toString()));
			}
			response = XmlaQueryHandlerDispatcher.handle(context, query);
		} catch (Exception ex) {
			response = new XmlaFault(sessionId, babylon, ex);
		} finally {
			requestContext.onRequestDone();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Both replies and faults are written, then parsed back so tests read them as DOM.
		response.emitContent(CdXmlaCaller.Generic, out);
		return parse(out.toByteArray());
	}

	static XmlaQuery createQuery(Element header, Element body, String sessionId) {
		String clientUUID = UUID.randomUUID().toString();
		// Discover wins over Execute. For Execute, a BeginSession header is checked before
		// EndSession, and both before the statement.
		Element discover = child(body, "Discover");
		if (discover != null) {
			List<XmlaRestriction> restrictions = new ArrayList<>();
			// children returns an empty list for a null parent, so a missing RestrictionList gives
			// no restrictions.
			for (Element restriction : children(child(child(discover, "Restrictions"), "RestrictionList"))) {
				restrictions.add(new XmlaRestriction(restriction.getLocalName(), restriction.getTextContent().trim()));
			}
			return new XmlaDiscoverQuery(clientUUID, sessionId, text(discover, "RequestType"), restrictions, properties(discover));
		}
		Element execute = child(body, "Execute");
		if (execute == null) {
			throw new IllegalArgumentException("XMLA request : expected Discover or Execute");
		}
		List<XmlaProperty> properties = properties(execute);
		if (child(header, "BeginSession") != null) {
			return new XmlaBeginSessionQuery(clientUUID, sessionId, properties);
		}
		if (child(header, "EndSession") != null) {
			return new XmlaEndSessionQuery(clientUUID, sessionId, properties);
		}
		String statement = child(child(execute, "Command"), "Statement").getTextContent().trim();
		// Upper-cased with the ROOT locale so the check ignores case and the default locale. Any
		// statement containing "$SYSTEM." is treated as DMV.
		if (statement.toUpperCase(Locale.ROOT).contains("$SYSTEM.")) {
			return new XmlaDmvStatementCommandQuery(clientUUID, sessionId, properties, statement);
		}
		return new XmlaMdxStatementCommandQuery(clientUUID, sessionId, properties, statement);
	}

	static List<XmlaProperty> properties(Element method) {
		List<XmlaProperty> properties = new ArrayList<>();
		// The name is the element's local name and the value its trimmed text.
		for (Element property : children(child(child(method, "Properties"), "PropertyList"))) {
			properties.add(new XmlaUntypedProperty(property.getLocalName(), property.getTextContent().trim()));
		}
		return properties;
	}

	// ---- DOM helpers -------------------------------------------------------------------------

	static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for getLocalName, getNamespaceURI and the namespace
		// lookups below.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	/**
	 * Returns the first direct child with that local name, in any namespace, or null when there is
	 * none or parent is null.
	 */
	static Element child(Element parent, String localName) {
		for (Element child : children(parent)) {
			if (localName.equals(child.getLocalName())) {
				return child;
			}
		}
		return null;
	}

	static List<Element> children(Element parent) {
		List<Element> children = new ArrayList<>();
		// Only element children count; text and whitespace nodes are skipped.
		for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element element) {
				children.add(element);
			}
		}
		return children;
	}

	static List<Element> elements(Node scope, String localName) {
		// Matches descendants in any namespace, in document order, not only direct children.
		NodeList list = scope instanceof Document doc ? doc.getElementsByTagNameNS("*", localName) : ((Element) scope).getElementsByTagNameNS("*", localName);
		List<Element> elements = new ArrayList<>();
		for (int i = 0; i < list.getLength(); i++) {
			elements.add((Element) list.item(i));
		}
		return elements;
	}

	static Element first(Node scope, String localName) {
		List<Element> elements = elements(scope, localName);
		// The whole reply is serialized into the message only when searching a document.
		assertTrue(!elements.isEmpty(), () -> "missing <" + localName + "> in " + (scope instanceof Document doc ? serialize(doc) : localName));
		return elements.get(0);
	}

	static String text(Element scope, String localName) {
		return first(scope, localName).getTextContent().trim();
	}

	static List<Element> rows(Document reply) {
		// Fails here when the reply is a fault rather than a rowset.
		first(reply, "root");
		return elements(reply, "row");
	}

	static String value(Element row, String column) {
		Element cell = child(row, column);
		// A missing column gives "" rather than failing.
		return cell == null ? "" : cell.getTextContent().trim();
	}

	static List<String> values(List<Element> rows, String column) {
		List<String> values = new ArrayList<>();
		for (Element row : rows) {
			values.add(value(row, column));
		}
		return values;
	}

	static Element axis(Element root, String name) {
		// Throws when no axis has that name.
		return elements(root, "Axis").stream().filter(a -> name.equals(a.getAttribute("name"))).findFirst().orElseThrow();
	}

	static List<String> texts(List<Element> elements, String localName) {
		List<String> texts = new ArrayList<>();
		for (Element element : elements) {
			texts.add(text(element, localName));
		}
		return texts;
	}

	static List<Double> cellValues(Document reply) {
		List<Double> values = new ArrayList<>();
		// Every cell must have a Value; the order is document order.
		for (Element cell : elements(first(reply, "CellData"), "Cell")) {
			values.add(Double.parseDouble(text(cell, "Value")));
		}
		return values;
	}

	static Element fault(Document reply) {
		return first(reply, "Fault");
	}

	static String serialize(Document doc) {
		try {
			// Used only for failure messages. Any error is returned as text so the assertion
			// message itself never throws.
			var out = new java.io.StringWriter();
			javax.xml.transform.TransformerFactory.newInstance().newTransformer()
					.transform(new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(out));
			return out.toString();
		} catch (Exception ex) {
			return ex.toString();
		}
	}
}
