package rallemex.dorvefen.ux.builder.queries.schema;

import rallemex.common.fs.CdVFileSystem;
import rallemex.dorvefen.olap.component.schemas.OlapSchemaFactoryInfo;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.builder.UxBuilderQuery;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.builder.queries.init.UxSchemaBuilderHomeQueryMeta;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableCell;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableMeta;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableRow;
import rallemex.dorvefen.ux.common.table.UxTableRowSearcher;
import rallemex.dorvefen.ux.common.table.UxTableSortType;
import rallemex.dorvefen.ux.common.table.UxTableWithUseCasesReplyPayload;
import rallemex.dorvefen.ux.common.usecase.UxUseCase;
import rallemex.dorvefen.ux.common.usecase.UxUseCaseBuilder;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The schema definitions of the user's tenant (name, group, file); each name opens the schema in
 * the builder. The search box matches the name, group and file.
 */
public class UxSchemaDefsQuery extends UxBuilderQuery {

    /**
     * Null when the request carried no table options. The first-page defaults built during
     * execution then supply every value.
     */
    @Nullable
    private final UxTableOptions tableOptions;

    public UxSchemaDefsQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable UxTableOptions tableOptions) {
        super(meta, requestId);
        this.tableOptions = tableOptions;
    }

    @Override
    protected UxReply executeQueryForPersistentSchema(UxQueryContext queryContext) throws UxBuilderSchemaServiceException {
        UxBabylonService babylon = queryContext.getUxBabylonService();
        // The header keys follow the order of the cells added to each row: name, group, file.
        UxTableHeaders header = UxTableHeaders.create(babylon, "schema", "group", "file");
        File cubes = queryContext.asRuntimeContext().getEngineDirectoriesResolved().getCubesDirectory();

        // The search compares the name, the group and the file's base name. The third column shows
        // the path relative to the cubes directory, and the search does not look at that path.
        UxTableRowSearcher<OlapSchemaFactoryInfo> searcher = new UxTableRowSearcher<>() {
            @Override
            public boolean isAccepting(OlapSchemaFactoryInfo row, String searchText) {
                return isContaining(searchText, row.getName(), row.getGroup(), row.getFile().getName());
            }
        };
        // Filtering runs before the default options are built, so the row count given to those
        // defaults is the filtered count, not the total.
        List<OlapSchemaFactoryInfo> infos = filter(tableOptions, searcher, null, queryContext.getPersistentSchemaService().getSchemaDefs());

        // Values missing from the request's options are filled from the defaults: first page,
        // sorted ascending on "schema", sized for the filtered rows.
        UxTableOptions options = UxTableOptions.extendWithMissings(tableOptions,
            UxTableOptions.createForFirstPageWithDefaults(queryContext.getApi(), "schema", UxTableSortType.asc, infos.size()));

        List<UxTableRow> rows = new ArrayList<>();
        for (OlapSchemaFactoryInfo info : infos) {
            // This relative path is the displayed file, part of the schema id, and part of the
            // use-case id. Two definitions with the same name in different files therefore stay
            // distinct.
            String file = CdVFileSystem.toRelativePath(cubes, info.getFile()).getPath();
            UxSchemaId schemaId = new UxSchemaId(info.getName(), file);
            // The use-case id is the builder-home query name, then "-", then the relative file.
            UxUseCase useCase = new UxUseCaseBuilder(queryContext, UxSchemaBuilderHomeQueryMeta.BuilderHomeS)
                .withId(UxSchemaBuilderHomeQueryMeta.BuilderHomeS.queryName().name() + "-" + file)
                .withCaption(info.getName())
                .withUrl(UxSchemaBuilderHomeQueryMeta.BuilderHomeS.createQueryUrl(schemaId))
                .build(true);
            List<UxTableCell> cells = new ArrayList<>();
            // Only the name cell carries the use case, so only the name opens the schema in the
            // builder.
            cells.add(new UxTableCell(info.getName(), useCase));
            cells.add(new UxTableCell(info.getGroup()));
            cells.add(new UxTableCell(file));
            rows.add(new UxTableRow(cells));
        }
        UxTable table = UxTable.create(options, header, rows);
        return UxReply.success(new UxTableWithUseCasesReplyPayload(new UxTableMeta(true, null), table));
    }
}
