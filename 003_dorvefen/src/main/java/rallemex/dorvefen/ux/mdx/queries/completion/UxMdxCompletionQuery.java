/*
 * Answers an MDX console request for code-completion suggestions at a cursor position. It first
 * picks a completion context, then asks OlapCodeCompletion for suggestions at that offset in the
 * MDX text, and finally keeps each suggestion's completion text and caption in the reply. The
 * constructor stores an empty schema name as null. That null then drives both the schema lock mode
 * and whether setupContextInfo loads a schema at all. Cell-properties completion never loads a
 * schema, even when a name is given.
 */
package rallemex.dorvefen.ux.mdx.queries.completion;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.naming.OlapRequestNamesContext;
import rallemex.dorvefen.olap.goodies.codecompletion.OlapCodeCompletion;
import rallemex.dorvefen.olap.goodies.codecompletion.OlapCodeCompletionCellPropertiesContextInfo;
import rallemex.dorvefen.olap.goodies.codecompletion.OlapCodeCompletionContextInfo;
import rallemex.dorvefen.olap.goodies.codecompletion.OlapCodeCompletionSchemaContextInfo;
import rallemex.dorvefen.olap.goodies.codecompletion.OlapCodeCompletionSuggestion;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.mdx.UxMdxConsoleQuery;
import rallemex.dorvefen.ux.mdx.queries.completion.result.UxMdxCompletion;
import rallemex.dorvefen.ux.mdx.queries.completion.result.UxMdxSuggestion;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class UxMdxCompletionQuery extends UxMdxConsoleQuery {
  private final UxMdxCompletionKind completionKind;
  private final int maxCount;
  private final @Nullable String schemaName;
  private final String mdx;
  private final int offset;

  protected UxMdxCompletionQuery(UxQueryMeta meta,
                                 OlapRequestId requestId,
                                 UxMdxCompletionKind completionKind,
                                 int maxCount,
                                 @Nullable String schemaName,
                                 String mdx,
                                 int offset) {
    super(meta, requestId);

    this.completionKind = completionKind;
    this.maxCount = maxCount;
    // Names that CdStringUtils.isEmpty reports as empty are stored as null, so later code tests
    // only for null. For example, "" yields lock mode NONE and a schema context with no schema.
    this.schemaName = CdStringUtils.isEmpty(schemaName) ? null : schemaName;
    this.mdx = mdx;
    this.offset = offset;
  }

  @Override
  public @Nullable String getSchemaName() {
    return schemaName;
  }

  @Override
  public DorveFenSchemaAccessLockMode getSchemaAccessLockMode() {
    // A READ lock is requested only when a schema is named, which matches the READ mode that
    // setupContextInfo passes to getAuthorizedSchema for the same name.
    return schemaName != null ? DorveFenSchemaAccessLockMode.READ : DorveFenSchemaAccessLockMode.NONE;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    final OlapEngineRequestContext engineRequestContext = queryContext.getOlapEngineRequestContext();
    final OlapRequestNamesContext nameContext = engineRequestContext.getNameContext();
    // The context must exist before the suggestion call, since it tells the completion engine
    // whether to suggest cell properties or schema-based names.
    final OlapCodeCompletionContextInfo contextInfo = setupContextInfo(engineRequestContext);
    // maxCount and offset are passed through unchanged. offset is a position inside the mdx
    // string, and maxCount caps the list the engine returns.
    final List<OlapCodeCompletionSuggestion> options = OlapCodeCompletion.getSuggestions(engineRequestContext.getCurrentPermissions(),
                                                                                        nameContext,
                                                                                        maxCount,
                                                                                        contextInfo,
                                                                                        mdx,
                                                                                        offset
    );
    // Only the completion text and caption of each engine suggestion reach the client. The list
    // keeps the engine's order.
    final List<UxMdxSuggestion> suggestions = options.stream()
      .map(option -> new UxMdxSuggestion(option.getCompletion(), option.getCaption()))
      .collect(Collectors.toList());

    return UxReply.actionSuccess(new UxMdxCompletion(suggestions));
  }

  /**
   * Builds a cell-properties context for the CELL_PROPERTIES kind, ignoring schemaName. Every
   * other kind gets a schema context, whose schema comes from getAuthorizedSchema under READ
   * access when a name is set, and is null otherwise.
   */
  private OlapCodeCompletionContextInfo setupContextInfo(OlapEngineRequestContext engineRequestContext) {
    if (completionKind == UxMdxCompletionKind.CELL_PROPERTIES) {
      return new OlapCodeCompletionCellPropertiesContextInfo(engineRequestContext);
    } else {
      final OlapSchema schema;
      if (schemaName != null) {
        final OlapEngineComponent olapEngine = engineRequestContext.getOlapEngineComponent();

        // The schema is fetched through the engine component with the request context, so the
        // lookup goes through the authorized-schema path rather than a plain name lookup.
        schema = olapEngine.getAuthorizedSchema(engineRequestContext,
                                                DorveFenSchemaAccessLockMode.READ,
                                                schemaName
        );
      } else {
        schema = null;
      }

      return new OlapCodeCompletionSchemaContextInfo(engineRequestContext, schema);
    }
  }
}
