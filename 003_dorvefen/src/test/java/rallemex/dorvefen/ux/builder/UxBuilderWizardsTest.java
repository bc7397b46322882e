package rallemex.dorvefen.ux.builder;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.dorvefen.ux.common.query.UxQueryTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A schema built with the builder's own queries as the web builder sends them (wizards, entity
 * models, navigation), on the CSV engine of UxQueryTestSupport, below the licence check: a
 * directory data source, a CSV table, the dimension Product (Color &gt; Item), the cube Shop with
 * the measure Qty (sum) linked to Product by Item.
 */
class UxBuilderWizardsTest {

	static final String SCHEMA = "Products";

	// Qty: Pen 3 + 2 = 5, Cup 10, Ink 4; Red 5 + 10 = 15, Blue 4. A CSV column is typed in its header.
	static final String CSV = "Color,Item,Qty <INTEGER>\nRed,Pen,3\nRed,Cup,10\nBlue,Ink,4\nRed,Pen,2\n";

	static UxQueryTestSupport ux;
	/**
	 * Set only at the end of buildProducts, so a build that fails part way is run again by the
	 * next test. It also tells removeProducts that there is a schema to remove.
	 */
	static boolean built;

	@BeforeAll
	static void setup() throws Exception {
		ux = UxQueryTestSupport.get();
	}

	/**
	 * The engine and its schema definitions are shared by the tests: the schema goes.
	 */
	@AfterAll
	static void removeProducts() throws Exception {
		if (built) {
			// The schema is unloaded before its definition is deleted, since
			// wizardsBuildASchemaThatLoads has deployed and loaded it.
			new OlapLoadSchemaHelper(ux.fixture.newRequestContext()).unloadSchema(SCHEMA, 0, 0);
			run("DeleteSchemaDef");
		}
	}

	@Test
	void wizardsBuildASchemaThatLoads() throws Exception {
		buildProducts();

		run("DeployAndLoadSchemaDef");
		// SUM of Qty by Item in CSV order: Pen 3 + 2 = 5, Cup 10, Ink 4.
		assertEquals(List.of("Pen=5", "Cup=10", "Ink=4"), mdx("SELECT [Measures].[Qty] ON 0, [Product].[Product].[Item].AllMembers ON 1 FROM [Shop]"));
		// By Color: Red 3 + 10 + 2 = 15, Blue 4.
		assertEquals(List.of("Red=15", "Blue=4"), mdx("SELECT [Measures].[Qty] ON 0, [Product].[Product].[Color].AllMembers ON 1 FROM [Shop]"));
	}

	@Test
	void factsLinksOverviewListsTheLinks() throws Exception {
		buildProducts();

		final JsonArray rows = run("FactsLinksOverview").getAsJsonObject("payload").getAsJsonObject("table").getAsJsonArray("rows");
		// The single link made by buildProducts.
		assertEquals(1, rows.size(), rows::toString);
		final List<String> cells = new ArrayList<>();
		for (JsonElement cell : rows.get(0).getAsJsonObject().getAsJsonArray("cells")) {
			// Cells without text (action-only cells, for example) are skipped.
			if (cell.getAsJsonObject().has("text")) {
				cells.add(cell.getAsJsonObject().get("text").getAsString());
			}
		}
		// Measure group, cube, dimension, link type, then the from and to columns (both Item).
		assertEquals(List.of("Sales", "Shop", "Product", "LAST_LEVEL", "Item", "Item"), cells);
	}

