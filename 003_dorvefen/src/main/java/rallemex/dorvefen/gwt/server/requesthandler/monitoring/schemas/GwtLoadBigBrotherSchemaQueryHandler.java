package rallemex.dorvefen.gwt.server.requesthandler.monitoring.schemas;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.builder.factory.schema.OlapBuilderSchemaDefFactory;
import rallemex.dorvefen.builder.factory.schema.OlapBuilderSchemaDefFactoryJaxbHelper;
import rallemex.dorvefen.gwt.server.requesthandler.common.GwtAbstractOlapEngineQueryHandler;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtSchemaLifeCycleReply;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineLoadSchemaParams;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineOfflineMode;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequestContext;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes the in-memory definition of the monitoring schema to its XML file and loads the in-memory
 * definition itself: the rows of its in-memory tables are not written to the file.
 */
public class GwtLoadBigBrotherSchemaQueryHandler extends GwtAbstractOlapEngineQueryHandler<GwtLoadBigBrotherSchemaQuery, GwtSchemaLifeCycleReply> {

    @Override
    protected AssertProcessor createAssertRequestAuthorizedProcessor() {
        return new AssertProcessor<GwtLoadBigBrotherSchemaQuery>() {
            @Override
            public void assertRequestAuthorized(DorveFenServerRequestContext requestContext, GwtLoadBigBrotherSchemaQuery request, OlapRoleApplicationPermissions permissions) throws OlapRoleAuthorizationException {
                // internal request of the monitoring
            }
        };
    }

    @Override
    protected GwtSchemaLifeCycleReply handleImpl(DorveFenGwtServerRequestContext requestContext, GwtLoadBigBrotherSchemaQuery request) {
        final OlapBuilderSchemaDefFactory factory = request.getFactory();
        final OlapEngineRequestContext engineRequestContext = requestContext.getOlapEngineRequestContext();
        // The definition is written to this file first, and the same file is then passed to the
        // load below.
        final File xmlFile = factory.getXmlFile();
        // Files.newOutputStream creates the file or truncates an existing one, so the previous
        // content is replaced. The writer is closed, and so flushed, before the load step runs.
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(xmlFile.toPath()), StandardCharsets.UTF_8)) {
            OlapBuilderSchemaDefFactoryJaxbHelper.write(writer, factory, engineRequestContext.getOlapEngineComponent().getBuilderMetaInformationRepository().getPersistentClasses());
        } catch (IOException | JAXBException ex) {
            // A failed write is rethrown unchecked with the schema name and absolute path, and the
            // load is then not attempted.
            throw new RuntimeException("monitoring schema [" + factory.getSchemaName() + "] : cannot write [" + xmlFile.getAbsolutePath() + "]", ex);
        }
        // Offline mode is OFF and no snapshot is given, so the schema is not read from an offline
        // snapshot.
        final OlapEngineLoadSchemaParams params = new OlapEngineLoadSchemaParams(xmlFile, false, -1, -1, OlapEngineOfflineMode.OFF, null, false);
        // The in-memory factory is handed to the load together with the params.
        final OlapSchemaLifeCycleStatus status = new OlapLoadSchemaHelper(engineRequestContext).loadSchema(factory, params);
        return new GwtSchemaLifeCycleReply(status.getSchema(), createUiStatus(status.getLoadStatus()));
    }
}
