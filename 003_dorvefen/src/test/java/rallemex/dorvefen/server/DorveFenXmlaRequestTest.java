package rallemex.dorvefen.server;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * XMLA requests over HTTP to the XMLA servlet (see DorveFenServerFixture.xmla), on the Sales schema
 * (Europe 35, America 37; all 72).
 */
@ExtendWith(DorveFenServerFixture.Shutdown.class)
class DorveFenXmlaRequestTest {

	static final String XMLA_NS = "urn:schemas-microsoft-com:xml-analysis";
	static final String ENGINE_NS = "http://schemas.microsoft.com/analysisservices/2003/engine";
	static final String TOTAL = "SELECT [Measures].[Amount] ON 0 FROM [Sales]";

	@Nested
	class ManagementStatements {

		@Test
		void listSchemaListsSales() throws Exception {
			final Document reply = post("", execute("LIST SCHEMA", "Tabular"));
			final List<String> names = texts(reply, "Name");
			assertTrue(names.contains("Sales"), names.toString());
			assertEquals("Sales.icc-schema", texts(reply, "Factory").get(names.indexOf("Sales")));
		}

		@Test
		void listSchemaExListsSales() throws Exception {
			final Document reply = post("", execute("LIST SCHEMA EX", "Tabular"));
			final List<String> names = texts(reply, "Name");
			assertTrue(names.contains("Sales"), names.toString());
			assertEquals("LOADED", texts(reply, "Status").get(names.indexOf("Sales")));
		}

		@Test
		void unloadSchemaThenLoadSchema() throws Exception {
			assertEquals(List.of("72.0"), cells(post("", execute(TOTAL, "Multidimensional"))));

			try {
				assertEquals(List.of("UNLOADED"), texts(post("", execute("UNLOAD SCHEMA [Sales]", "Tabular")), "status"));
				final String refused = fault(post("", execute(TOTAL, "Multidimensional")));
				assertTrue(refused.contains("Sales"), refused);
			} finally {
				assertEquals(List.of("LOADED"), texts(post("", execute("LOAD SCHEMA [Sales]", "Tabular")), "status"));
			}
			assertEquals(List.of("72.0"), cells(post("", execute(TOTAL, "Multidimensional"))));
		}

		@Test
		void cancelAndClearCache() throws Exception {
			final Document cancel = post("", command("<Cancel xmlns='" + ENGINE_NS + "'/>"));
			assertEquals(List.of(), texts(cancel, "Fault"));
			assertEquals(1, cancel.getElementsByTagNameNS("*", "ExecuteResponse").getLength());

			final Document clearCache = post("", command("<ClearCache xmlns='" + ENGINE_NS + "'><Object><DatabaseID>Sales</DatabaseID></Object></ClearCache>"));
			assertEquals(List.of(), texts(clearCache, "Fault"));
			assertEquals(1, clearCache.getElementsByTagNameNS("*", "ExecuteResponse").getLength());
		}

		@Test
		void writeBackNeedsItsLicence() throws Exception {
			final String refused = fault(post("", execute("BEGIN TRANSACTION", "Multidimensional")));
			assertTrue(refused.contains("WRITE_BACK_NOT_AVAILABLE"), refused);
		}
	}

	@Nested
	class Sessions {

		@Test
		void sessionSetIsFoundInItsXmlaSession() throws Exception {
			final String session = beginSession();
			post(inSession(session), execute("CREATE SESSION SET [Sales].[Amer] AS {[Geo].[Region].[America]}", "Multidimensional"));

			final Document reply = post(inSession(session), execute("SELECT [Measures].[Amount] ON 0, [Amer] ON 1 FROM [Sales]", "Multidimensional"));
			assertEquals(List.of("37.0"), cells(reply));
		}

