package rallemex.dorvefen.gwt.server.requesthandler.schemabrowser;

import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreeModel;
import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreeNodeIdentifier;
import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreePathTreeNodeIdentifier;
import rallemex.dorvefen.gwt.server.lazytree.AbstractLazyTreeCommand;
import rallemex.dorvefen.gwt.server.lazytree.AbstractLazyTreeVisitor;
import rallemex.dorvefen.gwt.server.lazytree.LazyTreeChildrenStruct;
import rallemex.dorvefen.gwt.server.lazytree.LazyTreeVisitor;
import rallemex.dorvefen.gwt.shared.portlets.schemabrowser.command.GwtSchemaBrowserLazyTreeQuery;
import rallemex.dorvefen.gwt.shared.portlets.schemabrowser.model.GwtSchemaBrowserTreeInfoModel;
import rallemex.dorvefen.gwt.shared.portlets.schemabrowser.model.GwtSchemaBrowserTreeNodeModel;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.schema.IOlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The schema browser tree: schemas, their cubes (as the user may see them), the dimensions of a
 * cube, their hierarchies and the levels of a hierarchy. A node is identified by its schema and
 * the positions of the node below the schema (cube, dimension, hierarchy, level); a schema node
 * has no positions.
 */
public class LazyTreeSchemaBrowserCommand extends AbstractLazyTreeCommand<GwtSchemaBrowserTreeNodeModel> {

    /**
     * Node types sent to the client. TYPE_MORE marks the placeholder that asks for further
     * children.
     */
    public static final String TYPE_SCHEMA = "SCHEMA";
    public static final String TYPE_CUBE = "CUBE";
    public static final String TYPE_DIMENSION = "DIMENSION";
    public static final String TYPE_HIERARCHY = "HIERARCHY";
    public static final String TYPE_LEVEL = "LEVEL";
    public static final String TYPE_MORE = "MORE";

    private final OlapEngineRequestContext context;
    /**
     * Handed to the visitor as the limit on the children returned for one request.
     */
    private final int maxChildrenCount;
    private final String engineUid;
    private final Iterable<IOlapSchema> allSchemas;
    private final Locale locale;

    /**
     * The index of the first child returned (the children before were already sent, the client
     * asking for more of them).
     */
    private final int firstChildIndex;

    public LazyTreeSchemaBrowserCommand(DorveFenServerRequestContext requestContext, int maxChildrenCount,
                                        GwtSchemaBrowserLazyTreeQuery serverQuery, String engineUid, Iterable<IOlapSchema> allSchemas) {
        this(requestContext, null, maxChildrenCount, serverQuery, engineUid, allSchemas);
    }

    /**
     * @param moreParentPos the position of the 'more' node the client clicked (i.e. the number of
     *                      children of the parent already sent); null for the first children
     */
    public LazyTreeSchemaBrowserCommand(DorveFenServerRequestContext requestContext, @Nullable Integer moreParentPos, int maxChildrenCount,
                                        GwtSchemaBrowserLazyTreeQuery serverQuery, String engineUid, Iterable<IOlapSchema> allSchemas) {
        super(requestContext.getOlapEngineRequestContext().getBabylonService(), serverQuery);
        // A null, zero or negative position all mean that sending starts at the first child.
        this.firstChildIndex = moreParentPos != null && moreParentPos > 0 ? moreParentPos : 0;
        this.context = requestContext.getOlapEngineRequestContext();
        this.maxChildrenCount = maxChildrenCount;
        this.engineUid = engineUid;
        this.allSchemas = allSchemas;
        this.locale = context.getLocale();
    }

    /**
     * Changes when the schemas are (re)loaded: the client tree is then out of sync.
     */
    @Override
    protected String getServerTreeUId() {
        return engineUid;
    }

    @Override
    protected void visitTree(LazyTreeVisitor<GwtSchemaBrowserTreeNodeModel> visitor) {
        // Schema nodes are roots and get index -1, so the "already sent" skip in the visitor never
        // applies to them.
        for (IOlapSchema schema : allSchemas) {
            final GwtSchemaBrowserTreeNodeModel schemaNode = schemaNode(schema);
            // Only an OlapSchema is walked further. Any other IOlapSchema appears as a schema node
            // without visited cubes.
            if (visitor.acceptNode(null, schemaNode, -1) && schema instanceof OlapSchema) {
                visitCubes(visitor, schemaNode, (OlapSchema) schema);
            }
        }
    }

