package rallemex.dorvefen.olap.component.context;

import rallemex.dorvefen.cluster.master.local.M_LocalCluster;
import rallemex.dorvefen.cluster.shared.context.S_MdxSessionContextRef;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.cmember.IOlapCalculatedMembers;
import rallemex.dorvefen.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.member.OlapCalculatedMember;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.eval.evaluator.OlapMdxExecutors;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.dorvefen.olap.eval.set.OlapSetDeclaration;
import rallemex.dorvefen.olap.goodies.writeback.OlapWriteBack;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.pub.tenant.OlapTenant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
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

	private final Map<String, List<OlapDeclaredFunction>> functions = new HashMap<>();

	private final Map<OlapCalculatedMemberManager, SessionCalculatedMembers> calcMembers = new IdentityHashMap<>();

	/**
	 * The write-backs of the transaction of the session (UPDATE CUBE), by measure, until COMMIT or
	 * ROLLBACK.
	 */
	private final Map<OlapMeasureMember, OlapWriteBack> writeBacks = new HashMap<>();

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
	 * The calculated members of the given manager (of a cube or of a schema) together with the ones
	 * created beside them in this session (CREATE SESSION MEMBER), which come first.
	 */
	public synchronized IOlapCalculatedMembers getCalcMemberManagerForLookup(OlapSchema schema, OlapCalculatedMemberManager calcMemberManager) {
		final IOlapCalculatedMembers sessionMembers = calcMembers.get(calcMemberManager);
		return sessionMembers != null ? sessionMembers : calcMemberManager;
	}

	/**
	 * A calculated member created in this session beside the ones of the manager, visible in this
	 * session only.
	 */
	public synchronized void addCalculatedMember(OlapCalculatedMemberManager calcMemberManager, OlapCalculatedMember member) {
		calcMembers.computeIfAbsent(calcMemberManager, SessionCalculatedMembers::new).addCalculatedMember(member);
	}

	/**
	 * The members, sets, functions and pending write-backs of this session on an unloaded schema go
	 * with it.
	 */
	public synchronized void onSchemaUnloaded(OlapSchema schema) {
		setDeclarations.remove(schema.getName());
		functions.remove(schema.getName());
		calcMembers.values().removeIf(members -> members.isOfSchema(schema));
		removeWriteBacks(schema);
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

	/**
	 * The functions created at session level (CREATE SESSION FUNCTION) for the schema.
	 */
	public synchronized List<OlapDeclaredFunction> getDeclaredFunctions(String schema) {
		List<OlapDeclaredFunction> declared = functions.get(schema);
		return declared != null ? new ArrayList<>(declared) : Collections.emptyList();
	}

	public synchronized void addDeclaredFunction(OlapSchema schema, OlapDeclaredFunction function) {
		functions.computeIfAbsent(schema.getName(), name -> new ArrayList<>()).add(function);
	}

	/**
	 * Chained to the earlier write-back of the measure.
	 */
	public synchronized void addWriteBack(OlapMeasureMember measure, OlapWriteBack writeBack) {
		writeBack.chain(writeBacks.get(measure));
		writeBacks.put(measure, writeBack);
	}

	/**
	 * The write-backs of the schema, taken out of the transaction (to commit or drop them).
	 */
	public synchronized Map<OlapMeasureMember, OlapWriteBack> removeWriteBacks(OlapSchema schema) {
		Map<OlapMeasureMember, OlapWriteBack> removed = new HashMap<>();
		writeBacks.entrySet().removeIf(entry -> {
			if (entry.getValue().isForSchema(schema)) {
				removed.put(entry.getKey(), entry.getValue());
				return true;
			}
			return false;
		});
		return removed;
	}

	public synchronized void onSessionDestroyed() {
		writeBacks.clear();
		calcMembers.clear();
		if (clusterContextRef != null) {
			M_LocalCluster cluster = applicationContext.getCluster();
			cluster.deleteMdxSessionContext(clusterContextRef);
			clusterContextRef = null;
		}
	}

	public String __debug() {
		return "session[" + sessionId + "] user[" + user.getName() + "]";
	}

	/**
	 * The members of a session beside those of a cube or schema manager.
	 */
	private static final class SessionCalculatedMembers extends OlapCalculatedMemberManager {
		private final OlapCalculatedMemberManager shared;

		SessionCalculatedMembers(OlapCalculatedMemberManager shared) {
			this.shared = shared;
		}

		boolean isOfSchema(OlapSchema schema) {
			for (OlapMember member : super.getCalculatedMembers()) {
				if (member.getDimension().getSchema() == schema) {
					return true;
				}
			}
			return false;
		}

		@Override
		@Nullable
		public OlapMember lookupCalculatedMember(OlapNameContext nameContext, OlapEntityIdentifier identifier) {
			final OlapMember member = super.lookupCalculatedMember(nameContext, identifier);
			return member != null ? member : shared.lookupCalculatedMember(nameContext, identifier);
		}

		@Override
		public List<OlapMember> getCalculatedMembers() {
			final List<OlapMember> members = shared.getCalculatedMembers();
			members.addAll(super.getCalculatedMembers());
			return members;
		}

		@Override
		public List<OlapMember> getVisibleCalculatedMembers(@Nullable OlapMemberFilter filter) {
			final List<OlapMember> members = shared.getVisibleCalculatedMembers(filter);
			members.addAll(super.getVisibleCalculatedMembers(filter));
			return members;
		}
	}
}
