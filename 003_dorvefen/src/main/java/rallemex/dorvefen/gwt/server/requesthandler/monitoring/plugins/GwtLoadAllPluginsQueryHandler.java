/*
 * Handles the monitoring request that loads every plugin into the running OLAP engine, once the
 * caller holds the monitoring-plugins permission. The handler collects the extra plugins directory
 * from the server properties, two plugin class processors and the virtual file system from the
 * application context, and the engine request context. It hands these to OlapLoadAllPluginsHelper,
 * which loads against the engine component's content, and then reports success.
 */
package rallemex.dorvefen.gwt.server.requesthandler.monitoring.plugins;

import rallemex.common.fs.CdVFileSystem;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.configuration.component.plugins.OlapConfPluginClassProcessor;
import rallemex.dorvefen.gwt.server.requesthandler.common.GwtAbstractOlapEngineQueryHandler;
import rallemex.dorvefen.gwt.server.requesthandler.common.GwtAbstractQueryHandler;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.common.GwtMonitoringQueryStatus;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.plugins.GwtLoadAllPluginsQuery;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadAllPluginsHelper;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.server.configuration.DorveFenServerConfiguration;
import rallemex.dorvefen.server.configuration.DorveFenServerProperties;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequestContext;

import java.io.File;

public class GwtLoadAllPluginsQueryHandler extends GwtAbstractOlapEngineQueryHandler<GwtLoadAllPluginsQuery, GwtMonitoringQueryStatus> {

    @Override
    protected GwtAbstractQueryHandler.AssertProcessor createAssertRequestAuthorizedProcessor() {
        // The check uses only the permissions object; neither the request context nor the query
        // fields change the outcome.
        return new GwtAbstractQueryHandler.AssertProcessor<GwtLoadAllPluginsQuery>() {
            @Override
            public void assertRequestAuthorized(DorveFenServerRequestContext requestContext, GwtLoadAllPluginsQuery request, OlapRoleApplicationPermissions permissions)
                    throws OlapRoleAuthorizationException {
                permissions.assertMonitoringPluginsEnabled();
            }
        };
    }

    @Override
    protected GwtMonitoringQueryStatus handleImpl(DorveFenGwtServerRequestContext dorveFenServerRequestContext, GwtLoadAllPluginsQuery serverRequest) {
        DorveFenServerApplicationContext appContext = dorveFenServerRequestContext.getApplicationContext();
        DorveFenServerConfiguration conf = appContext.getConfiguration();
        DorveFenServerProperties props = conf.getProperties();
        // The plugins directory comes from server configuration, not from the query, so every
        // caller loads from the same place.
        File plugins = props.getAdditionalPlugins();

        // Both processors are created fresh for each request and passed together, the UI-model
        // converter one first and the UX-model one second.
        OlapConfPluginClassProcessor gwtClassProcessor = appContext.createUiModelConverterPluginClassProcessor();
        OlapConfPluginClassProcessor uxClassProcessor = appContext.createUxModelPluginClassProcessor();

        OlapEngineRequestContext olapEngineRequestContext = dorveFenServerRequestContext.getOlapEngineRequestContext();

        CdVFileSystem vfs = appContext.getRuntime().getVfs();
        OlapLoadAllPluginsHelper helper = new OlapLoadAllPluginsHelper(vfs, olapEngineRequestContext, plugins, new OlapConfPluginClassProcessor[]{gwtClassProcessor, uxClassProcessor});
        // The same engine request context given to the helper also supplies the content the
        // plugins are loaded into.
        helper.loadAllPlugins(olapEngineRequestContext.getOlapEngineComponent().getLixContent());

        // Reached only when loadAllPlugins returns normally; an unchecked exception from it leaves
        // handleImpl without a status.
        return new GwtMonitoringQueryStatus(true);
    }

}
