package rallemex.dorvefen.olap.component;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxStatementCompilationInfo;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.result.OlapResAxis;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/**
 * A schema "Loc" (Country, Amt) whose translation table gives France the French caption "La France".
 */
class OlapCsvTranslationTest {

	static final String CSV = "Country,Amt\n" +
			"France,10\n" +
			"Germany,5\n";

	/**
	 * Each translation row is keyed by a member's unique name, and the fr column gives its French
	 * caption. Germany has no row, so it keeps its own name.
	 */
	static final String TRANSLATIONS = "Key,fr\n" +
			"[Geo].[Geo].[France],La France\n";

	static final String SCHEMA_XML = """
			<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
			<schemaFactory>
			  <schemaDefinition name="Loc">
			    <dataSources>
			      <directoryDS directory="$CSV" name="CSV">
			        <csvDataTable csvseparator="," id="loc" name="loc.csv">
			          <column name="Country" type="STRING" tableType="STRING" selected="true" index="0"/>
			          <column name="Amt" type="DOUBLE" tableType="DOUBLE" selected="true" index="1"/>
			        </csvDataTable>
			        <csvDataTable csvseparator="," id="loc-fr" name="loc-translations.csv">
			          <column name="Key" type="STRING" tableType="STRING" selected="true" index="0"/>
			          <column name="fr" type="STRING" tableType="STRING" selected="true" index="1"/>
			        </csvDataTable>
			      </directoryDS>
			    </dataSources>
			    <dimensions>
			      <multiLevelDimension dataTableId="loc" id="Geo" name="Geo">
			        <multiLevelHierarchy hasAllLevel="true" allMemberName="World" name="Geo" isDefault="true">
			          <level name="Country" nameUnique="true" keyUnique="true"><nameCol name="Country"/><orderType>NONE</orderType></level>
			        </multiLevelHierarchy>
			      </multiLevelDimension>
			    </dimensions>
			    <cubes>
			      <cube id="loc-cube" name="Loc">
			        <defaultFacts measureGroupName="default" dataTableId="loc">
			          <links dimensionId="Geo"><link><from name="Country"/><to name="Country"/></link></links>
			          <measure name="Amt" aggregationType="SUM"><dataColumn name="Amt"/></measure>
			        </defaultFacts>
			      </cube>
			    </cubes>
			    <localization enabled="true" dataTableId="loc-fr"/>
			  </schemaDefinition>
			</schemaFactory>
			""";

	static OlapEngineRequestContext context;
	static OlapSchema schema;

	@BeforeAll
	static void load() throws Exception {
		OlapCsvSalesFixture fixture = OlapCsvSalesFixture.get();
		// loadSchema is given only loc.csv, so the translation table has to be on disk under
		// data/csv before the schema loads and reads it.
		Files.writeString(new File(fixture.root, "data/csv/loc-translations.csv").toPath(), TRANSLATIONS, StandardCharsets.UTF_8);
		fixture.loadSchema("Loc", "loc.csv", CSV, SCHEMA_XML);
		context = fixture.newRequestContext();
		schema = fixture.engine.getAuthorizedSchema(context, DorveFenSchemaAccessLockMode.NONE, "Loc");
	}

	@AfterAll
	static void unload() {
		new OlapLoadSchemaHelper(context).unloadSchema("Loc", -1, -1);
	}

	@Test
	void frenchRequestGetsTheFrenchCaption() {
		// Both requests keep the user's role and change only the locale. There is no English
		// column, so the English request falls back to the member name.
		assertEquals("La France", franceCaption(context.impersonate(context.getUserRoleName(), Locale.FRENCH)));
		assertEquals("France", franceCaption(context.impersonate(context.getUserRoleName(), Locale.ENGLISH)));
	}

	/**
	 * Runs the query with the given request's locale, but against the schema fetched with the
	 * original context.
	 */
	static String franceCaption(OlapEngineRequestContext request) {
		OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(request);
		OlapEngineMdxStatementCompilationInfo compiled = helper.compileMdxStatement("Loc",
				"SELECT [Measures].[Amt] ON 0, {[Geo].[Geo].[France]} DIMENSION PROPERTIES MEMBER_CAPTION ON 1 FROM [Loc]", null);
		OlapResStatementDataSet result = helper.executeMdxStatement(compiled, schema);
		assertFalse(result.isError(), () -> String.valueOf(result.getException()));
		OlapResAxis rows = assertInstanceOf(OlapResSelectStatementDataSet.class, result).getRowAxis();
		// The row axis holds the one tuple for France with its one member. MEMBER_CAPTION is the
		// only property asked for, so its value is at index 0.
		OlapMember france = rows.getTuples().get(0).getMember(0);
		return rows.getPropertyValues().get(france).getValues().get(0).asString();
	}
}
