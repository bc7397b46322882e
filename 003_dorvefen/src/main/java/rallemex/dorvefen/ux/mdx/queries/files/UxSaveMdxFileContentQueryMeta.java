/*
 * Turns a save request into a save query and describes the UX actions for save and save-as. path
 * is read with getStringParameter and may be null. name, schema and mdx are read with
 * getExistingStringParameter. createAction must list the same parameter names that parseQuery
 * reads.
 */
package rallemex.dorvefen.ux.mdx.queries.files;

import rallemex.dorvefen.ux.UxActionContinuationKind;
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

public class UxSaveMdxFileContentQueryMeta extends UxMdxConsoleQueryMeta {
  /**
   * The shared instance. Each parsed query gets it as its meta, and both actions target it.
   */
  public static final UxSaveMdxFileContentQueryMeta SaveMdxFileContent = new UxSaveMdxFileContentQueryMeta();

  protected UxSaveMdxFileContentQueryMeta() {
    super(UxConsoleConstants.QueryName.SaveMdxFileContent);
  }

  @Override
  public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
    String path = params.getStringParameter("path");
    String name = params.getExistingStringParameter("name");
    String schema = params.getExistingStringParameter("schema");
    String mdx = params.getExistingStringParameter("mdx");
    return new UxSaveMdxFileContentQuery(this,
      params.getRequestId(),
      path,
      name,
      schema,
      mdx);
  }

  @Nullable
  public static UxAction createAction(UxQueryContext context, boolean saveAs) {
    UxBabylonService babylon = context.getUxBabylonService();
    return new UxActionBuilder(context, SaveMdxFileContent)
      .withId(!saveAs ? "SaveMdxFile" : "SaveAsMdxFile")
      .withParams(
        new UxField(babylon, "path",   new UxFieldMeta(UxFieldTypes.STRING, true, false, false), new UxFieldValue()),
        new UxField(babylon, "name",   new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue()),
        new UxField(babylon, "schema", new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue()),
        new UxField(babylon, "mdx",    new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue())
      )
      .withContinuation(UxActionContinuationKind.RESULT)
      .build();
  }
}