	@Test
	void schemaPropsEditTheSettingsOfTheSchema() throws Exception {
		buildProducts();

		final JsonObject read = run("SchemaProps").getAsJsonObject("payload").getAsJsonObject("model");
		assertEquals("UxBuilderSchemaProps", read.get("type").getAsString());
		assertEquals("Products", read.getAsJsonObject("values").get("name").getAsString());
		// The cubes are not part of the schema props model.
		assertFalse(read.getAsJsonObject("values").has("cubes"), read::toString);

		// The edited model carries only description and group, together with the revision just
		// read.
		run("SaveSchemaProps", "model", edited(run("SchemaProps"), "description", "Sold items", "group", "Shops"));
		final JsonObject saved = values(run("SchemaProps"));
		assertEquals("Sold items", saved.get("description").getAsString());
		assertEquals("Shops", saved.get("group").getAsString());
		// The name is not in the edited values, yet it is kept.
		assertEquals("Products", saved.get("name").getAsString());
		// the cubes of the schema are kept
		assertEquals("Shop", run("StructureOverview").getAsJsonObject("payload").getAsJsonObject("table").getAsJsonArray("rows").get(0)
				.getAsJsonObject().getAsJsonArray("cells").get(0).getAsJsonObject().get("text").getAsString());
	}

	@Test
	void eachListedDataSourceTypeHasItsImage() throws Exception {
		buildProducts();

		final List<String> ids = new ArrayList<>();
		for (JsonElement group : run("BuilderWizard").getAsJsonObject("payload").getAsJsonObject("result").getAsJsonArray("groups")) {
			for (JsonElement type : group.getAsJsonObject().getAsJsonArray("types")) {
				final String url = type.getAsJsonObject().getAsJsonObject("image").get("url").getAsString();
				ids.add(urlParam(url, "id"));
				final UxQueryTestSupport.Call image = ux.parse("/console/builder/Image", "id", urlParam(url, "id"));
				// Each image id answers 200 with an SVG body.
				final UxQueryTestSupport.Written written = image.write(image.executeBelowLicenceCheck());
				assertEquals(200, written.status(), url);
				assertTrue(written.body().startsWith("<svg"), url);
			}
		}
		assertTrue(ids.containsAll(List.of("UxBuilderMySqlJdbcDataSource", "UxBuilderTrinoJdbcDataSource", "UxBuilderSnowflakeJdbcDataSource",
				"UxBuilderSqlAnywhereJdbcDataSource", "OlapBuilderDirectoryDataSource")), ids::toString);
		// Ids are unique: a duplicate makes the set smaller than the list.
		assertEquals(ids.size(), new HashSet<>(ids).size(), ids::toString);
	}

	@Test
	void savingAnEmptyDataSourceWizardAnswersAnError() throws Exception {
		buildProducts();

		final UxQueryTestSupport.Call call = ux.parse("/console/builder/SaveDataSourceWizard", "schemaName", SCHEMA,
				"dataSourceType", "OlapBuilderDirectoryDataSource", "ic3_compressed", compress("{\"models\":[],\"activeStep\":-1}"));
		final JsonObject reply = call.json(call.executeBelowLicenceCheck());
		assertEquals("error", reply.get("status").getAsString(), reply::toString);
		assertEquals("UX_PARAM_MISSING", reply.getAsJsonObject("payload").get("code").getAsString());
	}

