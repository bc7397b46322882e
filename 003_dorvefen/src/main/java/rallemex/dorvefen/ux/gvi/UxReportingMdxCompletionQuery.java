/*
 * Produces MDX code-completion suggestions for an MDX text and cursor offset, optionally scoped to
 * a schema and cube. executeQuery first builds a completion context from the schema and cube
 * names. It then calls OlapCodeCompletion with maxCount, the current permissions and the name
 * context, and maps each suggestion to a completion/caption pair in the reply. When a schema name
 * is set the query declares a READ schema access lock; otherwise it declares none.
 */
package rallemex.dorvefen.ux.gvi;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.naming.OlapRequestNamesContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.dorvefen.olap.goodies.codecompletion.OlapCodeCompletion;
import rallemex.dorvefen.olap.goodies.codecompletion.OlapCodeCompletionContextInfo;
import rallemex.dorvefen.olap.goodies.codecompletion.OlapCodeCompletionCubeContextInfo;
import rallemex.dorvefen.olap.goodies.codecompletion.OlapCodeCompletionSuggestion;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.mdx.queries.completion.result.UxMdxCompletion;
import rallemex.dorvefen.ux.mdx.queries.completion.result.UxMdxSuggestion;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * Query to generate a list of suggestions for MDX code completion.
 * <p>
 * Replies an {@link UxMdxCompletion} holding the {@link UxMdxSuggestion} list.
 */
public class UxReportingMdxCompletionQuery extends UxQuery {
  private final int maxCount;
  private final String mdx;
  private final int offset;
  @Nullable private final String schemaName;
  @Nullable private final String cubeName;

  protected UxReportingMdxCompletionQuery(UxQueryMeta meta, OlapRequestId requestId, int maxCount, String mdx,
      int offset, @Nullable String schemaName, @Nullable String cubeName) {
    super(meta, requestId);
    this.maxCount = maxCount;
    this.mdx = mdx;
    this.offset = offset;
    // Empty names are normalized to null, so getSchemaName, the lock mode and setupContextInfo
    // treat an empty string exactly like an absent name.
    this.schemaName = CdStringUtils.isEmpty(schemaName) ? null : schemaName;
    this.cubeName = CdStringUtils.isEmpty(cubeName) ? null : cubeName;
  }

  @Nullable
  @Override
  public String getSchemaName() {
    return schemaName;
  }

  @Override
  public DorveFenSchemaAccessLockMode getSchemaAccessLockMode() {
    return schemaName != null ? DorveFenSchemaAccessLockMode.READ : DorveFenSchemaAccessLockMode.NONE;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    OlapEngineRequestContext engineRequestContext = queryContext.getOlapEngineRequestContext();
    OlapRequestNamesContext nameContext = engineRequestContext.getNameContext();

    OlapCodeCompletionContextInfo contextInfo = setupContextInfo(engineRequestContext);

    List<OlapCodeCompletionSuggestion> options = OlapCodeCompletion
        .getSuggestions(engineRequestContext.getCurrentPermissions(), nameContext, maxCount, contextInfo, mdx, offset);
    // Only the completion text and caption of each suggestion reach the reply, in the order
    // returned.
    List<UxMdxSuggestion> suggestions = options.stream()
        .map(option -> new UxMdxSuggestion(option.getCompletion(), option.getCaption()))
        .collect(Collectors.toList());

    return UxReply.actionSuccess(new UxMdxCompletion(suggestions));
  }

  /**
   * Resolves the optional schema and cube. With no schema name both stay null, and if the
   * authorized-schema lookup returns null the cube stays null too. The cube is looked up only once
   * a schema has been resolved, using that schema's permissions from the request context.
   */
  private OlapCodeCompletionContextInfo setupContextInfo(OlapEngineRequestContext engineRequestContext) {
    OlapSchema schema;
    OlapCube cube;
    if (schemaName != null) {
      OlapEngineComponent olapEngine = engineRequestContext.getOlapEngineComponent();
      // Uses the same READ mode that getSchemaAccessLockMode declares when a schema name is set.
      schema = olapEngine.getAuthorizedSchema(engineRequestContext, DorveFenSchemaAccessLockMode.READ, schemaName);
      if (schema != null) {
        IOlapSchemasPermission schemasPermissions = engineRequestContext.getSchemasPermissions();
        IOlapSchemaPermission schemaPermissions = schemasPermissions
            .getSchemaPermissions(engineRequestContext, schema, true);
        // cubeName may still be null here; it is passed on as is.
        cube = schema.lookupCubeByName(schemaPermissions, engineRequestContext.getNameContext(), cubeName);
      } else {
        cube = null;
      }
    } else {
      schema = null;
      cube = null;
    }

    // A cube context info is built in every case, even when schema and cube are both null.
    return new OlapCodeCompletionCubeContextInfo(engineRequestContext, schema, cube);
  }
}
