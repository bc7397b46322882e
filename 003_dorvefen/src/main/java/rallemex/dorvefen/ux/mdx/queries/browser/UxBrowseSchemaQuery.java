/*
 * Serves lazy schema-browser tree requests for one schema and converts the server-side tree models
 * into UxSchemaBrowsingNode lists. executeQuery resolves the authorized schema under a READ lock.
 * When a "more" parent id is given it fetches further children of a partially listed parent;
 * otherwise it fetches the children of a regular node, using the root prefetch command when there
 * is no node path. Both paths build a GwtSchemaBrowserLazyTreeQuery, read the children limit from
 * server properties and pass the engine's schemas UUID as a string. The static asNodes methods are
 * public, so they can be reused outside this query.
 */
package rallemex.dorvefen.ux.mdx.queries.browser;

import rallemex.common.utils.CdArrayUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreePathTreeNodeIdentifier;
import rallemex.dorvefen.gwt.server.requesthandler.schemabrowser.LazyTreeSchemaBrowserCommand;
import rallemex.dorvefen.gwt.server.requesthandler.schemabrowser.LazyTreeSchemaBrowserPrefetchCommand;
import rallemex.dorvefen.gwt.shared.portlets.schemabrowser.command.GwtSchemaBrowserLazyTreeQuery;
import rallemex.dorvefen.gwt.shared.portlets.schemabrowser.model.GwtSchemaBrowserTreeInfoModel;
import rallemex.dorvefen.gwt.shared.portlets.schemabrowser.model.GwtSchemaBrowserTreeNodeModel;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.schema.IOlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;
import rallemex.dorvefen.ux.builder.common.UxLazyTreeStatus;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.mdx.UxMdxConsoleQuery;
import rallemex.dorvefen.ux.mdx.queries.browser.result.UxSchemaBrowsingNode;
import rallemex.dorvefen.ux.mdx.queries.browser.result.UxSchemaBrowsingNodeType;
import rallemex.dorvefen.ux.mdx.queries.browser.result.UxSchemaBrowsingTree;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Query to either start browsing a schema tree from root node, either to retrieve more children on a partially retrieved
 * node.
 * <p>
 * The returned {@link UxSchemaBrowsingTree} may have the {@link
 * rallemex.dorvefen.ux.builder.common.UxLazyTreeStatus#OUT_OF_SYNC} status, which must be handled.
 * <p>
 * Replies an {@link UxSchemaBrowsingTree}.
 */
public class UxBrowseSchemaQuery extends UxMdxConsoleQuery {
  private final String schemaName;
  @Nullable private final String treeId;
  /**
   * Path positions of the node whose children are requested; null or empty means the root.
   */
  @Nullable private final List<Integer> nodeId;
  /**
   * When non-null, the request is for more children of this parent, and moreParentPos is passed to
   * the server command.
   */
  @Nullable private final List<Integer> moreParentNodeId;
  @Nullable private final Integer moreParentPos;

  /**
   * @param nodeId if {@code null}, asking for root node children
   */
  protected UxBrowseSchemaQuery(UxQueryMeta meta, OlapRequestId requestId, String schemaName,
      @Nullable String treeId, @Nullable List<Integer> nodeId, @Nullable List<Integer> moreParentNodeId,
      @Nullable Integer moreParentPos) {
    super(meta, requestId);
    this.schemaName = schemaName;
    this.treeId = treeId;
    this.nodeId = nodeId;
    this.moreParentNodeId = moreParentNodeId;
    this.moreParentPos = moreParentPos;
  }

  @Override
  public String getSchemaName() {
    return schemaName;
  }

  @Override
  public DorveFenSchemaAccessLockMode getSchemaAccessLockMode() {
    // Browsing always needs a READ lock on the named schema.
    return DorveFenSchemaAccessLockMode.READ;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    OlapEngineRequestContext engineRequestContext = queryContext.getOlapEngineRequestContext();
    OlapEngineComponent olapEngine = engineRequestContext.getOlapEngineComponent();
    // When the lookup returns null the list stays empty, and the commands run with no schemas.
    OlapSchema schema = olapEngine.getAuthorizedSchema(engineRequestContext, DorveFenSchemaAccessLockMode.READ,
        schemaName);
    List<IOlapSchema> schemas = new ArrayList<>();
    if (schema != null) {
      schemas.add(schema);
    }

    UxSchemaBrowsingTree result;
    if (moreParentNodeId != null) {
      // case of a "more" node, lookup its parent tree node and fetch more children for this node
      result = doExecuteForMoreNode(queryContext, olapEngine, schemas);
    } else {
      // regular case
      result = doExecuteForRegularNode(queryContext, olapEngine, schemas);
    }

    return UxReply.actionSuccess(result);
  }

  private UxSchemaBrowsingTree doExecuteForMoreNode(UxQueryContext queryContext, OlapEngineComponent engine,
      List<IOlapSchema> schemas) {
    // An empty parent path or a missing position is not a valid "more" request; it yields a tree
    // with no nodes and no status that echoes treeId and nodeId.
    if (moreParentNodeId != null && !moreParentNodeId.isEmpty() && moreParentPos != null) {
      DorveFenServerRequestContext serverRequestContext = queryContext.asServerRequestContext();
      // case of a "more" node, lookup its parent tree node and fetch more children for this node
      GwtLazyTreePathTreeNodeIdentifier parentNodeId = new GwtLazyTreePathTreeNodeIdentifier(schemaName,
          CdArrayUtils.toIntArray(moreParentNodeId));
      GwtSchemaBrowserLazyTreeQuery serverQuery = new GwtSchemaBrowserLazyTreeQuery(treeId, "n/a", parentNodeId,
          schemaName);
      int maxChildrenCount = serverRequestContext.getServerProperties().getMaxChildrenCountForSchemaBrowser();
      // Concatenating with an empty string turns the UUID into its string form, or into "null" if
      // it is null.
      String engineUID = "" + engine.getSchemasUuid(queryContext.asRuntimeContext());
      LazyTreeSchemaBrowserCommand cmd = new LazyTreeSchemaBrowserCommand(serverRequestContext, moreParentPos,
          maxChildrenCount, serverQuery, engineUID, schemas);
      GwtSchemaBrowserTreeInfoModel tree = (GwtSchemaBrowserTreeInfoModel) cmd.call();
      // The position is forwarded to asNodes; nested children are always converted with -1.
      List<UxSchemaBrowsingNode> nodes = asNodes(moreParentPos, tree.getNodeModels());
      // The reply echoes the requested nodeId, not the parent path, and carries OUT_OF_SYNC only
      // when the server tree reports it, null otherwise.
      return new UxSchemaBrowsingTree(
          tree.isOutOfSync() ? UxLazyTreeStatus.OUT_OF_SYNC : null, tree.getServerTreeUId(), nodeId, nodes);
    } else {
      // no valid "more" parent: empty tree
      return new UxSchemaBrowsingTree(null, treeId, nodeId, null);
    }
  }

  private UxSchemaBrowsingTree doExecuteForRegularNode(UxQueryContext queryContext, OlapEngineComponent engine,
      List<IOlapSchema> schemas) {
    DorveFenServerRequestContext serverRequestContext = queryContext.asServerRequestContext();
    // A null nodeId and an empty nodeId both give null path positions, which selects the root
    // branch below.
    GwtLazyTreePathTreeNodeIdentifier parentNodeId = new GwtLazyTreePathTreeNodeIdentifier(schemaName,
        nodeId != null && !nodeId.isEmpty() ? CdArrayUtils.toIntArray(nodeId) : null);
    GwtSchemaBrowserLazyTreeQuery serverQuery = new GwtSchemaBrowserLazyTreeQuery(treeId, "n/a", parentNodeId,
        schemaName);
    int maxChildrenCount = serverRequestContext.getServerProperties().getMaxChildrenCountForSchemaBrowser();
    String engineUID = "" + engine.getSchemasUuid(queryContext.asRuntimeContext());
    GwtSchemaBrowserTreeInfoModel tree;
    // Root children come from the prefetch command, called with false as its last flag; deeper
    // nodes use the plain lazy-tree command without a position.
    if (parentNodeId.getPathPositions() == null) {
      // building root children
      LazyTreeSchemaBrowserPrefetchCommand cmd = new LazyTreeSchemaBrowserPrefetchCommand(serverRequestContext,
          maxChildrenCount, serverQuery, engineUID, schemas, false);
      tree = (GwtSchemaBrowserTreeInfoModel) cmd.call();
    } else {
      LazyTreeSchemaBrowserCommand cmd = new LazyTreeSchemaBrowserCommand(serverRequestContext, maxChildrenCount,
          serverQuery, engineUID, schemas);
      tree = (GwtSchemaBrowserTreeInfoModel) cmd.call();
    }
    return new UxSchemaBrowsingTree(
        tree.isOutOfSync() ? UxLazyTreeStatus.OUT_OF_SYNC : null, tree.getServerTreeUId(), nodeId,
        asNodes(-1, tree.getNodeModels()));
  }

  /**
   * Same conversion as asNodes but without unique names, so each tooltip falls back to null
   * instead of to a unique name.
   */
  public static List<UxSchemaBrowsingNode> asNodesForDimensionBrowsing(int moreParentPos,
      List<GwtSchemaBrowserTreeNodeModel> models) {
    return asNodes(false, moreParentPos, models);
  }

  public static List<UxSchemaBrowsingNode> asNodes(int moreParentPos, List<GwtSchemaBrowserTreeNodeModel> models) {
    return asNodes(true, moreParentPos, models);
  }

  /**
   * Converts models depth-first, recursing into non-lazy children; a null model list gives an
   * empty list, not null.
   */
  private static List<UxSchemaBrowsingNode> asNodes(boolean withUniqueName, int moreParentPos,
      List<GwtSchemaBrowserTreeNodeModel> models) {
    List<UxSchemaBrowsingNode> nodes = new ArrayList<>();
    if (models != null) {
      for (GwtSchemaBrowserTreeNodeModel model : models) {
        String caption = model.getName();
        String mdxUniqueName;
        if (withUniqueName) {
          // Without a unique name the caption is bracketed, e.g. a model named Sales gets [Sales].
          mdxUniqueName = CdStringUtils.isNotEmpty(model.getMdxUniqueName())
              ? model.getMdxUniqueName()
              : "[" + model.getName() + "]";
        } else {
          mdxUniqueName = null;
        }

        // The tooltip falls back to the unique name, so in dimension browsing a model without a
        // tooltip gets none.
        String tooltip = CdStringUtils.isNotEmpty(model.getTooltip()) ? model.getTooltip() : mdxUniqueName;

        // Enum valueOf throws IllegalArgumentException when the model type matches no
        // UxSchemaBrowsingNodeType constant.
        UxSchemaBrowsingNodeType type = UxSchemaBrowsingNodeType.valueOf(model.getType());

        GwtLazyTreePathTreeNodeIdentifier nodeId = model.getNodeId();
        // The id is a copy of the path positions; a model without an identifier or positions gets
        // an empty list, not null.
        List<Integer> id = new ArrayList<>();
        if (nodeId != null) {
          int[] positions = nodeId.getPathPositions();
          if (positions != null) {
            for (int pp = 0; pp < positions.length; pp++) {
              int position = positions[pp];
              id.add(position);
            }
          }
        }

        List<UxSchemaBrowsingNode> children;
        // Children already present in the model are converted recursively with -1 as position;
        // lazily loaded ones stay null.
        if (!model.hasLazyChildren()) {
          List<GwtSchemaBrowserTreeNodeModel> modelChildren = model.getChildren();
          children = asNodes(withUniqueName, -1, modelChildren);
        } else {
          // lazy children, fetched later
          children = null;
        }
        nodes.add(new UxSchemaBrowsingNode(type, id, caption, tooltip, mdxUniqueName, children));
      }
    }

    return nodes;
  }
}
