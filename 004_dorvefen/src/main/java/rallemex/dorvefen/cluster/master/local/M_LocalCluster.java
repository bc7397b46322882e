/*
 * Runs the cluster node engine inside the current process: the constructor builds a node
 * application context with local request status and backup managers, then an N_OlapEngine over it,
 * and the public operations forward their arguments to the matching engine method. Calls fall into
 * schema lifecycle events, context creation and deletion, categories, sub-cubes and evaluation
 * through fast crossjoin and non-empty bitmaps. Each create*Context method lets the engine create
 * the context from its init data first and only then calls create() on the data's reference. The
 * static create factory returns a preset TEST instance when one is set.
 */
package rallemex.dorvefen.cluster.master.local;

import rallemex.common.collection.CdPair;
import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.master.local.backup.M_LocalNodeBackupManager;
import rallemex.dorvefen.cluster.master.local.engine.M_LocalNodeRequestStatusManager;
import rallemex.dorvefen.cluster.node.context.N_ApplicationContext;
import rallemex.dorvefen.cluster.node.engine.N_OlapEngine;
import rallemex.dorvefen.cluster.node.facts.N_NonEmptyCacheContext;
import rallemex.dorvefen.cluster.shared.common.S_ContextRef;
import rallemex.dorvefen.cluster.shared.context.S_FastCrossjoinContextInitData;
import rallemex.dorvefen.cluster.shared.context.S_FastCrossjoinContextRef;
import rallemex.dorvefen.cluster.shared.context.S_MdxRequestContextInitData;
import rallemex.dorvefen.cluster.shared.context.S_MdxRequestContextRef;
import rallemex.dorvefen.cluster.shared.context.S_MdxSessionContextInitData;
import rallemex.dorvefen.cluster.shared.context.S_MdxSessionContextRef;
import rallemex.dorvefen.cluster.shared.context.S_MdxStatementRequestContextInitData;
import rallemex.dorvefen.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.dorvefen.cluster.shared.context.S_SetEvaluatorContextInitData;
import rallemex.dorvefen.cluster.shared.context.S_SetEvaluatorContextRef;
import rallemex.dorvefen.cluster.shared.perms.S_FactPermsDef;
import rallemex.dorvefen.cluster.shared.schema.S_BuildFactContextInitData;
import rallemex.dorvefen.cluster.shared.schema.S_BuildSchemaContextInitData;
import rallemex.dorvefen.cluster.shared.schema.S_CategoryDef;
import rallemex.dorvefen.cluster.shared.schema.S_FactTupleDef;
import rallemex.dorvefen.cluster.shared.schema.S_FactTuplesDef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.dorvefen.cluster.shared.schema.S_RequestSubCubeDef;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaRef;
import rallemex.dorvefen.configuration.component.OlapEngineComponentConfiguration;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class M_LocalCluster {

	/**
	 * When non-null, create returns this instance and ignores its arguments; as a mutable public
	 * static it affects every later create call.
	 */
	public static M_LocalCluster TEST = null;

	private final N_ApplicationContext appContext;
	private final N_OlapEngine engine;

	public M_LocalCluster(OlapEngineComponentConfiguration configuration, OlapFileCleaner fileCleaner,
			DorveFenRequestStatusManager requestStatusManager) {
		// The given request status manager reaches the node only wrapped in a local adapter,
		// alongside a fresh local backup manager.
		this.appContext = new N_ApplicationContext(configuration, fileCleaner,
				new M_LocalNodeRequestStatusManager(requestStatusManager), new M_LocalNodeBackupManager());

		// Built after the application context, which it receives.
		this.engine = new N_OlapEngine(appContext);
	}

	/**
	 * Only when TEST is null are the arguments used to build a new instance; otherwise the same
	 * shared instance comes back on every call.
	 */
	public static M_LocalCluster create(OlapEngineComponentConfiguration configuration, OlapFileCleaner fileCleaner,
			DorveFenRequestStatusManager requestStatusManager) {
		if (TEST == null) {
			return new M_LocalCluster(configuration, fileCleaner, requestStatusManager);
		}
		return TEST;
	}

	public N_OlapEngine getEngine() {
		return engine;
	}

	// -------------------------------------------------------------------------------------
	// >>>>>> SCHEMA
	// -------------------------------------------------------------------------------------

	public void onSchemaStartedPhaseI(S_SchemaRef schemaRef, String command) {
		// Schema events pass straight to the engine with no checks or ordering enforced here; the
		// two start phases also pass on the command string.
		engine.onSchemaStartedPhaseI(schemaRef, command);
	}

	public void onSchemaStartedPhaseII(S_SchemaRef schemaRef, String command) {
		engine.onSchemaStartedPhaseII(schemaRef, command);
	}

	public void onSchemaLoadedDone(S_SchemaRef schemaRef) {
		engine.onSchemaLoadedDone(schemaRef);
	}

	public void onSchemaLoaded(S_SchemaRef schemaRef) {
		engine.onSchemaLoaded(schemaRef);
	}

	/**
	 * The error event and its cleanup are separate calls; neither invokes the other here, so
	 * callers must drive both.
	 */
	public void onSchemaLoadedOnError(S_SchemaRef schemaRef) {
		engine.onSchemaLoadedOnError(schemaRef);
	}

	public void onSchemaLoadedOnErrorCleanup(S_SchemaRef schemaRef) {
		engine.onSchemaLoadedOnErrorCleanup(schemaRef);
	}

	public void onSchemaIncrLoaded(S_SchemaRef schemaRef) {
		engine.onSchemaIncrLoaded(schemaRef);
	}

	public void onSchemaIncrLoadedOnError(S_SchemaRef schemaRef) {
		engine.onSchemaIncrLoadedOnError(schemaRef);
	}

	public void onSchemaPartitionsUnloaded(S_SchemaRef schemaRef) {
		engine.onSchemaPartitionsUnloaded(schemaRef);
	}

	public void onSchemaPartitionsLoaded(S_SchemaRef schemaRef) {
		engine.onSchemaPartitionsLoaded(schemaRef);
	}

	public void onSchemaPartitionsLoadedOnError(S_SchemaRef schemaRef) {
		engine.onSchemaPartitionsLoadedOnError(schemaRef);
	}

	public void onSchemaScriptStatementApplied(S_SchemaRef schemaRef) {
		engine.onSchemaScriptStatementApplied(schemaRef);
	}

	public void onSchemaUnloaded(S_SchemaRef schemaRef) {
		engine.onSchemaUnloaded(schemaRef);
	}

	public void onSchemaSecurityAllPermissionsRemoved(S_SchemaRef schemaRef) {
		engine.onSchemaSecurityAllPermissionsRemoved(schemaRef);
	}

	public void onSchemaSecurityPermissionsSwitched(S_SchemaRef schemaRef, String roleName, S_FactPermsDef newPerms) {
		// Role name and new permissions are forwarded untouched.
		engine.onSchemaSecurityPermissionsSwitched(schemaRef, roleName, newPerms);
	}

	// -------------------------------------------------------------------------------------
	// >>>>>> CONTEXT MANAGERS
	// -------------------------------------------------------------------------------------

	public void createBuildSchemaContext(S_BuildSchemaContextInitData data) {
		// Engine creation comes first, so if it throws the reference's create() is never reached.
		engine.createBuildSchemaContext(data);
		onContextCreated(data.getRef());
	}

	public void createBuildFactContext(S_BuildFactContextInitData data) {
		engine.createBuildFactContext(data);
		onContextCreated(data.getRef());
	}

	public void createMdxSessionContext(S_MdxSessionContextInitData data) {
		engine.createMdxSessionContext(data);
		onContextCreated(data.getRef());
	}

	public void deleteMdxSessionContext(S_MdxSessionContextRef sessionContextRef) {
		// Deletion only forwards; unlike creation, no method is called on the reference.
		engine.deleteMdxSessionContext(sessionContextRef);
	}

	public void createMdxStatementRequestContext(S_MdxSessionContextRef sessionContextRef,
			S_MdxStatementRequestContextInitData data) {
		// The reference marked created is the one carried in data, not the session reference.
		engine.createMdxStatementRequestContext(sessionContextRef, data);
		onContextCreated(data.getRef());
	}

	public void deleteMdxStatementRequestContext(S_MdxSessionContextRef sessionContextRef,
			S_MdxStatementRequestContextRef mdxStatementContextRef) {
		engine.deleteMdxStatementRequestContext(sessionContextRef, mdxStatementContextRef);
	}

	public void createMdxRequestContext(S_MdxSessionContextRef sessionContextRef, S_MdxRequestContextInitData data) {
		engine.createMdxRequestContext(sessionContextRef, data);
		onContextCreated(data.getRef());
	}

	public void createFastCrossjoinContext(S_MdxSessionContextRef sessionContextRef,
			S_FastCrossjoinContextInitData data) {
		engine.createFastCrossjoinContext(sessionContextRef, data);
		onContextCreated(data.getRef());
	}

	public void createSetEvaluatorContext(S_MdxSessionContextRef sessionContextRef,
			S_SetEvaluatorContextInitData data) {
		engine.createSetEvaluatorContext(sessionContextRef, data);
		onContextCreated(data.getRef());
	}

	public void deleteSetEvaluatorContext(S_MdxSessionContextRef sessionContextRef,
			S_MdxStatementRequestContextRef mdxStatementContextRef, S_MdxRequestContextRef mdxRequestContextRef,
			S_SetEvaluatorContextRef contextRef) {
		// Deleting a set evaluator context needs the whole chain of session, statement and request
		// references along with its own.
		engine.deleteSetEvaluatorContext(sessionContextRef, mdxStatementContextRef, mdxRequestContextRef, contextRef);
	}

	private void onContextCreated(S_ContextRef contextRef) {
		// Shared by every create*Context method so each reference is marked created the same way
		// after its engine call.
		contextRef.create();
	}

	// -------------------------------------------------------------------------------------
	// >>>>>> CATEGORIES
	// -------------------------------------------------------------------------------------

	public void createSchemaCategory(S_SchemaRef schemaRef, S_CategoryDef category, List<S_CategoryDef> children) {
		// Category definitions and children go to the engine as given; the session and request
		// variants add the narrower context references.
		engine.createSchemaCategory(schemaRef, category, children);
	}

	public void createSessionCategory(S_SchemaRef schemaRef, S_MdxSessionContextRef sessionContextRef,
			S_CategoryDef category, List<S_CategoryDef> children) {
		engine.createSessionCategory(schemaRef, sessionContextRef, category, children);
	}

	public void createRequestCategory(S_SchemaRef schemaRef, S_MdxSessionContextRef sessionContextRef,
			S_MdxStatementRequestContextRef mdxStatementContextRef, S_CategoryDef category,
			List<S_CategoryDef> children) {
		engine.createRequestCategory(schemaRef, sessionContextRef, mdxStatementContextRef, category, children);
	}

	// -------------------------------------------------------------------------------------
	// >>>>>> SUB CUBES
	// -------------------------------------------------------------------------------------

	public void createRequestSubCube(S_MdxSessionContextRef sessionContextRef,
			S_MdxStatementRequestContextRef mdxStatementContextRef, S_RequestSubCubeDef subCube) {
		// Registers a sub-cube under the given session and statement contexts.
		engine.createRequestSubCube(sessionContextRef, mdxStatementContextRef, subCube);
	}

	// -------------------------------------------------------------------------------------
	// >>>>>> EVALUATE
	// -------------------------------------------------------------------------------------

	public List<OlapBitmap> fastcrossjoin_init(S_MdxSessionContextRef sessionContextRef,
			S_MdxStatementRequestContextRef mdxStatementContextRef, S_FastCrossjoinContextRef fastCrossjoinContextRef,
			S_NonEmptyBehavior nonEmptyBehavior, OlapTupleDimensionality cjTupleDimensionality,
			List<S_FactTuplesDef> tuples, List<Boolean> canNeverBeFilterOut, int limitSize) {
		// Returns the engine's bitmap list unchanged; tuples, canNeverBeFilterOut and limitSize
		// are passed on as given.
		List<OlapBitmap> bitmap = engine.fastcrossjoin_init(sessionContextRef, mdxStatementContextRef,
				fastCrossjoinContextRef, nonEmptyBehavior, cjTupleDimensionality, tuples, canNeverBeFilterOut,
				limitSize);
		return bitmap;
	}

	public void fastcrossjoin_initReduce(S_MdxSessionContextRef sessionContextRef,
			S_MdxStatementRequestContextRef mdxStatementContextRef, S_FastCrossjoinContextRef fastCrossjoinContextRef,
			S_NonEmptyBehavior nonEmptyBehavior, OlapBitmap isNotEmpty, int tupleListindex, int start, int end) {
		// Forwards the isNotEmpty bitmap with the tuple list index and the start and end bounds;
		// how the range is applied is decided by the engine.
		engine.fastcrossjoin_initReduce(sessionContextRef, mdxStatementContextRef, fastCrossjoinContextRef,
				nonEmptyBehavior, isNotEmpty, tupleListindex, start, end);
	}

	public CdPair<List<OlapBitmap>, Integer> fastcrossjoin_reduce(S_MdxSessionContextRef sessionContextRef,
			S_MdxStatementRequestContextRef mdxStatementContextRef, S_FastCrossjoinContextRef fastCrossjoinContextRef,
			S_NonEmptyBehavior nonEmptyBehavior, int index, List<OlapBitmap> tuplesReducer,
			S_FactTupleDef filterMembers) {
		// The result pairs a bitmap list with an Integer, both produced by the engine.
		return engine.fastcrossjoin_reduce(sessionContextRef, mdxStatementContextRef, fastCrossjoinContextRef,
				nonEmptyBehavior, index, tuplesReducer, filterMembers);
	}

	public OlapBitmap noEmpty1(N_NonEmptyCacheContext context, S_SchemaRef schemaRef, S_MeasureGroupRef measureGroupRef,
			S_FactTuplesDef members) {
		// Asks for the non-empty bitmap of one member set within a measure group, using the given
		// cache context.
		return engine.noEmpty1(context, schemaRef, measureGroupRef, members);
	}

	public OlapBitmap noEmpty2(N_NonEmptyCacheContext context, S_SchemaRef schemaRef, S_MeasureGroupRef measureGroupRef,
			S_FactTuplesDef members1, S_FactTuplesDef members2, @Nullable OlapBitmap autoExistBitmap) {
		// Two-set variant; autoExistBitmap may be null and is forwarded as is.
		return engine.noEmpty2(context, schemaRef, measureGroupRef, members1, members2, autoExistBitmap);
	}
}
