/*
 * Builds the runtime dimension for one dimension definition, choosing a time dimension or a plain
 * dimension and setting its indexing flags. The singleton holds no state, so one shared instance
 * serves every caller.
 */
package rallemex.dorvefen.builder.model.entityfactory;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.special.time.OlapTimeDimension;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;
import rallemex.dorvefen.olap.schema.OlapSchema;

@CdThreadSupport(CdThreadSupportLevel.IMMUTABLE)
public final class OlapDimensionFactory {
	private static final OlapDimensionFactory INSTANCE = new OlapDimensionFactory();

	private OlapDimensionFactory() {
	}

	public static OlapDimensionFactory getInstance() {
		return INSTANCE;
	}

	public OlapDimension create(final OlapSchema schema, final IOlapFactListFactory listFactory, IOlapBuilderDimensionDef dimensionDef, final int dimensionIndex) {
		final String dimensionName = dimensionDef.getName();

		final OlapDimension dimension;
		// The time check comes first, so a time dimension gets the definition's fact-indexing and
		// range flags exactly as given.
		if (dimensionDef.isTimeDimension())
			dimension = new OlapTimeDimension(dimensionDef, schema, listFactory, dimensionIndex, dimensionName, dimensionDef.isDefaultTimeDimension(), dimensionDef.isFactIndexing(), dimensionDef.isIndexingByRange());
		else
			if (!dimensionDef.isFactIndexing()) {
				// Without fact indexing, range indexing is forced off: a definition with
				// isIndexingByRange true and isFactIndexing false still yields false, false.
				dimension = new OlapDimension(dimensionDef, schema, listFactory, dimensionIndex, false, dimensionName, false);
			}
			else
				dimension = new OlapDimension(dimensionDef, schema, listFactory, dimensionIndex, true, dimensionName, dimensionDef.isIndexingByRange());

		return dimension;
	}
}
