package rallemex.dorvefen.ux.processor;

import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsDashboardsVersion;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsReportingVersion;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapRepositoryManager;
import rallemex.dorvefen.gwt.server.repository.CompositeTypeRepository;
import rallemex.dorvefen.gwt.server.requesthandler.reporting.OlapReportRepositoryRequestContext;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxScriptCompilationInfo;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;
import rallemex.dorvefen.tenants.OlapTenantDefinition;
import rallemex.dorvefen.tenants.OlapTenantManager;
import rallemex.dorvefen.ux.admin.queries.docs.UxDocsRepositoryType;
import rallemex.dorvefen.ux.common.reply.UxApi;

import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.Nullable;

/**
 * What a UX request sees while processed: on top of the common request context, the API it came
 * through, its UX translations and, for the REST API, the tenant a super administrator acts for.
 */
public class UxServerRequestContext extends DorveFenServerRequestContext<UxServerRequest, UxServerRequestReply> {

	/**
	 * The HTTP session attribute holding the tenant a super administrator works for (SetTenant).
	 */
	public static final String SESSION_TENANT = "dorveFen.ux.tenant";

	private final UxServerRequestReply reply;
	private final UxBabylonService uxBabylonService;

	@Nullable
	private volatile OlapEngineMdxScriptCompilationInfo mdxCompilationInfo;

	public UxServerRequestContext( DorveFenServerSessionContext sessionContext, UxServerRequest request ) {
		// The client locale (header) when given, else the one of the user.
		super( sessionContext, request, request.getLocale() );
		// Runs before the babylon service is built, which reads the locale of the engine context.
		request.getQuery().setupMdxRequestProperties( olapEngineRequestContext );
		reply = new UxServerRequestReply();
		uxBabylonService = new UxBabylonService( request.getApi(), olapEngineRequestContext.getLocale() );
		// getSession(false) creates no session. Without one, or without a stored tenant, the
		// user's own tenant is kept.
		HttpSession session = request.getHttpRequest().getSession( false );
		OlapTenant sessionTenant = session != null ? (OlapTenant) session.getAttribute( SESSION_TENANT ) : null;
		// A tenant stored in the session is applied only for a super administrator; for anyone
		// else it is ignored.
		if ( sessionTenant != null && isSuperAdministrator() ) {
			resetUserTenant( sessionTenant );
		}
	}

	@Override
	public UxServerRequestReply getRequestReply() {
		return reply;
	}

	public UxApi getApi() {
		return request.getApi();
	}

	public boolean isForRestApi() {
		return request.getApi() == UxApi.REST;
	}

	public UxBabylonService getUxBabylonService() {
		return uxBabylonService;
	}

	/**
	 * An administrator that belongs to no tenant: it may act for any tenant of the server.
	 */
	public boolean isSuperAdministrator() {
		// Reads the tenant of the session context, so resetting the request's tenant does not
		// change this answer.
		return isAdministrator() && sessionContext.getUserTenant() == null;
	}

	public OlapTenantManager getTenantManager() {
		return getApplicationContext().getTenantManager();
	}

	/**
	 * The tenant the request acts for from now on, its directories included: given to the request
	 * (REST API) or chosen for its session (SetTenant), a super administrator only.
	 */
	public void resetUserTenant( OlapTenant tenant ) {
		olapEngineRequestContext.resetUserTenant( tenant );
	}

	public CompositeTypeRepository getStringsRepository() {
		return getApplicationContext().getRepositoryManager().getMdxQueryRepository( asRuntimeContext() );
	}

	public OlapDocsRepository getDocsRepository( UxDocsRepositoryType type ) {
		OlapRepositoryManager repositories = getApplicationContext().getRepositoryManager();
		// A switch expression over the enum with no default, so a new repository type will not
		// compile until it gets a case here.
		return switch ( type ) {
			case WEB_DOCS -> repositories.getDocsRepository( asRuntimeContext() );
			case WEB_PUBLIC -> repositories.getWebPublicRepository( asRuntimeContext() );
			case FILE_SYSTEM -> repositories.getFileSystemRootRepository( asRuntimeContext() );
		};
	}

	/**
	 * The context of the docs repository for this request: of another user when a name is given,
	 * with the rights of an administrator when asked.
	 */
	public IOlapDocsRequestContext createDocsRequestContext( @Nullable String userName, boolean asAdministrator ) {
		// The overrides only add rights: asAdministrator false keeps the user's own rights, and a
		// null name keeps the current user.
		return new OlapReportRepositoryRequestContext( this, request.getQuery().getVersion(), null ) {
			@Override
			public String getUserName() {
				return userName != null ? userName : super.getUserName();
			}

			@Override
			public boolean isAdministrator() {
				return asAdministrator || super.isAdministrator();
			}

			@Override
			public boolean isDocAdministrator() {
				return asAdministrator || super.isDocAdministrator();
			}
		};
	}

	/**
	 * Reads the repository of the given tenant, not the request's, with administrator rights; null
	 * when nothing is installed.
	 */
	@Nullable
	public OlapDocsDashboardsVersion getActiveDashboardsVersion( OlapTenantDefinition tenant ) {
		OlapDocsRepository repository = getTenantDocsRepository( tenant );
		return repository.getInstalledDashboardsVersion( createDocsRequestContext( null, true ) );
	}

	@Nullable
	public OlapDocsReportingVersion getActiveReportingVersion( OlapTenantDefinition tenant ) {
		OlapDocsRepository repository = getTenantDocsRepository( tenant );
		return repository.getInstalledReportingVersion( createDocsRequestContext( null, true ) );
	}

	/**
	 * Builds a runtime context for the tenant definition, so the repository is that tenant's own
	 * docs repository.
	 */
	private OlapDocsRepository getTenantDocsRepository( OlapTenantDefinition tenant ) {
		OlapTenant olapTenant = new OlapTenant( tenant.getName(), tenant.getDirectory() );
		OlapRuntimeContext context = OlapRuntimeContext.create( getApplicationContext().getOlapEngineApplicationContext(), olapTenant );
		return getApplicationContext().getRepositoryManager().getDocsRepository( context );
	}

	@Nullable
	public OlapEngineMdxScriptCompilationInfo getMdxCompilationInfo() {
		return mdxCompilationInfo;
	}

	public void setMdxCompilationInfo( OlapEngineMdxScriptCompilationInfo mdxCompilationInfo ) {
		this.mdxCompilationInfo = mdxCompilationInfo;
	}
}
