package rallemex.dorvefen.ux.builder.usecase;

import rallemex.dorvefen.ux.builder.UxSchemaBuilderQueryMeta;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.builder.queries.colors.UxSchemaColorsQueryMeta;
import rallemex.dorvefen.ux.builder.queries.datasource.UxDataSourcesQueryMeta;
import rallemex.dorvefen.ux.builder.queries.datatable.UxDataTablesQueryMeta;
import rallemex.dorvefen.ux.builder.queries.dataview.UxDataViewsQueryMeta;
import rallemex.dorvefen.ux.builder.queries.init.UxBuilderHomeQueryMeta;
import rallemex.dorvefen.ux.builder.queries.init.UxSchemaBuilderHomeQueryMeta;
import rallemex.dorvefen.ux.builder.queries.localization.UxSchemaLocalizationQueryMeta;
import rallemex.dorvefen.ux.builder.queries.measures.UxMeasuresQueryMeta;
import rallemex.dorvefen.ux.builder.queries.perspective.UxPerspectivesQueryMeta;
import rallemex.dorvefen.ux.builder.queries.revisions.UxSchemaDefRevisionsQueryMeta;
import rallemex.dorvefen.ux.builder.queries.schema.UxSchemaPropsQueryMeta;
import rallemex.dorvefen.ux.builder.queries.script.UxSchemaScriptQueryMeta;
import rallemex.dorvefen.ux.builder.queries.semanticlayer.UxSemanticLayerQueryMeta;
import rallemex.dorvefen.ux.builder.queries.structure.UxStructureOverviewQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.usecase.repository.UxUseCaseRepository;

import org.jetbrains.annotations.Nullable;

/**
 * Use cases of the builder: its home page and, for the schema being edited, the pages of that
 * schema definition (in menu order).
 */
public class UxBuilderUseCaseRepository extends UxUseCaseRepository {

    /**
     * With a null schemaId only BuilderHome is registered, because the schema pages need an id to
     * build their URLs and actions.
     */
    public UxBuilderUseCaseRepository(UxQueryContext queryContext, @Nullable UxSchemaId schemaId) {
        super(queryContext);

        register(UxBuilderUseCaseName.BuilderHome, UxBuilderHomeQueryMeta.BuilderHome);

        if (schemaId != null) {
            // Positions run from 0 to 12 in call order. DataSources is third (order 2) even though
            // it is declared near the end of UxBuilderUseCaseName. Insert a new page at its menu
            // place in this list.
            int order = 0;
            registerForSchema(UxBuilderUseCaseName.SchemaHome, UxSchemaBuilderHomeQueryMeta.BuilderHomeS, schemaId, order++);
            registerForSchema(UxBuilderUseCaseName.SchemaProps, UxSchemaPropsQueryMeta.SchemaProps, schemaId, order++);
            registerForSchema(UxBuilderUseCaseName.DataSources, UxDataSourcesQueryMeta.DataSources, schemaId, order++);
            registerForSchema(UxBuilderUseCaseName.DataTables, UxDataTablesQueryMeta.DataTables, schemaId, order++);
            registerForSchema(UxBuilderUseCaseName.DataViews, UxDataViewsQueryMeta.DataViews, schemaId, order++);
            registerForSchema(UxBuilderUseCaseName.SemanticLayer, UxSemanticLayerQueryMeta.SemanticLayer, schemaId, order++);
            registerForSchema(UxBuilderUseCaseName.StructureOverview, UxStructureOverviewQueryMeta.StructureOverview, schemaId, order++);
            registerForSchema(UxBuilderUseCaseName.Measures, UxMeasuresQueryMeta.Measures, schemaId, order++);
            registerForSchema(UxBuilderUseCaseName.Perspectives, UxPerspectivesQueryMeta.Perspectives, schemaId, order++);
            registerForSchema(UxBuilderUseCaseName.SchemaScript, UxSchemaScriptQueryMeta.SchemaScript, schemaId, order++);
            registerForSchema(UxBuilderUseCaseName.SchemaLocalization, UxSchemaLocalizationQueryMeta.SchemaLocalization, schemaId, order++);
            registerForSchema(UxBuilderUseCaseName.SchemaColors, UxSchemaColorsQueryMeta.SchemaColors, schemaId, order++);
            // The last page takes order without incrementing because nothing reads it afterwards.
            // It gets 12.
            registerForSchema(UxBuilderUseCaseName.SchemaDefRevisions, UxSchemaDefRevisionsQueryMeta.SchemaDefRevisions, schemaId, order);
        }
    }

    /**
     * Binds both the query URL and the actions to this schema, so every page works on the schema
     * being edited.
     */
    private void registerForSchema(UxBuilderUseCaseName name, UxSchemaBuilderQueryMeta meta, UxSchemaId schemaId, int order) {
        register(name, meta, meta.createQueryUrl(schemaId), meta.createActions(queryContext, schemaId), order);
    }

    @Override
    protected String getType() {
        return "builder";
    }
}
