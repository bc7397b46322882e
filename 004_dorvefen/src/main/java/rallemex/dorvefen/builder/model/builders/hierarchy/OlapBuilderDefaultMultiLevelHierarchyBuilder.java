package rallemex.dorvefen.builder.model.builders.hierarchy;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderMultiLevelHierarchy;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;

/**
 * Builds the default (base) hierarchy of a multi-level dimension: its last level members are the
 * ones facts are linked to.
 */
public class OlapBuilderDefaultMultiLevelHierarchyBuilder extends OlapBuilderBaseMultilevelHierarchyBuilder<OlapBuilderMultiLevelHierarchy> {

	/**
	 * Adds nothing to the base builder. It only fixes the hierarchy definition type to
	 * OlapBuilderMultiLevelHierarchy.
	 */
	public OlapBuilderDefaultMultiLevelHierarchyBuilder(OlapBuilderContext context, OlapDimension olapDimension, OlapBuilderMultiLevelHierarchy hierarchyDef) {
		super(context, olapDimension, hierarchyDef);
	}
}
