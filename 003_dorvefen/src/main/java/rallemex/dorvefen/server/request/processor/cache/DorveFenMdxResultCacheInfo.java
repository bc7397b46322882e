package rallemex.dorvefen.server.request.processor.cache;

import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCacheKey;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.pub.principal.OlapRegularPrincipal;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;

/**
 * A cached MDX result to rebuild (e.g. once its schema is reloaded keeping the MDX result cache):
 * the request is run again with the role (and locale) it was cached for.
 */
public abstract class DorveFenMdxResultCacheInfo {

	private final OlapResultCacheKey cacheKey;

	protected DorveFenMdxResultCacheInfo(OlapResultCacheKey cacheKey) {
		this.cacheKey = cacheKey;
	}

	public OlapResultCacheKey getCacheKey() {
		return cacheKey;
	}

	public String getSchemaName() {
		return cacheKey.getSchemaName();
	}

	/**
	 * Errors are logged: a result that cannot be rebuilt is simply not in the cache anymore.
	 */
	public void execute(DorveFenServerApplicationContext applicationContext) {
		// Only RuntimeExceptions are caught; an Error still propagates to the caller.
		try {
			unsafeExecute(applicationContext);
		} catch (RuntimeException ex) {
			OlapLoggers.MDX_EVALUATION_RESULT_CACHE.warn("[cache] schema [" + getSchemaName() + "] result rebuild error", ex);
		}
	}

	/**
	 * Subclasses run the request again; execute logs any RuntimeException they throw.
	 */
	protected abstract void unsafeExecute(DorveFenServerApplicationContext applicationContext);

	/**
	 * A session (not bound to any HTTP session) of the role the result was cached for.
	 */
	protected DorveFenServerSessionContext setupServerSessionContext(DorveFenServerApplicationContext applicationContext) {
		// The user name is fixed. The role and locale come from the cache key, so the result is
		// rebuilt for the same role and locale it was cached under.
		final OlapPrincipal principal = new OlapRegularPrincipal("dorveFen-cache", cacheKey.getRoleName(), cacheKey.getLocale());
		return DorveFenServerSessionContext.createSessionLess(applicationContext, principal, false);
	}
}
