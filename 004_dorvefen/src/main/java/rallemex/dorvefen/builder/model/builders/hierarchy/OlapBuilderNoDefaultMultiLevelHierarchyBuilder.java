package rallemex.dorvefen.builder.model.builders.hierarchy;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderMultiLevelHierarchy;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;

/**
 * Builds a non default hierarchy of a multi-level dimension: its members are linked to the base
 * members read from the same rows.
 */
public class OlapBuilderNoDefaultMultiLevelHierarchyBuilder extends OlapBuilderBaseMultilevelHierarchyBuilder<OlapBuilderMultiLevelHierarchy> {

	/**
	 * Adds no behaviour of its own: everything comes from the multi-level base builder, typed to
	 * the multi-level hierarchy definition.
	 */
	public OlapBuilderNoDefaultMultiLevelHierarchyBuilder(OlapBuilderContext context, OlapDimension olapDimension, OlapBuilderMultiLevelHierarchy hierarchyDef) {
		super(context, olapDimension, hierarchyDef);
	}
}