    private void visitCubes(LazyTreeVisitor<GwtSchemaBrowserTreeNodeModel> visitor, GwtSchemaBrowserTreeNodeModel schemaNode, OlapSchema schema) {
        // Cubes are filtered by the user's permissions. A cube's position is its index in the
        // filtered list, so the same cube can have different positions for users with different
        // permissions.
        final IOlapSchemaPermission permissions = context.getSchemaPermissions(schema);
        final List<OlapCube> cubes = schema.getCubes(permissions);
        for (int ci = 0; ci < cubes.size(); ci++) {
            final OlapCube cube = cubes.get(ci);
            final IOlapDimensionsPermission dimensionsPermissions = permissions.getDimensionsPermissions(cube);
            final List<OlapDimension> dimensions = cube.getDimensions();
            final GwtSchemaBrowserTreeNodeModel cubeNode = node(schemaNode, TYPE_CUBE, cube.getName(context.getNameContext()),
                    cube.getUniqueName(context.getNameContext()), cube.getCaption(locale, context.getNameContext()), !dimensions.isEmpty(), ci);
            if (visitor.acceptNode(schemaNode, cubeNode, ci)) {
                // Counts only the dimensions that are shown, so positions stay contiguous. For
                // example, with dimensions A (no visible hierarchy), B and C, B gets position 0
                // and C position 1. Node ids rely on these positions, so the numbering has to be
                // the same on every request.
                int di = 0;
                for (OlapDimension dimension : dimensions) {
                    final List<OlapHierarchy> hierarchies = dimension.getHierarchies(dimensionsPermissions);
                    if (hierarchies.isEmpty()) {
                        continue; // not visible
                    }
                    // Always has children, since dimensions without a visible hierarchy were
                    // skipped above.
                    final GwtSchemaBrowserTreeNodeModel dimensionNode = node(cubeNode, TYPE_DIMENSION, dimension.getName(context.getNameContext()),
                            dimension.getUniqueName(context.getNameContext()), dimension.getCaption(locale, context.getNameContext()), true, di);
                    if (visitor.acceptNode(cubeNode, dimensionNode, di)) {
                        visitHierarchies(visitor, dimensionNode, hierarchies);
                    }
                    di++;
                }
            }
        }
    }

    private void visitHierarchies(LazyTreeVisitor<GwtSchemaBrowserTreeNodeModel> visitor, GwtSchemaBrowserTreeNodeModel dimensionNode, List<OlapHierarchy> hierarchies) {
        for (int hi = 0; hi < hierarchies.size(); hi++) {
            final OlapHierarchy hierarchy = hierarchies.get(hi);
            final List<OlapLevel> levels = hierarchy.getLevels();
            final GwtSchemaBrowserTreeNodeModel hierarchyNode = node(dimensionNode, TYPE_HIERARCHY, hierarchy.getName(context.getNameContext()),
                    hierarchy.getUniqueName(context.getNameContext()), hierarchy.getCaption(locale, context.getNameContext()), !levels.isEmpty(), hi);
            if (visitor.acceptNode(dimensionNode, hierarchyNode, hi)) {
                for (int li = 0; li < levels.size(); li++) {
                    final OlapLevel level = levels.get(li);
                    // Levels are leaves: no children are flagged and none are visited.
                    final GwtSchemaBrowserTreeNodeModel levelNode = node(hierarchyNode, TYPE_LEVEL, level.getName(context.getNameContext()),
                            level.getUniqueName(context.getNameContext()), level.getCaption(locale, context.getNameContext()), false, li);
                    // The result is ignored because a level has nothing below it to visit.
                    visitor.acceptNode(hierarchyNode, levelNode, li);
                }
            }
        }
    }

    private GwtSchemaBrowserTreeNodeModel schemaNode(IOlapSchema schema) {
        // A schema node has no unique name, and its name doubles as its tooltip. Its id holds only
        // the schema name, with no positions.
        final GwtSchemaBrowserTreeNodeModel node = new GwtSchemaBrowserTreeNodeModel(TYPE_SCHEMA, schema.getName(), null, schema.getName(), schema.hasCubes());
        node.setNodeId(new GwtLazyTreePathTreeNodeIdentifier(schema.getName()));
        return node;
    }

