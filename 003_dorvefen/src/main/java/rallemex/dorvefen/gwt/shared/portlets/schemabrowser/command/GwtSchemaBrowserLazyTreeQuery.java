package rallemex.dorvefen.gwt.shared.portlets.schemabrowser.command;

import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreePathTreeNodeIdentifier;
import rallemex.dorvefen.gwt.base.shared.widget.lazytree.request.GwtLazyTreeNodesQuery;
import rallemex.dorvefen.gwt.shared.portlets.schemabrowser.model.GwtSchemaBrowserTreeInfoModel;

import org.jetbrains.annotations.Nullable;

/**
 * The children of a node of the schema browser (the selected schema without parent node).
 */
public class GwtSchemaBrowserLazyTreeQuery extends GwtLazyTreeNodesQuery<GwtSchemaBrowserTreeInfoModel, GwtLazyTreePathTreeNodeIdentifier> {
    private static final long serialVersionUID = 7285932624860108021L;

    @Nullable
    private String schema;

    /**
     * No-arg constructor for serialization; it leaves schema and the base fields unset.
     */
    protected GwtSchemaBrowserLazyTreeQuery() {
    }

    public GwtSchemaBrowserLazyTreeQuery(@Nullable String serverTreeUId, String clientTreeUId, @Nullable GwtLazyTreePathTreeNodeIdentifier parentNodeId, @Nullable String schema) {
        super(serverTreeUId, clientTreeUId, parentNodeId);
        this.schema = schema;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "Schema Browser";
    }

    /**
     * Overrides the base getter with the schema given to the constructor. It is null when none was
     * given.
     */
    @Override
    @Nullable
    public String getSchema() {
        return schema;
    }
}
