package rallemex.dorvefen.olap.entity.memory;

import org.junit.jupiter.api.Test;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.component.OlapCsvSalesFixture;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.member.OlapMemberKey;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;

import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * A key-only data handler over the level [Geo].[Region].[Region] of the fixture schema "Sales",
 * which sets no case strategy, so its string keys are case-sensitive.
 */
class OlapKeyOnlyMemoryLevelMemberTest {

	@Test
	void caseSensitiveLevelKeepsKeysThatDifferInCase() throws Exception {
		OlapCsvSalesFixture fixture = OlapCsvSalesFixture.get();
		OlapSchema schema = fixture.engine.getAuthorizedSchema(fixture.newRequestContext(), DorveFenSchemaAccessLockMode.NONE, OlapCsvSalesFixture.SCHEMA);
		OlapLevel level = schema.lookupDimensionByName(OlapNameContext.DEFAULT_VALUES, "Geo")
				.lookupHierarchyByName(OlapNameContext.DEFAULT_VALUES, "Region").getLastLevel();
		OlapMember first = level.getMemberAtDataIdx(0);
		OlapMember second = level.getMemberAtDataIdx(1);

		OlapKeyOnlyMemoryLevelMember handler = new OlapKeyOnlyMemoryLevelMember(level, OlapBuilderInputType.STRING);
		handler.addIndex(first, "abc", OlapMemberKey.create(OlapBuilderInputType.STRING, "abc"), null, -1, null);
		handler.addIndex(second, "ABC", OlapMemberKey.create(OlapBuilderInputType.STRING, "ABC"), null, -1, null);

		assertSame(first, handler.lookupMemberByKeyValue("abc"));
		assertSame(second, handler.lookupMemberByKeyValue("ABC"));
	}
}
