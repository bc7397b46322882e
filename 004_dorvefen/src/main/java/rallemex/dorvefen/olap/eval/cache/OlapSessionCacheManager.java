package rallemex.dorvefen.olap.eval.cache;

import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapEngineSessionContext;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.eval.script.OlapScriptInformation;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaUnloadPartitionsInfo;

import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.Nullable;

/**
 * One user session as registered in the cache manager (OlapCacheManager.registerSession): its
 * engine session, keyed by the session id, with the HTTP session it belongs to (none for internal
 * sessions) and when it was created and last used. What the engine session keeps beside the
 * schemas (session members and sets) refers to the entities of a schema: it goes with an unloaded
 * schema. The other schema events change facts, partitions, scripts or permissions, which the
 * session does not keep.
 */
public class OlapSessionCacheManager implements IOlapSessionCacheManager {

	private final OlapEngineSessionContext sessionContext;
	@Nullable
	private final HttpSession httpSession;
	private final long createTimestampMS;
	/**
	 * Volatile so that a thread reading it without a lock sees the latest onUsed write.
	 */
	private volatile long lastUsedTimestampMS;

	public OlapSessionCacheManager(OlapEngineSessionContext sessionContext, @Nullable HttpSession httpSession) {
		this.sessionContext = sessionContext;
		this.httpSession = httpSession;
		this.createTimestampMS = System.currentTimeMillis();
		// A new session counts as used at creation, so its idle time starts there.
		this.lastUsedTimestampMS = createTimestampMS;
	}

	/**
	 * A request of the session is starting.
	 */
	public void onUsed() {
		lastUsedTimestampMS = System.currentTimeMillis();
	}

	@Override
	public String getUUID() {
		// The session id serves as the UUID by which the cache manager keys this session.
		return sessionContext.getSessionId();
	}

	@Override
	public String getUserName() {
		return sessionContext.getUserName();
	}

	@Override
	public String getUserRoleName() {
		return sessionContext.getUserRoleName();
	}

	@Override
	public long getCreateTimestampMS() {
		return createTimestampMS;
	}

	@Override
	public long getLastUsedTimestampMS() {
		return lastUsedTimestampMS;
	}

	@Override
	@Nullable
	public HttpSession getHttpSession() {
		return httpSession;
	}

	@Override
	public void onDestroyed() {
		// Lets the engine session release what it keeps once the session ends.
		sessionContext.onSessionDestroyed();
	}

	/**
	 * Nothing to do: the session keeps nothing tied to facts, partitions, scripts or permissions.
	 * The same holds for every empty handler below, so adding session state tied to those needs
	 * code in them.
	 */
	@Override
	public void onSchemaLoadedOnError(OlapSchema schema) {
	}

	@Override
	public void onSchemaMerged(OlapSchema schema) {
	}

	@Override
	public void onSchemaMergedOnError(OlapSchema schema) {
	}

	@Override
	public void onSchemaPartitionsUnloaded(OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
	}

	@Override
	public void onSchemaPartitionsLoaded(OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
	}

	@Override
	public void onSchemaPartitionsLoadError(OlapSchema schema) {
	}

	@Override
	public void onSchemaIncrLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo) {
	}

	@Override
	public void onSchemaIncrLoadedOnError(OlapSchema schema) {
	}

	@Override
	public void onSchemaUnloaded(OlapSchema schema) {
		// The only schema event passed on, because session members and sets refer to the entities
		// of the unloaded schema.
		sessionContext.onSchemaUnloaded(schema);
	}

	@Override
	public void onScriptStatementApplied(OlapSchema schema, OlapScriptInformation scriptInformation) {
	}

	@Override
	public void onWriteBackCommitted(OlapSchema schema) {
	}

	@Override
	public void onSecurityAllPermissionsRemoved(OlapSchema schema) {
	}

	@Override
	public void onSecurityPermissionsSwitched(OlapEngineRequestContext requestContext, OlapSchema schema, @Nullable IOlapSchemaPermission prevPermissions) {
	}
}
