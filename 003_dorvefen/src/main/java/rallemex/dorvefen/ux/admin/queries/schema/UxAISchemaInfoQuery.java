package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.table.UxPropertyTableReplyPayload;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableRow;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.List;

/**
 * The structure of a loaded schema as an AI assistant needs it to write MDX: its cubes with their
 * measures, hierarchies and levels (MDX unique names).
 */
public class UxAISchemaInfoQuery extends UxAbstractSchemaQuery {

  private final String schemaName;

  protected UxAISchemaInfoQuery(UxQueryMeta meta, OlapRequestId requestId, String schemaName) {
    super(meta, requestId);
    this.schemaName = schemaName;
  }

  @Override
  public String getSchemaName() {
    return schemaName;
  }

  @Override
  public DorveFenSchemaAccessLockMode getSchemaAccessLockMode() {
    // Reads only. The same READ mode is passed when fetching the schema below.
    return DorveFenSchemaAccessLockMode.READ;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    OlapEngineRequestContext context = queryContext.getOlapEngineRequestContext();
    OlapSchema schema = queryContext.getOlapEngineComponent().getAuthorizedSchema(context, DorveFenSchemaAccessLockMode.READ, schemaName);
    // A null schema, whatever the reason, is answered with FILE_NOT_FOUND carrying the schema
    // name.
    if (schema == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_NOT_FOUND, schemaName));
    }
    // Every unique name below is built with this one name context of the request.
    OlapNameContext names = context.getNameContext();
    UxBabylonService babylon = queryContext.getUxBabylonService();
    UxTableHeaders header = UxTableHeaders.create(babylon, "property", "value");
    List<UxTableRow> rows = new ArrayList<>();
    // The rows form a flat property/value list: the schema first, then each cube followed by its
    // measures, hierarchies and levels. The value column gives the kind. Order matters, since a
    // row's owner is only known from the cube or hierarchy row before it.
    rows.add(UxTableRow.createAsPreValue("schema", schema.getName()));
    for (OlapCube cube : schema.getCubes()) {
      rows.add(UxTableRow.createAsPreValue(cube.getUniqueName(names), "cube"));
      for (OlapMeasureMember measure : cube.getMeasuresDimension().getMeasureMembers(null)) {
        rows.add(UxTableRow.createAsPreValue(measure.getUniqueName(names), "measure"));
      }
      for (OlapDimension dimension : cube.getDimensions()) {
        // Compared by identity. The measures dimension is already listed as measures above, so it
        // is not listed again as hierarchies and levels.
        if (dimension == cube.getMeasuresDimension()) {
          continue;
        }
        for (OlapHierarchy hierarchy : dimension.getHierarchies()) {
          rows.add(UxTableRow.createAsPreValue(hierarchy.getUniqueName(names), "hierarchy"));
          for (OlapLevel level : hierarchy.getLevels()) {
            rows.add(UxTableRow.createAsPreValue(level.getUniqueName(names), "level"));
          }
        }
      }
    }
    // Built with new options rather than client ones, as this query takes no table options.
    UxTable table = UxTable.create(UxTableOptions.create(), header, rows);
    return UxReply.success(new UxPropertyTableReplyPayload(table));
  }
}