    private static GwtSchemaBrowserTreeNodeModel node(GwtSchemaBrowserTreeNodeModel parent, String type, String name, @Nullable String uniqueName,
                                                      @Nullable String tooltip, boolean hasChildren, int position) {
        final GwtSchemaBrowserTreeNodeModel node = new GwtSchemaBrowserTreeNodeModel(type, name, uniqueName, tooltip, hasChildren);
        final GwtLazyTreePathTreeNodeIdentifier parentId = parent.getNodeId();
        final int[] parentPositions = parentId.getPathPositions();
        // The parent's positions are extended by this node's position. For example, parent [2, 0]
        // and position 3 give [2, 0, 3]. A schema parent has no positions, so its cube at position
        // 3 gets [3].
        final int[] positions = parentPositions == null ? new int[]{position} : Arrays.copyOf(parentPositions, parentPositions.length + 1);
        positions[positions.length - 1] = position;
        // Every node below a schema carries that schema's name in its id.
        node.setNodeId(new GwtLazyTreePathTreeNodeIdentifier(parentId.getSchemaName(), positions));
        return node;
    }

    @Override
    protected GwtLazyTreeModel onTreeOutOfSync(String clientTreeUId) {
        // The client's own tree uid is sent back, not the server's.
        return new GwtSchemaBrowserTreeInfoModel(clientTreeUId, true);
    }

    /**
     * The schemas.
     */
    @Override
    protected GwtLazyTreeModel newRootTreeRequest() {
        // The root lists every schema, and no cube is visited here. Cubes, and their permission
        // filtering, come only when a schema is expanded.
        final List<GwtSchemaBrowserTreeNodeModel> models = new ArrayList<>();
        for (IOlapSchema schema : allSchemas) {
            models.add(schemaNode(schema));
        }
        return createResponse(models);
    }

    @Override
    protected GwtLazyTreeModel newRequest(LazyTreeChildrenStruct<GwtSchemaBrowserTreeNodeModel> node) {
        return createResponse(node.children);
    }

    private GwtSchemaBrowserTreeInfoModel createResponse(List<GwtSchemaBrowserTreeNodeModel> models) {
        // The reply pairs the server tree uid with the client tree uid and the parent node id from
        // the query.
        return new GwtSchemaBrowserTreeInfoModel(getServerTreeUId(), serverQuery.getClientTreeUId(),
                serverQuery.getParentNodeId(), models);
    }

    @Override
    public LazyTreeVisitor<GwtSchemaBrowserTreeNodeModel> createVisitor(GwtLazyTreeNodeIdentifier lookupNodeId, LazyTreeChildrenStruct<GwtSchemaBrowserTreeNodeModel> lookupRes) {
        return new AbstractLazyTreeVisitor<>(lookupNodeId, lookupRes, -1, maxChildrenCount) {
            @Override
            public boolean acceptNode(@Nullable GwtSchemaBrowserTreeNodeModel parent, GwtSchemaBrowserTreeNodeModel child, int childIndex) {
                // Skips only direct children of the looked-up node whose index is below the first
                // index. For example, with firstChildIndex 50, children 0 to 49 of that node are
                // rejected, while deeper nodes and roots are never skipped.
                if (firstChildIndex > 0 && childIndex >= 0 && childIndex < firstChildIndex
                        && parent != null && lookupNodeId.equals(parent.getNodeId())) {
                    return false; // already sent
                }
                return super.acceptNode(parent, child, childIndex);
            }

            @Override
            protected boolean isInBranch(GwtLazyTreeNodeIdentifier lookupNodeId, GwtSchemaBrowserTreeNodeModel node) {
                if (!(lookupNodeId instanceof GwtLazyTreePathTreeNodeIdentifier lookup)) {
                    return false;
                }
                final GwtLazyTreePathTreeNodeIdentifier nodeId = node.getNodeId();
                // String.valueOf lets a null schema name compare as "null" without throwing, so
                // two null names match. The positions must then place the node in the looked-up
                // branch.
                return String.valueOf(nodeId.getSchemaName()).equals(String.valueOf(lookup.getSchemaName()))
                        && nodeId.isInBranch(lookup);
            }

            @Override
            protected void handlePath(@Nullable GwtSchemaBrowserTreeNodeModel parent, GwtSchemaBrowserTreeNodeModel child) {
                // the node ids are set when the nodes are built
            }

            @Override
            protected GwtSchemaBrowserTreeNodeModel getMoreChildren() {
                // The "more" node gets no node id and no children.
                final String caption = babylon.translate("more", new Serializable[0]);
                return new GwtSchemaBrowserTreeNodeModel(TYPE_MORE, caption, null, null, false);
            }
        };
    }
}
