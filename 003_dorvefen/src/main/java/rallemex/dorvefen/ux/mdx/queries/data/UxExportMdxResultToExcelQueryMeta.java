/*
 * Describes the Excel export query to the console framework through one shared instance named
 * ExportMdxResultToExcel. It flags the reply as an attachment and parses the "data" parameter into
 * a UxExportMdxResultToExcelQuery carrying the request id. It also builds the UI action that
 * declares that same parameter.
 */
package rallemex.dorvefen.ux.mdx.queries.data;

import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.field.UxField;
import rallemex.dorvefen.ux.common.field.UxFieldMeta;
import rallemex.dorvefen.ux.common.field.UxFieldTypes;
import rallemex.dorvefen.ux.common.field.UxFieldValue;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.mdx.UxMdxConsoleQueryMeta;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

public class UxExportMdxResultToExcelQueryMeta extends UxMdxConsoleQueryMeta {
  public static final UxExportMdxResultToExcelQueryMeta ExportMdxResultToExcel = new UxExportMdxResultToExcelQueryMeta();

  protected UxExportMdxResultToExcelQueryMeta() {
    super(UxConsoleConstants.QueryName.ExportMdxResultToExcel);
  }

  /**
   * Returns true because executeQuery answers with a UxAttachmentReply holding the Excel bytes.
   */
  @Override
  public boolean isReplyAttached() {
    return true;
  }

  @Override
  public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
    // The name "data" must match the field name declared in createAction, or the action's value
    // would not reach this parser.
    final String data = params.getExistingStringParameter("data");
    return new UxExportMdxResultToExcelQuery(this, params.getRequestId(), data);
  }

  public static @Nullable UxAction createAction(UxQueryContext context) {
    final UxBabylonService babylon = context.getUxBabylonService();

    return new UxActionBuilder(context, ExportMdxResultToExcel)
      .withParams(new UxField(babylon, "data", new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue()))
      .build();
  }
}
