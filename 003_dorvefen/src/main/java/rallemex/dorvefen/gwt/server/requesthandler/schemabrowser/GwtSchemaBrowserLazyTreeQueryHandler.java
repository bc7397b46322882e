/*
 * Answers a schema-browser lazy-tree query, but only for users whose application permissions allow
 * the MDX IDE. The handler picks at most one schema: the one named by the parent node, or else the
 * request's own schema field. It fetches that schema through the engine under READ lock mode. It
 * then builds a LazyTreeSchemaBrowserCommand from that list, the engine's schema UUID and the
 * configured child limit, runs it, and casts its model to the reply type.
 */
package rallemex.dorvefen.gwt.server.requesthandler.schemabrowser;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreeModel;
import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreePathTreeNodeIdentifier;
import rallemex.dorvefen.gwt.server.requesthandler.common.GwtAbstractOlapEngineQueryHandler;
import rallemex.dorvefen.gwt.server.requesthandler.common.GwtAbstractQueryHandler;
import rallemex.dorvefen.gwt.shared.portlets.schemabrowser.command.GwtSchemaBrowserLazyTreeQuery;
import rallemex.dorvefen.gwt.shared.portlets.schemabrowser.model.GwtSchemaBrowserTreeInfoModel;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.schema.IOlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequestContext;

import java.util.ArrayList;
import java.util.List;

public class GwtSchemaBrowserLazyTreeQueryHandler
extends GwtAbstractOlapEngineQueryHandler<GwtSchemaBrowserLazyTreeQuery,GwtSchemaBrowserTreeInfoModel> {

    @Override
    protected GwtAbstractQueryHandler.AssertProcessor createAssertRequestAuthorizedProcessor() {
        return new GwtAbstractQueryHandler.AssertProcessor<GwtSchemaBrowserLazyTreeQuery>() {
            @Override
            public void assertRequestAuthorized(DorveFenServerRequestContext requestContext, GwtSchemaBrowserLazyTreeQuery request,
                                                OlapRoleApplicationPermissions permissions) throws OlapRoleAuthorizationException {

                // The request is accepted only if this call returns without throwing
                // OlapRoleAuthorizationException.
                permissions.assertMdxIdeEnabled();
            }
        };
    }

    @Override
    protected final GwtSchemaBrowserTreeInfoModel handleImpl(DorveFenGwtServerRequestContext dorveFenServerRequestContext, GwtSchemaBrowserLazyTreeQuery serverRequest) {
        OlapEngineRequestContext olapEngineRequestContext = dorveFenServerRequestContext.getOlapEngineRequestContext();
        OlapEngineComponent olapEngine = olapEngineRequestContext.getOlapEngineComponent();

        Iterable<IOlapSchema> allSchemas;

        // A parent node that carries a schema name takes precedence over the request's schema
        // field. If getAuthorizedSchema returns null, the list stays empty and the command
        // receives no schemas.
        GwtLazyTreePathTreeNodeIdentifier path = serverRequest.getParentNodeId();
        if (path != null && path.getSchemaName() != null) {
            allSchemas = new ArrayList<IOlapSchema>();

            OlapSchema schema = olapEngine.getAuthorizedSchema(olapEngineRequestContext, DorveFenSchemaAccessLockMode.READ, path.getSchemaName());
            if (schema != null) {
                ((List)allSchemas).add(schema);
            }
        } else {
            allSchemas = new ArrayList<IOlapSchema>();

            // This branch covers the first, rootless request. With no schema field, the list stays
            // empty.
            String schemaName = serverRequest.getSchema();
            if (schemaName != null) {
                // Setting the parent node on the request must happen before the command is created
                // at the end of this method, because the command reads the same request object.
                OlapSchema schema = olapEngine.getAuthorizedSchema(olapEngineRequestContext, DorveFenSchemaAccessLockMode.READ, schemaName);
                if (schema != null) {
                    ((List)allSchemas).add(schema);
                    // set parentNodeId to display the selected schema member
                    serverRequest.setParentNodeId(new GwtLazyTreePathTreeNodeIdentifier(schemaName));
                }
            }
        }

        OlapRuntimeContext rContext = olapEngineRequestContext.asRuntimeContext();
        // The string concatenation converts the engine's schema UUID into the String engineUid
        // parameter, whatever type it has.
        LazyTreeSchemaBrowserCommand lazyTreeCommand = createLazyTreeSchemaBrowserCommand(dorveFenServerRequestContext, serverRequest, "" + olapEngine.getSchemasUuid(rContext), allSchemas);
        GwtLazyTreeModel treeInfo = lazyTreeCommand.call();

        // The cast assumes the command builds a GwtSchemaBrowserTreeInfoModel; any other model
        // type would throw ClassCastException here.
        return (GwtSchemaBrowserTreeInfoModel)treeInfo;
    }

    /**
     * This is an overridable factory, and the child-count limit is read from the server properties
     * on each request.
     */
    protected LazyTreeSchemaBrowserCommand createLazyTreeSchemaBrowserCommand(DorveFenServerRequestContext dorveFenServerRequestContext, GwtSchemaBrowserLazyTreeQuery serverRequest, String engineUid, Iterable<IOlapSchema> allSchemas) {
        int maxChildrenCount = dorveFenServerRequestContext.getServerProperties().getMaxChildrenCountForSchemaBrowser();
        return new LazyTreeSchemaBrowserCommand(
                dorveFenServerRequestContext, maxChildrenCount, serverRequest, engineUid, allSchemas
        );
    }
}