	/**
	 * Synchronized, and it returns at once once built, so the tests share one Products schema
	 * whatever their order.
	 */
	static synchronized void buildProducts() throws Exception {
		if (built) {
			return;
		}
		final File dir = new File(ux.fixture.root, "products");
		// The folder may already exist; the result of mkdirs is not checked, and a failure shows
		// at the write below.
		dir.mkdirs();
		Files.writeString(new File(dir, "products.csv").toPath(), CSV, StandardCharsets.UTF_8);
		run("CreateSchemaDef");

		final String dsType = "OlapBuilderDirectoryDataSource";
		final List<Map<String, Object>> dataSource = List.of(model("UxBuilderDataSourceNameForm", "name", "Files"),
				model(dsType, "directory", dir.getAbsolutePath()));
		run("CreateDataSource", "dataSourceType", dsType);
		// The data source wizard is validated at step 1 with both of its models, then saved with
		// -1, as the other wizards below are.
		wizard("ValidateDataSourceWizard", 1, dataSource, "dataSourceType", dsType);
		wizard("SaveDataSourceWizard", -1, dataSource, "dataSourceType", dsType);

		final List<Map<String, Object>> table = new ArrayList<>(List.of(model("UxBuilderDataSourceTableTypeForm", "tableType", "tableType.create.OlapBuilderCSVDataTable")));
		run("CreateDataTable", "dataSource", "Files");
		// The table wizard is validated at step 0 with the type form only; the table model is
		// added before the save.
		wizard("ValidateDataTableWizard", 0, table, "dataSource", "Files");
		table.add(model("OlapBuilderCSVDataTable", "name", "products.csv"));
		wizard("SaveDataTableWizard", -1, table, "dataSource", "Files");
		run("RefreshDataTable", "table", "[Files].[products.csv]");
		// The id of the table is what the dimension and the measure group are made on.
		final String tableId = values(run("DataTable", "table", "[Files].[products.csv]")).get("id").getAsString();

		final List<Map<String, Object>> dimension = new ArrayList<>(List.of(model("UxBuilderDimensionTypeSelectorForm")));
		run("CreateDimension");
		wizard("ValidateCreateDimensionWizard", 0, dimension);
		dimension.add(model("OlapBuilderMultiLevelDimension", "name", "Product", "dataTableId", tableId));
		wizard("SaveDimensionWizard", -1, dimension);
		// The dimension parameter is taken from the URL of the row action of SemanticLayer.
		final String product = rowActionParam(run("SemanticLayer"), "Product", "dimension");

		final List<Map<String, Object>> hierarchy = new ArrayList<>(List.of(model("TypeForm", "type", "OlapBuilderMultiLevelHierarchy")));
		run("CreateHierarchy", "dimension", product);
		wizard("ValidateCreateHierarchyWizard", 0, hierarchy, "dimension", product);
		hierarchy.add(model("OlapBuilderMultiLevelHierarchy", "name", "Product", "hasAllLevel", true));
		wizard("SaveHierarchyWizard", -1, hierarchy, "dimension", product);
		// The hierarchy is the first child of the navigation node Product.
		final String productHierarchy = navigationParam(run("SemanticLayer"), "Product", "hierarchy");
		run("CreateLevel", "hierarchy", productHierarchy, "name", "Color");
		run("CreateLevel", "hierarchy", productHierarchy, "name", "Item");
		// Each level gets as its name column the CSV column of the same name. A level is addressed
		// as "[Product].[Product].[<name>]:<uuid>".
		for (JsonElement level : values(run("Hierarchy", "hierarchy", productHierarchy)).getAsJsonArray("levels")) {
			final JsonObject levelValues = level.getAsJsonObject().getAsJsonObject("values");
			final String column = levelValues.get("name").getAsString();
			final String levelName = "[Product].[Product].[" + column + "]:" + levelValues.get("uuid").getAsString();
			// Color is created before Item, which makes Color the upper level (Color > Item).
			run("SaveLevel", "level", levelName, "model", edited(run("Level", "level", levelName), "nameColRef", model("OlapBuilderDataColumnRef", "name", column)));
		}

		run("CreateCube", "name", "Shop");
		final String shop = rowActionParam(run("StructureOverview"), "Shop", "cube");
		final List<Map<String, Object>> facts = new ArrayList<>(List.of(model("TypeForm", "type", "OlapBuilderFacts")));
		run("CreateMeasureGroup", "cube", shop);
		wizard("ValidateMeasureGroupWizard", 0, facts, "cube", shop);
		facts.add(model("OlapBuilderFacts", "measureGroupName", "Sales", "dataTableId", tableId));
		wizard("SaveMeasureGroupWizard", -1, facts, "cube", shop);
		// The navigation node of a measure group is captioned "<cube> / <measure group>".
		final String sales = navigationParam(run("Measures"), "Shop / Sales", "measureGroup");

		run("CreateMeasure", "measureGroup", sales, "name", "Qty");
		// The measure just created is the only one of the group, so it is the first.
		final String qtyId = values(run("MeasureGroup", "measureGroup", sales)).getAsJsonArray("measures").get(0).getAsJsonObject()
				.getAsJsonObject("values").get("uuid").getAsString();
		final String qty = "[Shop].[Sales].[Qty]:" + qtyId;
		run("SaveMeasure", "measure", qty, "model", edited(run("Measure", "measure", qty),
				"columnRef", model("OlapBuilderDataColumnRef", "name", "Qty"), "aggregationType", "SUM"));

		// The dimension id is the part of the dimension parameter after its last ':'; without a
		// ':', lastIndexOf gives -1 and the whole parameter is kept.
		final Map<String, Object> itemLink = model("OlapBuilderLinkXmlDefinition", "dimensionId", product.substring(product.lastIndexOf(':') + 1),
				"link", model("OlapBuilderDataViewLinks", "type", "LAST_LEVEL",
						"fromColumnsRef", List.of(model("OlapBuilderDataColumnRef", "name", "Item")),
						"toColumnsRef", List.of(model("OlapBuilderDataColumnRef", "name", "Item"))));
		run("SaveMeasureGroup", "measureGroup", sales, "model", edited(run("MeasureGroup", "measureGroup", sales),
				"uxMappings", model("OlapBuilderFactsMappings", "links", List.of(itemLink))));
		// Set last, so that only a full build counts as built.
		built = true;
	}

