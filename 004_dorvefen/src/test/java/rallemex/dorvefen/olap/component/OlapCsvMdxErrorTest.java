package rallemex.dorvefen.olap.component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The MDX errors of a SELECT on the "Sales" schema: unknown names. The fixture's engine sets
 * mdxEvalUnknownMemberError, so an unknown member is an error, not an empty set.
 */
class OlapCsvMdxErrorTest {

	@BeforeAll
	static void load() throws Exception {
		OlapCsvSalesFixture fixture = OlapCsvSalesFixture.get();
		OlapCsvMdxTest.context = fixture.newRequestContext();
		OlapCsvMdxTest.schema = fixture.engine.getAuthorizedSchema(OlapCsvMdxTest.context, DorveFenSchemaAccessLockMode.NONE, OlapCsvSalesFixture.SCHEMA);
	}

	static Object errorCode(String mdx) {
		final OlapResStatementDataSet result = OlapCsvMdxTest.run(mdx);
		assertTrue(result.isError(), mdx);
		return result.getException().getError().getCode();
	}

	@Test
	void unknownFunction() {
		assertEquals(OlapErrorCode.CUBE_UNKNOWN_FUNCTION,
				errorCode("SELECT [Measures].[Amount] ON 0, FooBar([Geo].[Geo].[City].AllMembers) ON 1 FROM [Sales]"));
	}

	@Test
	void unknownMemberOnAxisAndInSlicer() {
		assertEquals(OlapErrorCode.UNKNOWN_ENTITY, errorCode("SELECT [Measures].[Amount] ON 0, {[Geo].[Geo].[Europe].[Rome]} ON 1 FROM [Sales]"));
		assertEquals(OlapErrorCode.UNKNOWN_ENTITY, errorCode("SELECT [Measures].[Amount] ON 0 FROM [Sales] WHERE [Geo].[Geo].[Europe].[Rome]"));
	}
}
