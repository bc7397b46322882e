/*
 * Parses request parameters into a move query and describes the matching UX action. parseQuery
 * reads the tree id and both names with getExistingStringParameter. It reads the node id with
 * getStringParameter, and the query accepts a null node id as its parent. createAction lists the
 * same five parameter names, so both methods must change together when a parameter is renamed or
 * added.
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

public class UxMoveMdxFileQueryMeta extends UxMdxConsoleQueryMeta {
  /**
   * The single shared instance. Each parsed query gets it as its meta, and the action builder
   * targets it.
   */
  public static final UxMoveMdxFileQueryMeta MoveMdxFile = new UxMoveMdxFileQueryMeta();

  protected UxMoveMdxFileQueryMeta() {
    super(UxConsoleConstants.QueryName.MoveMdxFile);
  }

  @Override
  public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
    String treeId = params.getExistingStringParameter("treeId");
    String nodeId = params.getStringParameter("nodeId");

    // The directory flag must be set for the query to do anything; if it is false, the query
    // replies not performed.
    boolean directory = params.getBooleanParameter("directory");

    String oldName = params.getExistingStringParameter("oldName");
    String newName = params.getExistingStringParameter("newName");

    return new UxMoveMdxFileQuery(this,
      params.getRequestId(),
      treeId,
      nodeId,
      oldName,
      newName,
      directory);
  }

  @Nullable
  public static UxAction createAction(UxQueryContext context) {
    UxBabylonService babylon = context.getUxBabylonService();
    // treeId is filled in with the only tree id the query acts on; any other value sent back makes
    // the move report not performed.
    return new UxActionBuilder(context,  MoveMdxFile)
      .withParams(
        new UxField(babylon, "treeId",    new UxFieldMeta(UxFieldTypes.STRING,  false, true, true), new UxFieldValue("ic3-mdx-queries")),
        new UxField(babylon, "nodeId",    new UxFieldMeta(UxFieldTypes.STRING,  false, false, false), new UxFieldValue()),
        new UxField(babylon, "directory", new UxFieldMeta(UxFieldTypes.BOOLEAN, false, false, false), new UxFieldValue()),
        new UxField(babylon, "oldName",   new UxFieldMeta(UxFieldTypes.STRING,  false, false, true), new UxFieldValue()),
        new UxField(babylon, "newName",   new UxFieldMeta(UxFieldTypes.STRING,  true, false, true), new UxFieldValue())
      )
      .withContinuation(UxActionContinuationKind.RESULT)
      .build();
  }
}
