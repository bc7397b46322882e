package rallemex.dorvefen.ux.common.query;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rallemex.dorvefen.server.version.DorveFenServerVersion;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Pages of the admin application on the CSV "Sales" engine, run below the licence check.
 */
class UxAdminPagesTest {

	static UxQueryTestSupport ux;

	@BeforeAll
	static void setup() throws Exception {
		ux = UxQueryTestSupport.get();
	}

	static JsonObject payload(JsonObject reply) {
		assertEquals("ok", reply.get("status").getAsString(), reply::toString);
		return reply.getAsJsonObject("payload");
	}

	static JsonObject run(String pathInfo, String... nameValues) throws Exception {
		final UxQueryTestSupport.Call call = ux.parse(pathInfo, nameValues);
		return call.json(call.executeBelowLicenceCheck());
	}

	/**
	 * The property/value rows of a property table page.
	 */
	static Map<String, String> properties(JsonObject reply) {
		final Map<String, String> properties = new LinkedHashMap<>();
		for (JsonElement row : payload(reply).getAsJsonObject("table").getAsJsonArray("rows")) {
			final JsonArray cells = row.getAsJsonObject().getAsJsonArray("cells");
			properties.put(text(cells.get(0)), text(cells.get(1)));
		}
		return properties;
	}

	static String text(JsonElement cell) {
		final JsonElement value = cell.getAsJsonObject().get("text");
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	@Test
	void serverConfPages() throws Exception {
		// the engine properties of the fixture, with the defaults of those it leaves out
		final Map<String, String> olap = properties(run("/console/admin/ServerConf", "type", "OlapProperties"));
		assertEquals("4", olap.get("olapEngineSimultaneousRequestCount"), olap::toString);
		assertEquals("10000", olap.get("toStrMaxSize"));
		assertEquals("NON_VISUAL_TOTAL", olap.get("visualMode"));
		assertEquals("-1", olap.get("mdxEvalSetCalculatorMinSize"));

		final Map<String, String> server = properties(run("/console/admin/ServerConf", "type", "ServerProperties"));
		assertEquals("false", server.get("unmapOff"), server::toString);
		assertEquals("10", server.get("uxPaginationPageSize"));

		final Map<String, String> user = properties(run("/console/admin/ServerConf", "type", "UserDefinedProperties"));
		assertEquals(Map.of(UxQueryTestSupport.USER_PROPERTY, "on"), user);

		final Map<String, String> version = properties(run("/console/admin/ServerConf", "type", "Version"));
		assertEquals(Map.of("version", DorveFenServerVersion.get().asString()), version);

		// no licence: the missing content, as the server logs it at start-up
		final Map<String, String> license = properties(run("/console/admin/ServerConf", "type", "License"));
		assertFalse(license.isEmpty());

		final JsonObject unknown = run("/console/admin/ServerConf", "type", "Unknown");
		assertEquals("UX_REQUEST_UNKNOWN", unknown.getAsJsonObject("payload").get("code").getAsString(), unknown::toString);
	}
}
