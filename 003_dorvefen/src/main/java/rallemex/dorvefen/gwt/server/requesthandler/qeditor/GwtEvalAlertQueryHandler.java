/*
 * Evaluates an alert sent from the GWT query editor and returns either whether it fired or a
 * status kind explaining why it was not evaluated. handleImpl delegates to doHandleImpl, which
 * resolves the schema under read access, builds the alert from the request's name, statement and
 * cube name, optionally impersonates a role, then calls evalAlert. evalAlert goes through a
 * per-schema alert result cache when the request context supplies one, checking it before and
 * filling it after doEvalAlert. doEvalAlert runs the evaluation as a single cell-processing task
 * on the MDX executors under an execution permit. Each stage records request details and scheduler
 * log lines.
 */
package rallemex.dorvefen.gwt.server.requesthandler.qeditor;

import rallemex.common.exception.CdErrorCode;
import rallemex.common.utils.CdLocaleUtils;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.gwt.server.requesthandler.common.GwtAbstractOlapEngineQueryHandler;
import rallemex.dorvefen.gwt.server.requesthandler.common.GwtAbstractQueryHandler;
import rallemex.dorvefen.gwt.shared.portlets.qeditor.command.GwtEvalAlertQuery;
import rallemex.dorvefen.gwt.shared.portlets.qeditor.command.GwtEvalAlertQueryResult;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.eval.alert.OlapAlertEvalHelper;
import rallemex.dorvefen.olap.eval.alert.OlapAlertResultStoreReferenceKey;
import rallemex.dorvefen.olap.eval.alert.OlapAlertResultStoreSerializer;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCache;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreDeSerializer;
import rallemex.dorvefen.olap.eval.evaluator.OlapMdxExecutionPermit;
import rallemex.dorvefen.olap.eval.evaluator.OlapMdxExecutors;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.facts.cells.IOlapFactsCellEvaluationTask;
import rallemex.dorvefen.olap.eval.facts.cells.OlapFactsCellEvaluationTaskFactory;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementWithCubeSelectExecutionContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapAlert;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequestContext;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenSchedulerKind;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class GwtEvalAlertQueryHandler extends GwtAbstractOlapEngineQueryHandler<GwtEvalAlertQuery, GwtEvalAlertQueryResult> {

	@Override
	protected GwtAbstractQueryHandler.AssertProcessor<GwtEvalAlertQuery> createAssertRequestAuthorizedProcessor() {
		return new GwtAbstractQueryHandler.AssertProcessor<GwtEvalAlertQuery>() {
			@Override
			public void assertRequestAuthorized(DorveFenServerRequestContext requestContext, GwtEvalAlertQuery request, OlapRoleApplicationPermissions permissions) throws OlapRoleAuthorizationException {
				permissions.assertAlertEnabled();
			}
		};
	}

	@Override
	protected GwtEvalAlertQueryResult handleImpl(final DorveFenGwtServerRequestContext requestContext, final GwtEvalAlertQuery serverRequest) {
		final OlapEngineRequestContext olapEngineRequestContext = requestContext.getOlapEngineRequestContext();
		final GwtEvalAlertQueryResult res = doHandleImpl(olapEngineRequestContext, serverRequest);

		final GwtEvalAlertQueryResult.Kind kind = res.kind();
		final String err = res.getError();
		if (GwtEvalAlertQueryResult.Kind.OK == kind) {
			olapEngineRequestContext.onDetailAdded("Alert Result", "" + res.isAlerted());
		} else {
			olapEngineRequestContext.onDetailAdded("Alert Result", kind.name() + (err != null ? " " + err : ""));
		}
		return res;
	}

	/**
	 * Resolves everything the evaluation needs and turns a missing schema into a result kind
	 * instead of an exception, so the caller can still record it.
	 */
	private GwtEvalAlertQueryResult doHandleImpl(final OlapEngineRequestContext olapEngineRequestContext, final GwtEvalAlertQuery serverRequest) {
		final OlapEngineComponent olapEngine = olapEngineRequestContext.getOlapEngineComponent();

		final String schemaName = serverRequest.getSchemaName();
		final String alertName = serverRequest.getAlertName();
		final String alertStatement = serverRequest.getAlertStatement();
		final String alertCubeName = serverRequest.getAlertCubeName();

		olapEngineRequestContext.onDetailAdded("Alert Schema", schemaName);
		olapEngineRequestContext.onDetailAdded("Alert Name", alertName);

		// A null schema covers both a schema that is deployed but not loaded and one that is not
		// deployed; isSchemaDeployed tells them apart. Both cases return alerted false with no
		// error text, but only the second is logged as an error.
		final OlapSchema schema = olapEngine.getAuthorizedSchema(olapEngineRequestContext, DorveFenSchemaAccessLockMode.READ, schemaName);
		if (schema == null) {
			if (olapEngine.isSchemaDeployed(olapEngineRequestContext.asRuntimeContext(), schemaName)) {
				if (OlapLoggers.SCHEDULER.isInfoEnabled()) {
					OlapLoggers.SCHEDULER.info(DorveFenSchedulerKind.ALERTS.logName() + " [schema:" + schemaName + "] [alert:" + alertName + "] not evaluated as the schema is not loaded");
				}
				return new GwtEvalAlertQueryResult(GwtEvalAlertQueryResult.Kind.SCHEMA_NOT_LOADED, false, null);
			} else {
				OlapLoggers.SCHEDULER.error(DorveFenSchedulerKind.ALERTS.logName() + " [schema:" + schemaName + "] [alert:" + alertName + "] missing schema");
				return new GwtEvalAlertQueryResult(GwtEvalAlertQueryResult.Kind.MISSING_SCHEMA, false, null);
			}
		}

		// The alert is built from the request's own statement and cube name rather than looked up
		// in the schema, so evaluating it does not need the alert to be defined in the schema.
		final OlapAlert alert = new OlapAlert(alertName, alertStatement, alertCubeName);
		if (alert == null) {
			OlapLoggers.SCHEDULER.error(DorveFenSchedulerKind.ALERTS.logName() + " [schema:" + schemaName + "] [alert:" + alertName + "] missing alert");
			return new GwtEvalAlertQueryResult(GwtEvalAlertQueryResult.Kind.MISSING_ALERT, false, null);
		}
		if (OlapLoggers.SCHEDULER.isInfoEnabled()) {
			OlapLoggers.SCHEDULER.info(DorveFenSchedulerKind.ALERTS.logName() + " alert evaluation started [schema:" + schemaName + "] [alert:" + alertName + "]");
		}
		// The generated statement is also the text used as the result cache key in
		// doEvalAlertWithCache.
		olapEngineRequestContext.onDetailAdded("Alert Create Statement", alert.createStatement());

		final String roleName = serverRequest.getRoleName();
		final OlapEngineRequestContext engineRequestContext;
		// With a role name, evaluation runs under an impersonated context using the request's
		// locale; the locale is only resolved in this branch. Without one, the caller's own
		// context is used.
		if (roleName != null) {
			if (OlapLoggers.SCHEDULER.isInfoEnabled()) {
				OlapLoggers.SCHEDULER.info(DorveFenSchedulerKind.ALERTS.logName() + " alert evaluation impersonated [schema:" + schemaName + "] [alert:" + alertName + "] [role:" + roleName + "]");
			}
			final String localeName = serverRequest.getLocaleName();
			final Locale locale = CdLocaleUtils.fromName(localeName);
			engineRequestContext = olapEngineRequestContext.impersonate(roleName, locale);
		} else {
			engineRequestContext = olapEngineRequestContext;
		}

		return evalAlert(engineRequestContext, schema, alert);
	}

	/**
	 * Takes the cached path only when the context returns a result cache for this schema; a null
	 * cache means every call evaluates directly.
	 */
	protected GwtEvalAlertQueryResult evalAlert(final OlapEngineRequestContext requestContext, final OlapSchema schema, final OlapAlert alert) {

		final OlapResultCache resultCache = requestContext.getOrCreateResultCacheForAlerts(schema);
		if (resultCache != null) {
			return doEvalAlertWithCache(requestContext, resultCache, schema, alert);
		} else {
			return doEvalAlert(requestContext, schema, alert);
		}
	}

	/**
	 * Resolves the cube and runs one evaluation, returning an OK result or MISSING_CUBE; any other
	 * failure is thrown to the caller.
	 */
	protected GwtEvalAlertQueryResult doEvalAlert(final OlapEngineRequestContext requestContext, final OlapSchema schema, final OlapAlert alert) {

		final String schemaName = schema.getName();
		final String alertName = alert.getName();

		final OlapCube cube;
		try {
			cube = OlapAlertEvalHelper.resolveAlertCube(requestContext, schema, alert);
		} catch (OlapEvaluationException ex) {
			// ALERT_MISSING_CUBE and ALERT_CUBE_UNSPECIFIED both map to the MISSING_CUBE kind with
			// the exception message as error text. Any other error code is rethrown unchanged.
			final CdErrorCode errCode = ex.getErrorCode();
			if (errCode == OlapErrorCode.ALERT_MISSING_CUBE) {
				OlapLoggers.SCHEDULER.error(DorveFenSchedulerKind.ALERTS.logName() + " [schema:" + schemaName + "] [alert:" + alertName + "] missing cube : " + ex.getMessage());
				return new GwtEvalAlertQueryResult(GwtEvalAlertQueryResult.Kind.MISSING_CUBE, false, ex.getMessage());
			} else if (errCode == OlapErrorCode.ALERT_CUBE_UNSPECIFIED) {
				OlapLoggers.SCHEDULER.error(DorveFenSchedulerKind.ALERTS.logName() + " [schema:" + schemaName + "] [alert:" + alertName + "] cube unspecified : " + ex.getMessage());
				return new GwtEvalAlertQueryResult(GwtEvalAlertQueryResult.Kind.MISSING_CUBE, false, ex.getMessage());
			} else {
				throw ex;
			}
		}

		// One-element arrays let the anonymous task assign its outcome, since captured locals must
		// be effectively final. A RuntimeException from eval is stored instead of propagating
		// inside the executor, and rethrown after execution finishes.
		final Boolean[] alerted = new Boolean[1];
		final RuntimeException[] error = new RuntimeException[1];

		final IOlapFactsCellEvaluationTask task = new IOlapFactsCellEvaluationTask() {
			@Override
			public void execute() {
				try {
					alerted[0] = OlapAlertEvalHelper.eval(requestContext, schema, cube, alert);
				} catch (RuntimeException ex) {
					error[0] = ex;
				}
			}
		};

		// The context is built for the resolved schema and cube; it supplies the execution permit
		// and is handed to the executors.
		final OlapMdxStatementWithCubeSelectExecutionContext sContext = new OlapMdxStatementWithCubeSelectExecutionContext(requestContext,
				requestContext.getOlapEngineProperties(), null, null, schema, cube, true);

		// Hands out the single task on the first call and null afterwards, so the executors run
		// the alert evaluation exactly once per doEvalAlert call. The returned flag belongs to
		// this factory instance only.
		final OlapFactsCellEvaluationTaskFactory tasks = new OlapFactsCellEvaluationTaskFactory(sContext) {
			boolean returned = false;

			@Nullable
			@Override
			protected IOlapFactsCellEvaluationTask nextTask() {
				if (returned) {
					return null;
				} else {
					returned = true;
					return task;
				}
			}
		};

		// The permit is released in finally so it is given back even when execution throws. A
		// cancelled permit skips evaluation entirely and yields an OK result with alerted false.
		final OlapMdxExecutionPermit permit = sContext.acquireMdxExecutionPermit();
		if (!permit.isCancelled()) {
			try {
				final OlapMdxExecutors executors = requestContext.getMdxExecutors();
				executors.executeForCellsProcessing(sContext, tasks, permit);
			} finally {
				sContext.releaseMdxExecutionPermit(permit);
			}
		} else {
			alerted[0] = false;
			if (OlapLoggers.SCHEDULER.isInfoEnabled()) {
				OlapLoggers.SCHEDULER.info(DorveFenSchedulerKind.ALERTS.logName() + " alert evaluation CANCELLED [schema:" + schemaName + "] [alert:" + alertName + "] [value:" + alerted[0] + "]");
			}
		}

		// The stored exception is rethrown before the null check, so an evaluation failure
		// surfaces as its own exception. A still-null result with no error means the task never
		// set a value.
		if (error[0] != null) {
			throw error[0];
		}
		if (alerted[0] == null) {
			throw new RuntimeException("internal error: missing alert evaluation result");
		}
		if (OlapLoggers.SCHEDULER.isInfoEnabled()) {
			OlapLoggers.SCHEDULER.info(DorveFenSchedulerKind.ALERTS.logName() + " alert evaluation completed [schema:" + schemaName + "] [alert:" + alertName + "] [value:" + alerted[0] + "]");
		}

		return new GwtEvalAlertQueryResult(GwtEvalAlertQueryResult.Kind.OK, alerted[0], null);
	}

	/**
	 * Looks the alert up in the cache by its generated statement text, so alerts that produce the
	 * same statement share one entry. On a miss, it evaluates and stores only successful results.
	 */
	protected GwtEvalAlertQueryResult doEvalAlertWithCache(final OlapEngineRequestContext olapEngineRequestContext, final OlapResultCache resultCache, final OlapSchema schema, final OlapAlert alert) {

		final String schemaName = schema.getName();
		final String alertName = alert.getName();

		final String mdx = alert.createStatement();
		final OlapAlertResultStoreReferenceKey resultKey = new OlapAlertResultStoreReferenceKey(mdx);
		final OlapResultStoreDeSerializer cachedResult = resultCache.getResult(olapEngineRequestContext, resultKey);
		if (cachedResult != null) {
			// The cached form keeps the outcome in the first byte: any nonzero value reads as
			// alerted true, zero as false. A hit returns OK without touching the cube or the
			// executors.
			final byte[] bytes = cachedResult.bytes();
			final boolean alerted = bytes[0] != 0;
			olapEngineRequestContext.onDetailAdded("MDX (cache)", "Got result from cache (" + alerted + ")");
			final GwtEvalAlertQueryResult result = new GwtEvalAlertQueryResult(GwtEvalAlertQueryResult.Kind.OK, alerted, null);
			if (OlapLoggers.MDX_EVALUATION_RESULT_CACHE.isDebugEnabled()) {
				OlapLoggers.MDX_EVALUATION_RESULT_CACHE.debug("[result-cache] MDX result (" + alerted + ") from cache for alert [schema:" + schemaName + "] [alert:" + alertName + "]");
			}
			if (OlapLoggers.SCHEDULER.isInfoEnabled()) {
				OlapLoggers.SCHEDULER.info(DorveFenSchedulerKind.ALERTS.logName() + " alert evaluation completed [schema:" + schemaName + "] [alert:" + alertName + "] [value:" + alerted + "]");
			}
			return result;

		}

		final GwtEvalAlertQueryResult result = doEvalAlert(olapEngineRequestContext, schema, alert);
		// Non-OK results such as MISSING_CUBE are returned without caching, so a later call
		// evaluates again.
		if (!result.isOk()) {
			return result;
		}

		final boolean alerted = result.isAlerted();
		final OlapAlertResultStoreSerializer resultSerializer = new OlapAlertResultStoreSerializer(alerted);
		// When addResult returns false, nothing is recorded and the freshly computed result is
		// still returned.
		if (resultCache.addResult(olapEngineRequestContext, resultKey, resultSerializer)) {
			olapEngineRequestContext.onDetailAdded("MDX (cache)", "Result stored into cache (" + alerted + ")");
			if (OlapLoggers.MDX_EVALUATION_RESULT_CACHE.isDebugEnabled()) {
				OlapLoggers.MDX_EVALUATION_RESULT_CACHE.debug("[result-cache] MDX result (" + alerted + ") stored into cache for alert [schema:" + schemaName + "] [alert:" + alertName + "]");
			}
		}

		return result;
	}
}
