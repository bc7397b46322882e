package rallemex.dorvefen.ux.builder.queries.facts;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.builder.UxBuilderQueryMeta;
import rallemex.dorvefen.ux.builder.UxSchemaBuilderQueryMeta;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.action.UxActionPerformed;
import rallemex.dorvefen.ux.common.field.UxField;
import rallemex.dorvefen.ux.common.field.UxFieldMeta;
import rallemex.dorvefen.ux.common.field.UxFieldTypes;
import rallemex.dorvefen.ux.common.field.UxFieldValue;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;
import rallemex.dorvefen.ux.builder.queries.schema.UxSchemaDefOperationQuery;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;

import java.util.ArrayList;
import java.util.Map;
import rallemex.dorvefen.ux.common.reply.UxAttachmentExReply;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import com.opencsv.CSVWriter;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Downloads (CSV) the links of every measure group to the dimensions.
 */
@SuppressWarnings("unused")
public class UxDownloadLinksOverviewQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * Shared instance; the query is registered under the DownloadLinksOverview query name.
     */
    public static final UxDownloadLinksOverviewQueryMeta DownloadLinksOverview = new UxDownloadLinksOverviewQueryMeta();

    protected UxDownloadLinksOverviewQueryMeta() {
        super(UxConsoleConstants.QueryName.DownloadLinksOverview);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // Read only: the schema is read under its lock and never changed.
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) -> service.readSchema(id, (lock, schema) -> {
            StringWriter csv = new StringWriter();
            CSVWriter writer = new CSVWriter(csv);
            // Header names match the columns of the FactsLinksOverview table, so the download and
            // the table show the same fields.
            writer.writeNext(new String[]{"measureGroup", "cube", "dimension", "linkType", "factColumns", "dimensionColumns"});
            // A measure group whose dimension map is null adds no row. Rows follow the map's
            // iteration order.
            schema.forEachMeasureGroups(lock, facts -> {
                Map<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef> links = facts.measureGroup.getDimensionMap();
                if (links != null) {
                    for (Map.Entry<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef> link : links.entrySet()) {
                        IOlapBuilderDataViewLinksDef def = link.getValue();
                        // The column lists use UxFactsLinksOverviewQueryMeta.columnNames, so both
                        // views join them the same way, e.g. "a, b".
                        writer.writeNext(new String[]{facts.measureGroup.getName(), facts.cube.getName(), link.getKey().getName(), String.valueOf(def.getType()),
                            UxFactsLinksOverviewQueryMeta.columnNames(def.getFromColumns()), UxFactsLinksOverviewQueryMeta.columnNames(def.getToColumns())});
                    }
                }
            });
            // Flush before reading the buffer, or rows still held by the CSV writer would be
            // missing from the file. A write failure is returned as a FILE_IO_ERROR reply rather
            // than thrown.
            try {
                writer.flush();
            } catch (IOException ex) {
                return UxReply.error(context, CdError.create(UxErrorCode.FILE_IO_ERROR, ex.getMessage()));
            }
            // The text is captured once, and the attachment callback only writes its UTF-8 bytes.
            // A schema named "sales" downloads as "sales-links.csv".
            String content = csv.toString();
            return new UxAttachmentExReply(schema.getName() + "-links.csv", "text/csv", out -> out.write(content.getBytes(StandardCharsets.UTF_8)));
        }));
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, DownloadLinksOverview, schemaId)
            .build();
    }

    /**
     * The reply is sent as an attached file, as UxAttachmentExReply above produces.
     */
    @Override
    public boolean isReplyAttached() {
        return true;
    }
}
