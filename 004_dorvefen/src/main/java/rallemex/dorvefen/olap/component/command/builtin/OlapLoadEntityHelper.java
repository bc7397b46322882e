package rallemex.dorvefen.olap.component.command.builtin;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderLoadMeasureGroupContext;
import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderCubeDef;
import rallemex.dorvefen.builder.model.entityfactory.OlapMeasuresDimensionFactory;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.naming.OlapDefaultNamesContext;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.dorvefen.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.dorvefen.request.OlapServerCancelledRequestException;
import rallemex.dorvefen.request.log.OlapRequestInfo;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.olap.component.schemas.OlapSchemaLoadingToken;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Loads facts into an already loaded schema: PHASE I builds, in a builder context of its own, the
 * requested facts in new cubes; PHASE II has the cubes of the loaded schema adopt them.
 */
public abstract class OlapLoadEntityHelper<E extends OlapBuilderLoadMeasureGroupContext, P extends IOlapEngineLoadEntityParams<E>> {

	protected final OlapEngineRequestContext olapEngineRequestContext;
	protected final Logger schemaLogger;

	protected OlapLoadEntityHelper(OlapEngineRequestContext olapEngineRequestContext) {
		this.olapEngineRequestContext = olapEngineRequestContext;
		this.schemaLogger = olapEngineRequestContext.getLoggers().schema();
	}

	protected abstract OlapBuilderContext createBuilderContext(P params, OlapSchema loadedSchema);

	protected abstract void unsafeLoadPhaseI(E eContext, P params, OlapBuilderContext context, OlapSchema loadedSchema);

	protected OlapSchemaLifeCycleStatus loadEntity(P params) {
		final OlapEngineComponent engine = olapEngineRequestContext.getOlapEngineComponent();
		final String schemaName = params.getSchemaName();
		// The schema is taken for WRITE before the load token is awaited.
		final OlapSchema loadedSchema = engine.getAuthorizedSchema(olapEngineRequestContext, DorveFenSchemaAccessLockMode.WRITE, schemaName);
		if (loadedSchema == null) {
			throw new RuntimeException("[" + params.getStatement() + "] schema [" + schemaName + "] is not loaded");
		}
		final OlapRequestInfo requestInfo = new OlapRequestInfo(olapEngineRequestContext.getRequestId(), null, null);
		final OlapSchemaLoadingToken token;
		try {
			token = engine.getSchemaLoadToken(olapEngineRequestContext, requestInfo, schemaName);
		} catch (InterruptedException ex) {
			// The interrupt flag is set again for the callers; no token is held yet, so there is
			// nothing to release.
			Thread.currentThread().interrupt();
			throw new OlapServerCancelledRequestException("[" + params.getStatement() + "] schema [" + schemaName + "] : cancelled while waiting");
		}
		try {
			final E eContext = params.createLoadEntityContext(loadedSchema, schemaLogger);
			final OlapBuilderContext context = createBuilderContext(params, loadedSchema);
			boolean succeeded = false;
			try {
				if (schemaLogger.isInfoEnabled()) {
					schemaLogger.info("[schema] " + eContext.commandForLogsAndErrors() + " PHASE I started [schema:" + schemaName + "]");
				}
				unsafeLoadPhaseI(eContext, params, context, loadedSchema);
				eContext.removeFactBuilders();
				context.onSchemaProcessingCompleted();
				loadPhaseII(eContext, context, loadedSchema);
				succeeded = true;
			} finally {
				if (!succeeded) {
					engine.loadPartitionsError(olapEngineRequestContext, loadedSchema);
				}
				// Called on success and on failure alike, while the load token is still held.
				context.onSchemaCompletedPhaseII(succeeded);
			}
		} finally {
			// The token is released last, after the PHASE II callback.
			engine.releaseSchemaLoadToken(olapEngineRequestContext, requestInfo, token);
		}
		return new OlapSchemaLifeCycleStatus(schemaName, OlapSchemaLoadStatus.LOADED);
	}

