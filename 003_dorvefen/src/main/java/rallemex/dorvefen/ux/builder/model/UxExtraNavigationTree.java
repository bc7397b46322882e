package rallemex.dorvefen.ux.builder.model;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.ux.UxSerializable;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.builder.queries.dimension.UxDimensionQueryMeta;
import rallemex.dorvefen.ux.builder.queries.facts.UxMeasureGroupQueryMeta;
import rallemex.dorvefen.ux.builder.queries.hierarchy.UxHierarchyQueryMeta;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.url.UxUrl;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The entities listed below the current builder page in the navigation: the dimensions (and
 * their hierarchies) of the semantic layer, the measure groups of the measures page.
 */
@SuppressWarnings({"unused", "unchecked"})
public class UxExtraNavigationTree implements UxSerializable {

	// Children is null for leaves (hierarchies, measure groups) and a list for dimensions, empty
	// when a dimension has no hierarchy.
	public static class Node implements UxSerializable {
		private final String caption;
		private final UxUrl url;
		@Nullable
		private final List<Node> children;

		public Node(String caption, UxUrl url, @Nullable List<Node> children) {
			this.caption = caption;
			this.url = url;
			this.children = children;
		}
	}

	private final List<Node> nodes;

	public UxExtraNavigationTree(List<Node> nodes) {
		this.nodes = nodes;
	}

	public static UxExtraNavigationTree createForSemanticLayer(UxQueryContext context, UxSchemaId schemaId) throws UxBuilderSchemaServiceException {
		// Built inside readSchema, so the definition is read under the lock and the tree is the
		// callback's result.
		return context.getPersistentSchemaService().readSchema(schemaId, (lock, schema) -> {
			List<Node> nodes = new ArrayList<>();
			schema.forEachDimension(lock, dimension -> {
				// A dimension name has one part. The hierarchy name below repeats the dimension
				// name first, matching the getter order of UxBuilderHierarchyUniqueName.
				UxBuilderDimensionUniqueName dimensionName = new UxBuilderDimensionUniqueName(dimension.getId(), List.of(dimension.getName()));
				List<Node> hierarchies = new ArrayList<>();
				// getHierarchies is raw, hence the unchecked cast.
				for (IOlapBuilderHierarchyDef hierarchy : (List<IOlapBuilderHierarchyDef>) dimension.getHierarchies()) {
					UxBuilderHierarchyUniqueName hierarchyName = new UxBuilderHierarchyUniqueName(hierarchy.getUUID(), List.of(dimension.getName(), hierarchy.getName()));
					hierarchies.add(new Node(hierarchy.getName(), UxHierarchyQueryMeta.Hierarchy.createQueryUrl(schemaId, hierarchyName), null));
				}
				nodes.add(new Node(dimension.getName(), UxDimensionQueryMeta.Dimension.createQueryUrl(schemaId, dimensionName), hierarchies));
			});
			return new UxExtraNavigationTree(nodes);
		});
	}

	public static UxExtraNavigationTree createForMeasures(UxQueryContext context, UxSchemaId schemaId) throws UxBuilderSchemaServiceException {
		// One flat level: measure groups from all cubes, in cube order, none with children.
		return context.getPersistentSchemaService().readSchema(schemaId, (lock, schema) -> {
			List<Node> nodes = new ArrayList<>();
			schema.forEachMeasureGroups(lock, facts -> {
				UxBuilderMeasureGroupUniqueName name = new UxBuilderMeasureGroupUniqueName(facts.measureGroup.getUUID(),
					List.of(facts.cube.getName(), facts.measureGroup.getName()));
				// The caption joins both names, e.g. "Sales / Facts". The cube name is needed
				// because group names may repeat across cubes.
				nodes.add(new Node(facts.cube.getName() + " / " + facts.measureGroup.getName(),
					UxMeasureGroupQueryMeta.MeasureGroup.createQueryUrl(schemaId, name), null));
			});
			return new UxExtraNavigationTree(nodes);
		});
	}
}
