package rallemex.dorvefen.ux.builder.queries.dimension;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.common.OlapMemberChildren;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.ux.builder.UxSchemaBuilderQuery;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableCell;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableReplyPayload;
import rallemex.dorvefen.ux.common.table.UxTableRow;

import java.util.ArrayList;
import java.util.List;

/**
 * The root members of the hierarchies of a dimension of the loaded schema (the schema built from
 * the definition): name, unique name and children count of each.
 */
public class UxDimensionMembersQuery extends UxSchemaBuilderQuery {

    /**
     * This name is matched against dimension names of the loaded schema, not against ids.
     */
    private final String dimensionName;
    /**
     * This is the cap on root members listed per hierarchy. A value of 0 or less gives no rows.
     */
    private final int maxCount;

    public UxDimensionMembersQuery(UxQueryMeta meta, OlapRequestId requestId, UxSchemaId schemaId, String dimensionName, int maxCount) {
        super(meta, requestId, schemaId);
        this.dimensionName = dimensionName;
        this.maxCount = maxCount;
    }

    @Override
    public DorveFenSchemaAccessLockMode getSchemaAccessLockMode() {
        // Listing members only reads the schema, so the READ lock is enough.
        return DorveFenSchemaAccessLockMode.READ;
    }

    @Override
    protected UxReply executeQueryForPersistentSchema(UxQueryContext queryContext) throws UxBuilderSchemaServiceException {
        // The schema name comes from the id when the id has one. Otherwise it is read from the
        // persistent schema definition first.
        String schemaName = schemaId.schemaName != null ? schemaId.schemaName
            : queryContext.getPersistentSchemaService().readSchema(schemaId, (lock, schema) -> schema.getName());
        OlapEngineRequestContext engineContext = queryContext.getOlapEngineRequestContext();
        // The loaded schema is fetched with authorization and a READ lock. A null result, whether
        // the schema is missing or not authorized, is answered with BUILDER_MODEL_NOT_FOUND naming
        // the schema.
        OlapSchema schema = engineContext.getOlapEngineComponent().getAuthorizedSchema(engineContext, DorveFenSchemaAccessLockMode.READ, schemaName);
        if (schema == null) {
            return UxReply.error(queryContext, CdError.create(UxErrorCode.BUILDER_MODEL_NOT_FOUND, "schema", schemaName));
        }
        OlapNameContext nameContext = engineContext.getNameContext();
        OlapDimension dimension = null;
        // Every dimension is visited, and names are compared exactly in the request's name
        // context. If two dimensions share the name, the last one is kept.
        for (OlapDimension each : schema.getDimensions()) {
            if (dimensionName.equals(each.getName(nameContext))) {
                dimension = each;
            }
        }
        if (dimension == null) {
            return UxReply.error(queryContext, CdError.create(UxErrorCode.BUILDER_MODEL_NOT_FOUND, "dimension", dimensionName));
        }
        List<UxTableRow> rows = new ArrayList<>();
        for (OlapHierarchy hierarchy : dimension.getHierarchies()) {
            OlapMemberChildren members = hierarchy.getRootMembers();
            // The cap applies per hierarchy. For example, with maxCount 2, a hierarchy of 5 root
            // members yields 2 rows and one of 1 yields 1 row.
            for (int mm = 0; mm < members.size() && mm < maxCount; mm++) {
                OlapMember member = members.get(mm);
                List<UxTableCell> cells = new ArrayList<>();
                cells.add(new UxTableCell(hierarchy.getName(nameContext)));
                cells.add(new UxTableCell(member.getName(nameContext)));
                cells.add(new UxTableCell(member.getUniqueName(nameContext)));
                // The children count is sent both as text and as a numeric value.
                cells.add(new UxTableCell(String.valueOf(member.getChildrenCount())).withValue_(member.getChildrenCount()));
                rows.add(new UxTableRow(cells));
            }
        }
        // The header order must match the four cells added per row above.
        UxTableHeaders header = UxTableHeaders.create(queryContext.getUxBabylonService(), "hierarchy", "member", "uniqueName", "childrenCount");
        return UxReply.success(new UxTableReplyPayload(UxTable.create(null, header, rows), null));
    }
}