	/**
	 * The cubes of the loaded schema adopt the requested facts of the new cubes.
	 */
	private void loadPhaseII(E eContext, OlapBuilderContext context, OlapSchema loadedSchema) {
		boolean adopted = false;
		final List<OlapRegularCube> requestedCubes = eContext.getRequestedCubesX();
		for (Map.Entry<IOlapBuilderCubeDef, List<IOlapBuilderBaseFactsDef>> entry : eContext.getRequestedFacts().entrySet()) {
			final String cubeName = entry.getKey().getName();
			final OlapRegularCube existingCube = getExistingCube(loadedSchema, cubeName);
			for (OlapRegularCube requestedCube : requestedCubes) {
				// Names are matched without case, and every requested cube with that name adopts
				// from its own fact manager.
				if (requestedCube.getNameX().equalsIgnoreCase(cubeName)) {
					// A fresh copy of the facts list for each adoption, keeping their order.
					if (existingCube.getCubeFactManager().adoptPartitions(eContext, context, requestedCube.getCubeFactManager(), new LinkedHashSet<>(entry.getValue()))) {
						adopted = true;
					}
				}
			}
			for (IOlapBuilderBaseFactsDef factsDef : entry.getValue()) {
				// Every facts definition is reported the same partitions, new ones first, then
				// reloaded ones, taken from the whole context rather than from this cube alone.
				final List<String> partitions = new ArrayList<>(eContext.getNewPartitions());
				partitions.addAll(eContext.getReLoadedPartitions());
				final OlapSchemaLoadPartitionsInfo info = new OlapSchemaLoadPartitionsInfo(cubeName, factsDef.getName(), partitions);
				olapEngineRequestContext.getOlapEngineComponent().loadPartitions(olapEngineRequestContext, loadedSchema, info);
			}
		}
		// Called at most once, however many cubes adopted partitions.
		if (adopted) {
			context.onLoadPartitionAdopted();
		}
		if (schemaLogger.isInfoEnabled()) {
			schemaLogger.info("[schema] " + eContext.commandForLogsAndErrors() + " PHASE II done [adopted:" + adopted + "] [new:" + eContext.getNewPartitions() + "] [reloaded:" + eContext.getReLoadedPartitions() + "]");
		}
	}

	private static OlapRegularCube getExistingCube(OlapSchema loadedSchema, String cubeName) {
		final OlapRegularCube cube = loadedSchema.lookupCubeByName(OlapDefaultNamesContext.SINGLETON, cubeName);
		if (cube == null) {
			throw new RuntimeException("internal error: schema [" + loadedSchema.getName() + "] missing loaded cube [" + cubeName + "]");
		}
		return cube;
	}

	/**
	 * The facts of the new cubes are completed once their tables have been processed.
	 */
	protected void onRequestedFactsTableProcessed(OlapBuilderContext context, List<OlapRegularCube> requestedCubes) {
		for (OlapRegularCube cube : requestedCubes) {
			for (OlapFactMeasureGroupBaseManager manager : cube.getCubeFactManager().getFactManagers()) {
				context.onFactsProcessingCompleted(manager);
			}
		}
	}

	/**
	 * A new measures dimension for the new cube, at the indexes of the one of the loaded cube.
	 */
	protected OlapMeasuresDimension setupMeasuresDimension(OlapSchema loadedSchema, IOlapFactListFactory dimensionsColumnFactory, IOlapBuilderCubeDef cubeDef, List<IOlapBuilderBaseFactsDef> cubeFacts) {
		final OlapMeasuresDimension existing = getExistingCube(loadedSchema, cubeDef.getName()).getMeasuresDimension();
		final OlapMeasuresDimension measuresDimension = new OlapMeasuresDimension(loadedSchema, dimensionsColumnFactory,
				existing.getDimensionalityIndex(), existing.getTupleDimensionalityIndex());
		OlapMeasuresDimensionFactory.createMeasureMembers(measuresDimension, cubeFacts);
		return measuresDimension;
	}
}
