package rallemex.dorvefen.server;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import rallemex.dorvefen.embedded.DorveFenEngine;
import rallemex.dorvefen.embedded.DorveFenEngineUserHelper;
import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreePathTreeNodeIdentifier;
import rallemex.dorvefen.gwt.server.requesthandler.debugger.DebugMdxQueryExecTree;
import rallemex.dorvefen.gwt.shared.portlets.debugger.command.GwtDebugMdxQueryExecTreeNodeDetailsQuery;
import rallemex.dorvefen.gwt.shared.portlets.debugger.model.DebugMdxQueryExecTreeNodeDetails;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtLoadSchemaMdxResultCachePostProcessingQuery;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtLoadSchemaMembersPostProcessingQuery;
import rallemex.dorvefen.olap.component.context.IOlapContextLoggers;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.mdx.OlapMdxAuditManager;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCacheKey;
import rallemex.dorvefen.olap.goodies.debugger.OlapMdxDebugNodeCollector;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.log.OlapRequestType;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.server.gvi.request.executemdx.GviDorveFenResultStoreReferenceKey;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * GWT queries run by the engine's GWT request processor, in a session of the engine.
 */
@ExtendWith(DorveFenServerFixture.Shutdown.class)
class DorveFenGwtRequestTest {

	/**
	 * Runs a query under the debugger and stores its tree in the user's session as q1. The GWT
	 * request processor is then asked for the details of one node of that tree.
	 */
	@Test
	void debuggerGivesTheDetailsOfANodeOfTheDebuggedQuery() throws Exception {
		final DorveFenEngine engine = DorveFenServerFixture.get().engine;
		// A session of its own for this test, destroyed in finally so it does not stay with the
		// shared engine.
		final DorveFenEngineUserHelper user = engine.createDorveFenUserSessionContext(IOlapContextLoggers.DEFAULT);
		try {
			// the query run with the debugger, its tree kept in the session as a debugged GVI query does
			final OlapEngineRequestContext context = new OlapEngineRequestContext(user.getSessionContext().getOlapEngineSessionContext(), OlapRequestId.next(OlapRequestType.GVI), false);
			final OlapSchema schema = engine.getOlapEngineComponent().getAuthorizedSchema(context, DorveFenSchemaAccessLockMode.NONE, DorveFenServerFixture.SCHEMA);
			final OlapMdxDebugNodeCollector debugger = new OlapMdxDebugNodeCollector();
			// The collector receives the nodes while the statement runs, so getRoot is read only
			// after executeMdxStatement.
			final OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(context, debugger, null);
			helper.executeMdxStatement(helper.compileMdxStatement(DorveFenServerFixture.SCHEMA,
					"SELECT [Measures].[Amount] ON 0, [Geo].[Geo].[Region].AllMembers ON 1 FROM [Sales]", "debugged"), schema);
			// q1 is the name the details query below asks for.
			user.getSessionContext().setMdxDebuggerTree(DorveFenServerFixture.SCHEMA, new DebugMdxQueryExecTree("q1", 0, debugger.getRoot()));

			// the rows axis (root), its set of the 2 regions (child 0)
			final DebugMdxQueryExecTreeNodeDetails details = (DebugMdxQueryExecTreeNodeDetails) engine.submitAndWaitGwtRequestEx(
					new GwtDebugMdxQueryExecTreeNodeDetailsQuery(DorveFenServerFixture.SCHEMA, "q1", new GwtLazyTreePathTreeNodeIdentifier(DorveFenServerFixture.SCHEMA, new int[]{0, 0})), user);
			assertEquals("(...).AllMembers", details.getTitle());
			// set(2): the two regions, Europe and America.
			assertEquals("set(2)", details.getReturnValue());
			assertEquals("set", details.getReturnType());
		} finally {
			user.onDestroyed();
		}
	}

	/**
	 * The members post-processing runs to completion before the check; afterwards the schema no
	 * longer requires it.
	 */
	@Test
	void membersPostProcessingOfALoadedSchema() throws Exception {
		final DorveFenServerFixture fixture = DorveFenServerFixture.get();
		fixture.engine.submitAndWaitGwtRequestEx(new GwtLoadSchemaMembersPostProcessingQuery(DorveFenServerFixture.SCHEMA, false));
		final OlapEngineRequestContext context = fixture.newRequestContext();
		final OlapSchema schema = fixture.engine.getOlapEngineComponent().getAuthorizedSchema(context, DorveFenSchemaAccessLockMode.NONE, DorveFenServerFixture.SCHEMA);
		assertFalse(schema.requiresLoadSchemaMembersPostProcessing());
	}

	/**
	 * Records a removed GVI result as a load keeping the MDX result cache would, then runs the
	 * post-processing twice. The statement must be executed exactly once.
	 */
	@Test
	void mdxResultCachePostProcessingRunsTheRemovedResultsAgain() throws Exception {
		final DorveFenServerFixture fixture = DorveFenServerFixture.get();
		final OlapEngineRequestContext context = fixture.newRequestContext();
		final OlapSchema schema = fixture.engine.getOlapEngineComponent().getAuthorizedSchema(context, DorveFenSchemaAccessLockMode.NONE, DorveFenServerFixture.SCHEMA);
		// a GVI result removed from the result cache by a load that keeps the MDX result cache
		final String mdx = "SELECT [Measures].[Amount] ON 0 FROM [Sales]";
		context.setupRebuildMdxResultCacheInfos();
		context.onMdxResultCacheRemoved(new OlapResultCacheKey(schema, "administrator", Locale.ENGLISH, null), new GviDorveFenResultStoreReferenceKey(mdx, null, null, null, null));

		// Thread-safe list, since the audit listener may be called from an engine thread rather
		// than the test's.
		final List<String> executed = new CopyOnWriteArrayList<>();
		// Each execution is recorded as "user schema mdx".
		final OlapMdxAuditManager.Listener listener = (userName, tenant, schemaName, cube, executedMdx, reportPath, elapsedMS) -> executed.add(userName + " " + schemaName + " " + executedMdx);
		final OlapMdxAuditManager audit = fixture.engine.getOlapEngineComponent().getMdxAuditManager();
		audit.addListener(listener);
		try {
			fixture.engine.submitAndWaitGwtRequestEx(new GwtLoadSchemaMdxResultCachePostProcessingQuery(DorveFenServerFixture.SCHEMA, false));
			// run once: the post-processing took it
			fixture.engine.submitAndWaitGwtRequestEx(new GwtLoadSchemaMdxResultCachePostProcessingQuery(DorveFenServerFixture.SCHEMA, false));
		} finally {
			// Removed in finally so the listener does not collect queries of other tests sharing
			// the engine.
			audit.removeListener(listener);
		}
		// One entry only, run as dorveFen-cache: the second post-processing finds nothing left to
		// run.
		assertEquals(List.of("dorveFen-cache Sales " + mdx), executed);
	}
}
