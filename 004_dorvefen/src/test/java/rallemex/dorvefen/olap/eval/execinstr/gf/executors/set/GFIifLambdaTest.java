package rallemex.dorvefen.olap.eval.execinstr.gf.executors.set;

import org.junit.jupiter.api.Test;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The IIF lambda, evaluated for one tuple.
 */
class GFIifLambdaTest {

	static GFLambda constant(OlapScalarEntity value) {
		return new GFLambda(null) {
			@Override
			protected OlapScalarEntity evaluate() {
				return value;
			}
		};
	}

	@Test
	void nullConditionGivesTheOtherwiseValue() {
		OlapNumericEntity two = new OlapNumericEntity(2L);
		GFIifLambda iif = new GFIifLambda(null, null, constant(OlapEmptyEntity.INSTANCE), constant(new OlapNumericEntity(1L)), constant(two));
		assertSame(two, iif.evaluate());
	}
}
