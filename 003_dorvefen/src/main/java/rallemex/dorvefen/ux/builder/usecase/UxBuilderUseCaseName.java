package rallemex.dorvefen.ux.builder.usecase;

import rallemex.dorvefen.ux.common.usecase.UxUseCaseName;

/**
 * Use cases of the schema builder application.
 */
public enum UxBuilderUseCaseName implements UxUseCaseName {

    /**
     * Declaration order here is not the menu order. UxBuilderUseCaseRepository assigns each page's
     * position explicitly.
     */
    BuilderHome,

    // schema
    SchemaHome,
    SchemaProps,
    SchemaDefRevisions,
    StructureOverview,
    SemanticLayer,
    Measures,
    Perspectives,
    SchemaScript,
    SchemaLocalization,
    SchemaColors,

    // data
    DataSources,
    DataTables,
    DataViews,
}
