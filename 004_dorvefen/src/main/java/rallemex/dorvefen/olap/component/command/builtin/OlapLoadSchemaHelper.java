package rallemex.dorvefen.olap.component.command.builtin;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderSchemaMain;
import rallemex.dorvefen.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.dorvefen.contextual.OlapContextualBigException;
import rallemex.dorvefen.contextual.OlapContextualError;
import rallemex.dorvefen.contextual.OlapContextualErrorException;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.schemas.OlapSchemaLoadingLock;
import rallemex.dorvefen.olap.component.schemas.OlapSchemaLoadingToken;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaInformation;
import rallemex.dorvefen.request.OlapServerCancelledRequestException;
import rallemex.dorvefen.request.log.OlapRequestInfo;

import java.io.File;

/**
 * Loads (or reloads) a schema from its definition file and makes it available in place of the
 * one of the same name; unloads a schema. A load waits for a load permit of the engine and for
 * any other load of the same schema.
 */
public class OlapLoadSchemaHelper {

	protected final OlapEngineRequestContext olapEngineRequestContext;

	public OlapLoadSchemaHelper(OlapEngineRequestContext olapEngineRequestContext) {
		this.olapEngineRequestContext = olapEngineRequestContext;
	}

	/**
	 * Reads and unmarshals the definition file of the params, then loads it.
	 */
	public OlapSchemaLifeCycleStatus loadSchema(OlapEngineLoadSchemaParams params) {
		return load(params.getSchemaFactoryFile(), params, params.getOfflineSnapshot());
	}

	/**
	 * Loads a definition held in memory (e.g. with the rows of its in-memory tables) rather than
	 * the one read from the file of the params, which stays the definition file of the schema.
	 */
	public OlapSchemaLifeCycleStatus loadSchema(IOlapBuilderSchemaDefFactory factory, OlapEngineLoadSchemaParams params) {
		return load(params.getSchemaFactoryFile(), factory, params, params.getOfflineSnapshot());
	}

	public OlapSchemaLifeCycleStatus unloadSchema(String schemaName, int waitS, int cancelS) {
		OlapEngineComponent engine = olapEngineRequestContext.getOlapEngineComponent();
		boolean unloaded = engine.unloadSchema(olapEngineRequestContext, schemaName);
		olapEngineRequestContext.getLoggers().schema().info("[schema] unload [" + schemaName + "] : " + (unloaded ? "unloaded" : "not loaded"));
		return new OlapSchemaLifeCycleStatus(schemaName, OlapSchemaLoadStatus.UNLOADED);
	}

	protected OlapSchemaLifeCycleStatus load(File schemaFactoryFile, IOlapEngineLoadSchemaParams params, String offlineSnapshot) {
		OlapEngineComponent engine = olapEngineRequestContext.getOlapEngineComponent();
		IOlapBuilderSchemaDefFactory factory = engine.unmarshallXmlFactory(olapEngineRequestContext.asRuntimeContext(), schemaFactoryFile);
		return load(schemaFactoryFile, factory, params, offlineSnapshot);
	}

	/**
	 * The load token is taken first and released last. The loading lock and the builder executors
	 * are taken inside it and released in the inner finally, so the token is returned even when
	 * the loading start itself throws.
	 */
	private OlapSchemaLifeCycleStatus load(File schemaFactoryFile, IOlapBuilderSchemaDefFactory factory, IOlapEngineLoadSchemaParams params, String offlineSnapshot) {
		OlapEngineComponent engine = olapEngineRequestContext.getOlapEngineComponent();
		String schemaName = factory.getSchemaName();

		OlapRequestInfo requestInfo = new OlapRequestInfo(olapEngineRequestContext.getRequestId(), null, null);
		OlapSchemaLoadingToken token;
		try {
			token = engine.getSchemaLoadToken(olapEngineRequestContext, requestInfo, schemaName);
		} catch (InterruptedException ex) {
			// Keeps the interrupt flag set so callers up the stack still see the interruption. The
			// request is reported as cancelled.
			Thread.currentThread().interrupt();
			throw new OlapServerCancelledRequestException("load schema [" + schemaName + "] : cancelled while waiting");
		}
		try {
			OlapSchemaInformation information = new OlapSchemaInformation(olapEngineRequestContext.getRequestClientUUID(),
																								factory.getSchemaGroup(), schemaName, schemaFactoryFile, factory,
																								factory.incrementalLoadActive(), offlineSnapshot);
			OlapSchemaLoadingLock lock = engine.onSchemaLoadingStarted(olapEngineRequestContext, information);
			// Executors are set up only once the loading lock is held. The inner finally always
			// releases them.
			olapEngineRequestContext.setupBuilderLoadExecutors(false);
			boolean succeeded = false;
			try {
				olapEngineRequestContext.setLoadingSchemaInformation(information);
				OlapSchema schema = OlapBuilderSchemaMain.create(olapEngineRequestContext, params, engine.getProperties(),
																				 engine.getFunctionRepository(), true, factory);
				// In WRITE_ONLY mode the built schema is never added, so the one already loaded
				// keeps serving requests.
				if (params.getOfflineMode() == OlapEngineOfflineMode.WRITE_ONLY) {
					// only the offline snapshot is made: the loaded schema stays, the one built along is released
					engine.loadSchemaOnErrorCleanup(olapEngineRequestContext, schema);
				} else {
					engine.addSchema(olapEngineRequestContext, schema);
				}
				// Set only after the schema is built and handed to the engine. An exception leaves
				// it false for the phase II callback.
				succeeded = true;
			} catch (OlapContextualBigException ex) {
				olapEngineRequestContext.getRequestStatusManager().onRequestErrors(olapEngineRequestContext.getRequestClientUUID(), ex.getErrors());
				// Every error goes to the request status manager, but only the first one is
				// carried by the exception thrown.
				OlapContextualError first = ex.getErrors().get(0);
				throw new OlapContextualErrorException(ex, first);
			} finally {
				// the backup of the load is completed (or cleaned up) once the schema is in place
				OlapBuilderContext builderContext = olapEngineRequestContext.getBuilderContext_();
				if (builderContext != null) {
					builderContext.onSchemaCompletedPhaseII(succeeded);
				}
				// Cleared whatever the outcome, so later work on this request context does not see
				// the schema as still loading.
				olapEngineRequestContext.setLoadingSchemaInformation(null);
				olapEngineRequestContext.releaseBuilderLoadExecutors(false);
				engine.onSchemaLoadingDone(olapEngineRequestContext, lock);
			}
		} finally {
			engine.releaseSchemaLoadToken(olapEngineRequestContext, requestInfo, token);
		}
		// Also returned in WRITE_ONLY mode, although the new schema was not added.
		return new OlapSchemaLifeCycleStatus(schemaName, OlapSchemaLoadStatus.LOADED);
	}
}