	/**
	 * The query of the builder on the schema, its reply checked to be a success.
	 */
	static JsonObject run(String query, String... nameValues) throws Exception {
		// schemaName comes first; a schemaName in nameValues would be sent a second time.
		final List<String> params = new ArrayList<>(Arrays.asList("schemaName", SCHEMA));
		params.addAll(Arrays.asList(nameValues));
		final UxQueryTestSupport.Call call = ux.parse("/console/builder/" + query, params.toArray(new String[0]));
		final JsonObject reply = call.json(call.executeBelowLicenceCheck());
		assertEquals("ok", reply.get("status").getAsString(), () -> query + " : " + reply);
		return reply;
	}

	/**
	 * A step of a wizard: the models of its steps, sent as the web builder sends them (compressed
	 * JSON parameters).
	 */
	static void wizard(String query, int activeStep, List<Map<String, Object>> models, String... nameValues) throws Exception {
		// A LinkedHashMap keeps models before activeStep in the JSON.
		final Map<String, Object> json = new LinkedHashMap<>();
		json.put("models", models);
		json.put("activeStep", activeStep);
		final List<String> params = new ArrayList<>(Arrays.asList(nameValues));
		// The wizard JSON goes in ic3_compressed and not as plain parameters.
		params.add("ic3_compressed");
		params.add(compress(new Gson().toJson(json)));
		run(query, params.toArray(new String[0]));
	}

	static Map<String, Object> model(String type, Object... nameValues) {
		final Map<String, Object> values = new LinkedHashMap<>();
		// nameValues alternate name and value. An odd count throws ArrayIndexOutOfBoundsException;
		// a name that is not a String throws ClassCastException.
		for (int ii = 0; ii < nameValues.length; ii += 2) {
			values.put((String) nameValues[ii], nameValues[ii + 1]);
		}
		final Map<String, Object> model = new LinkedHashMap<>();
		model.put("type", type);
		model.put("values", values);
		return model;
	}

	static JsonObject values(JsonObject reply) {
		return reply.getAsJsonObject("payload").getAsJsonObject("model").getAsJsonObject("values");
	}

