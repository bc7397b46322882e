/*
 * Admin query that lists the installed reporting versions as a table with four columns: version,
 * active flag, a path linked into the web docs, and row actions. When reporting is not kept in
 * docs, it returns the reportingExternal message instead of a table. The active version is listed
 * first, and each row offers delete, plus restore on inactive versions, whenever the matching meta
 * returns an action. The reply is tagged with the Reporting use case.
 */
package rallemex.dorvefen.ux.admin.queries.reporting;

import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsReportingVersion;
import rallemex.dorvefen.gwt.server.reporting.repository.docs.OlapDocsActualRepository;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.queries.docs.UxDocsQueryMeta;
import rallemex.dorvefen.ux.admin.queries.docs.UxDocsRepositoryType;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableCell;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableRow;
import rallemex.dorvefen.ux.common.table.UxTableWithUseCasesReplyPayload;
import rallemex.dorvefen.ux.common.usecase.UxUseCase;
import rallemex.dorvefen.ux.common.usecase.UxUseCaseBuilder;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UxReportingQuery extends UxAdminQuery {
    /**
     * Passed unchanged to UxTable.create; may be null.
     */
    @Nullable
    private final UxTableOptions tableOptions;

    protected UxReportingQuery(UxQueryMeta meta,
                               OlapRequestId requestId,
                               @Nullable UxTableOptions tableOptions) {
        super(meta, requestId);

        this.tableOptions = tableOptions;
    }

    @Override
    protected UxReply executeQuery(UxQueryContext queryContext) {
        if (!UxReportingHelper.isReportingInDocs(queryContext)) {
            return UxReply.message(queryContext, "reportingExternal");
        }

        UxBabylonService babylon = queryContext.getUxBabylonService();
        UxTableHeaders header = UxTableHeaders.create(babylon,
                "version",
                "active",
                "path",
                "action"
        );

        List<UxTableRow> rows = new ArrayList<>();
        OlapDocsActualRepository repository = queryContext.getDocsRepository();
        IOlapDocsRequestContext repReqCtxt = queryContext.createRepositoryContext();
        // This list is sorted in place below.
        List<OlapDocsReportingVersion> versions = repository.getInstalledReportingVersions(repReqCtxt);

        // active version first, then by version descending
        versions.sort((o1, o2) -> {
            // Boolean.compare(true, false) is 1; negating it puts active versions before inactive
            // ones.
            int cmp = -Boolean.compare(o1.active, o2.active);

            if (cmp != 0) {
                return cmp;
            }

            // Versions are compared as text, ignoring case, in descending order. Because the
            // comparison is lexical, 9.0 is placed before 10.0.
            return -o1.version.compareToIgnoreCase(o2.version);
        });

        for (OlapDocsReportingVersion version : versions) {
            rows.add(createRow(queryContext, version));
        }

        UxTable table = UxTable.create(tableOptions, header, rows);

        return UxReply.success(new UxTableWithUseCasesReplyPayload(table));
    }

    /**
     * Builds one four-cell row. The version text comes first, then a translated yes or no for the
     * active flag, then the path with its use case, then the actions cell.
     */
    private static UxTableRow createRow(UxQueryContext context, OlapDocsReportingVersion version) {
        UxBabylonService babylon = context.getUxBabylonService();
        List<UxTableCell> cells = new ArrayList<>();

        cells.add(new UxTableCell(version.version));
        cells.add(new UxTableCell(version.active ? babylon.translate("yesL") : babylon.translate("noL")));
        // The path cell carries a use case built for this path in the web-docs repository.
        UxUseCase useCase = UxDocsQueryMeta.createUseCase(context, UxDocsRepositoryType.WEB_DOCS, OlapPath.createFromSimplePath(version.path));
        cells.add(new UxTableCell(version.path, useCase));

        List<UxAction> actions = new ArrayList<>();

        // Active versions get only delete, while inactive ones also get restore. Either meta may
        // return null, and null actions are left out.
        if (version.active) {
            UxAction delete = UxReportingDeleteQueryMeta.createAction(context, version.version, version.path);

            if (delete != null) {
                actions.add(delete);
            }
        } else {
            UxAction delete = UxReportingDeleteQueryMeta.createAction(context, version.version, version.path);
            UxAction restoreTo = UxReportingRestoreBackupQueryMeta.createAction(context, version.version, version.path);

            if (delete != null) {
                actions.add(delete);
            }

            if (restoreTo != null) {
                actions.add(restoreTo);
            }
        }

        // When no action is left, an empty-text cell keeps the row at four cells, matching the
        // header.
        if (!actions.isEmpty()) {
            cells.add(new UxTableCell(null, null, null, null, null, actions));
        } else {
            cells.add(new UxTableCell(""));
        }

        return new UxTableRow(cells);
    }

    /**
     * Attaches the Reporting use case built from UxReportingQueryMeta.Reporting to the reply.
     */
    @Override
    protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
        UxUseCase uc = new UxUseCaseBuilder(queryContext, UxReportingQueryMeta.Reporting)
                .withId(UxAdminUseCaseName.Reporting)
                .build(true);
        reply.withUseCase(uc);
    }
}
