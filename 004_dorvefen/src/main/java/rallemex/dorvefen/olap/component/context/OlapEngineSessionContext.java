package rallemex.dorvefen.olap.component.context;

import rallemex.dorvefen.cluster.master.local.M_LocalCluster;
import rallemex.dorvefen.cluster.shared.context.S_MdxSessionContextRef;
import rallemex.dorvefen.olap.entity.cmember.IOlapCalculatedMembers;
import rallemex.dorvefen.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.dorvefen.olap.eval.evaluator.OlapMdxExecutors;
import rallemex.dorvefen.olap.eval.set.OlapSetDeclaration;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.pub.tenant.OlapTenant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * One user session of the engine: who is connected, with which loggers, and the session context
 * created on the cluster for the MDX evaluations of the session.
 */
public class OlapEngineSessionContext {

	private final OlapEngineApplicationContext applicationContext;
	private final boolean monitoring;
	private final String sessionId;
	private final OlapPrincipal user;

	@Nullable
	private S_MdxSessionContextRef clusterContextRef;

	private final Map<String, List<OlapSetDeclaration>> setDeclarations = new HashMap<>();

	public OlapEngineSessionContext(OlapEngineApplicationContext applicationContext,
											  boolean monitoring,
											  String sessionId,
											  OlapPrincipal user) {
		this.applicationContext = applicationContext;
		this.monitoring = monitoring;
		this.sessionId = sessionId;
		this.user = user;
	}

	public OlapEngineApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public String getSessionId() {
		return sessionId;
	}

	public OlapPrincipal getUser() {
		return user;
	}

	public String getUserName() {
		return user.getName();
	}

	public String getUserRoleName() {
		return user.getRoleName();
	}

	/**
	 * The locale of the user; English for a user without a locale of its own.
	 */
	public Locale getUserLocale() {
		final Locale locale = user.getLocale();
		return locale != null ? locale : Locale.ENGLISH;
	}

	@Nullable
	public OlapTenant getUserTenant() {
		return user.getTenant();
	}

	public IOlapContextLoggers getLoggers() {
		return monitoring ? OlapMonitoringLoadContextLoggers.INSTANCE : IOlapContextLoggers.DEFAULT;
	}

	public OlapMdxExecutors getMdxExecutors() {
		return applicationContext.getMdxExecutorsManager().getExecutors(getUserTenant());
	}

	/**
	 * The session context on the cluster is created on first use and deleted with the session.
	 */
	public synchronized S_MdxSessionContextRef getClusterContextRef() {
		if (clusterContextRef == null) {
			S_MdxSessionContextRef ref = new S_MdxSessionContextRef(this);
			applicationContext.getCluster().createMdxSessionContext(ref.createObjectInitData());
			clusterContextRef = ref;
		}
		return clusterContextRef;
	}

	/**
	 * The calculated members created in this session are not kept apart from the ones of the
	 * schema or cube: the lookup goes to the given manager.
	 */
	public IOlapCalculatedMembers getCalcMemberManagerForLookup(OlapSchema schema, OlapCalculatedMemberManager calcMemberManager) {
		return calcMemberManager;
	}

	/**
	 * The sets created at session level (CREATE SET) for the schema.
	 */
	public synchronized List<OlapSetDeclaration> getSetDeclarations(OlapSchema schema) {
		List<OlapSetDeclaration> declarations = setDeclarations.get(schema.getName());
		return declarations != null ? new ArrayList<>(declarations) : Collections.emptyList();
	}

	public synchronized void addSetDeclaration(OlapSchema schema, OlapSetDeclaration setDeclaration) {
		setDeclarations.computeIfAbsent(schema.getName(), name -> new ArrayList<>()).add(setDeclaration);
	}

	public synchronized void onSessionDestroyed() {
		if (clusterContextRef != null) {
			M_LocalCluster cluster = applicationContext.getCluster();
			cluster.deleteMdxSessionContext(clusterContextRef);
			clusterContextRef = null;
		}
	}

	public String __debug() {
		return "session[" + sessionId + "] user[" + user.getName() + "]";
	}
}