		@Test
		void sessionFunctionIsFoundInItsXmlaSessionOnly() throws Exception {
			final String session = beginSession();
			post(inSession(session), execute("CREATE SESSION FUNCTION Twice(x) AS x * 2", "Multidimensional"));
			final String query = "WITH MEMBER [Measures].[T] AS Twice([Measures].[Amount]) SELECT [Measures].[T] ON 0 FROM [Sales]";
			assertEquals(List.of("144.0"), cells(post(inSession(session), execute(query, "Multidimensional"))));

			final String other = fault(post(inSession(beginSession()), execute(query, "Multidimensional")));
			assertTrue(other.contains("Twice"), other);
		}

		@Test
		void sessionMemberIsNotFoundFromAnotherSession() throws Exception {
			final String session = beginSession();
			post(inSession(session), execute("CREATE SESSION MEMBER [Sales].[Measures].[Triple] AS [Measures].[Amount] * 3", "Multidimensional"));
			final String query = "SELECT [Measures].[Triple] ON 0 FROM [Sales]";
			assertEquals(List.of("216.0"), cells(post(inSession(session), execute(query, "Multidimensional"))));

			final String other = fault(post(inSession(beginSession()), execute(query, "Multidimensional")));
			assertTrue(other.contains("Triple"), other);
		}

		@Test
		void endSessionHeaderEndsTheSession() throws Exception {
			final String session = beginSession();
			assertEquals(List.of("72.0"), cells(post(inSession(session), execute(TOTAL, "Multidimensional"))));

			post("<EndSession xmlns='" + XMLA_NS + "' SessionId='" + session + "'/>", command("<Statement/>"));
			final String refused = fault(post(inSession(session), execute(TOTAL, "Multidimensional")));
			assertTrue(refused.contains("unknown session [" + session + "]"), refused);
		}
	}

	static String beginSession() throws Exception {
		final Document reply = post("<BeginSession xmlns='" + XMLA_NS + "'/>", command("<Statement/>"));
		final String session = ((Element) reply.getElementsByTagNameNS("*", "Session").item(0)).getAttribute("SessionId");
		assertTrue(!session.isEmpty());
		return session;
	}

	static String inSession(String session) {
		return "<Session xmlns='" + XMLA_NS + "' SessionId='" + session + "'/>";
	}

	static String execute(String statement, String format) {
		return "<Execute xmlns='" + XMLA_NS + "'><Command><Statement><![CDATA[" + statement + "]]></Statement></Command>"
				+ "<Properties><PropertyList><Catalog>Sales</Catalog><Format>" + format + "</Format></PropertyList></Properties></Execute>";
	}

	static String command(String command) {
		return "<Execute xmlns='" + XMLA_NS + "'><Command>" + command + "</Command><Properties><PropertyList/></Properties></Execute>";
	}

	/**
	 * The reply of a SOAP request with the given header and body.
	 */
	static Document post(String header, String body) throws Exception {
		final HttpResponse<String> response = DorveFenServerFixture.get().xmla("<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>"
				+ "<soap:Header>" + header + "</soap:Header><soap:Body>" + body + "</soap:Body></soap:Envelope>");
		assertEquals(200, response.statusCode(), response.body());
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(response.body().getBytes(StandardCharsets.UTF_8)));
	}

	static List<String> texts(Document reply, String localName) {
		final NodeList nodes = reply.getElementsByTagNameNS("*", localName);
		final List<String> texts = new ArrayList<>();
		for (int ii = 0; ii < nodes.getLength(); ii++) {
			texts.add(nodes.item(ii).getTextContent().trim());
		}
		return texts;
	}

	/**
	 * The values of the cells of an MD data set.
	 */
	static List<String> cells(Document reply) {
		final NodeList cells = reply.getElementsByTagNameNS("*", "Cell");
		final List<String> values = new ArrayList<>();
		for (int ii = 0; ii < cells.getLength(); ii++) {
			values.add(((Element) cells.item(ii)).getElementsByTagNameNS("*", "Value").item(0).getTextContent().trim());
		}
		return values;
	}

	static String fault(Document reply) {
		final List<String> faults = texts(reply, "faultstring");
		assertEquals(1, faults.size(), () -> "no fault : " + texts(reply, "root"));
		return faults.get(0);
	}
}
