package rallemex.dorvefen.builder.model.impl.hierarchy;

/**
 * How hierarchy unique names are written: [Dimension].[Hierarchy], or [Hierarchy] alone.
 */
public enum OlapBuilderHierarchyUniqueNameStyle {
    IncludeDimensionName,
    ExcludeDimensionName
}