	/**
	 * The model of an entity as read (its type and revision) with the values the user edited.
	 */
	static String edited(JsonObject read, Object... nameValues) {
		final JsonObject model = read.getAsJsonObject("payload").getAsJsonObject("model");
		final Map<String, Object> edited = model(model.get("type").getAsString(), nameValues);
		// The revision number is copied from the read model, so the save is of the revision read.
		edited.put("revNumber", model.get("revNumber").getAsInt());
		return new Gson().toJson(edited);
	}

	/**
	 * A parameter of the URL opened by the row of a list with that text.
	 */
	static String rowActionParam(JsonObject reply, String rowText, String param) {
		for (JsonElement row : reply.getAsJsonObject("payload").getAsJsonObject("table").getAsJsonArray("rows")) {
			final JsonObject cell = row.getAsJsonObject().getAsJsonArray("cells").get(0).getAsJsonObject();
			// Only the first cell of each row is compared, and the first match wins.
			if (rowText.equals(cell.get("text").getAsString())) {
				return urlParam(cell.getAsJsonObject("action").getAsJsonObject("url").get("url").getAsString(), param);
			}
		}
		throw new AssertionError(rowText + " : " + reply);
	}

	/**
	 * A parameter of the URL of the first node (of the extra navigation of the reply) below the
	 * node with that caption.
	 */
	static String navigationParam(JsonObject reply, String caption, String param) {
		for (JsonElement node : reply.getAsJsonObject("payload").getAsJsonObject("extraNavigation").getAsJsonArray("nodes")) {
			final JsonObject parent = node.getAsJsonObject();
			if (caption.equals(parent.get("caption").getAsString())) {
				// A node without children gives its own URL.
				final JsonObject target = parent.has("children") ? parent.getAsJsonArray("children").get(0).getAsJsonObject() : parent;
				return urlParam(target.getAsJsonObject("url").get("url").getAsString(), param);
			}
		}
		throw new AssertionError(caption + " : " + reply);
	}

	static String urlParam(String url, String param) {
		// Without a '?', indexOf gives -1 and the whole URL is scanned. The first matching
		// parameter wins, URL-decoded as UTF-8.
		for (String nameValue : url.substring(url.indexOf('?') + 1).split("&")) {
			if (nameValue.startsWith(param + "=")) {
				return URLDecoder.decode(nameValue.substring(param.length() + 1), StandardCharsets.UTF_8);
			}
		}
		throw new AssertionError(param + " : " + url);
	}

	static String compress(String json) {
		// The default Deflater writes the zlib format, with its header.
		final Deflater deflater = new Deflater();
		deflater.setInput(json.getBytes(StandardCharsets.UTF_8));
		deflater.finish();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		while (!deflater.finished()) {
			// The loop runs until finished, since the output may not fit in one 4096-byte buffer.
			out.write(buffer, 0, deflater.deflate(buffer));
		}
		// The standard Base64 alphabet, with padding.
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	/**
	 * The rows of the result as "member=value".
	 */
	static List<String> mdx(String mdx) throws Exception {
		final UxQueryTestSupport.Call call = ux.parse("/console/mdx/ExecuteMdxScript", "schemaName", SCHEMA, "script", mdx);
		final JsonObject result = call.json(call.executeBelowLicenceCheck()).getAsJsonObject("payload").getAsJsonObject("result");
		final JsonObject table = result.getAsJsonArray("results").get(0).getAsJsonObject().getAsJsonObject("dataSet").getAsJsonObject("table");
		// Axis 1 holds the rows; caption ii is paired with VALUE cell ii, as there is a single
		// measure on axis 0.
		final JsonArray captions = table.getAsJsonArray("axes").get(1).getAsJsonObject().getAsJsonArray("caption");
		final JsonArray cells = table.getAsJsonObject("cells").getAsJsonArray("VALUE");
		final List<String> rows = new ArrayList<>();
		for (int ii = 0; ii < captions.size(); ii++) {
			// getAsLong drops any fraction of the value.
			rows.add(captions.get(ii).getAsString() + "=" + cells.get(ii).getAsLong());
		}
		return rows;
	}
}
