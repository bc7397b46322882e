package rallemex.dorvefen.server.request.request.gwt;

import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxScriptCompilationInfo;
import rallemex.dorvefen.pub.authorization.IOlapPermissionsService;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;

import org.jetbrains.annotations.Nullable;

public class DorveFenGwtServerRequestContext extends DorveFenServerRequestContext<DorveFenGwtServerRequest, DorveFenGwtServerRequestReply> {

	/**
	 * One reply per context, created with it. getRequestReply always returns this same instance.
	 */
	private final DorveFenGwtServerRequestReply reply = new DorveFenGwtServerRequestReply();
	/**
	 * Set only during scheduling setup of an MDX query. It is null for every other query, so
	 * readers must handle null.
	 */
	@Nullable
	private OlapEngineMdxScriptCompilationInfo mdxCompilationInfo;

	public DorveFenGwtServerRequestContext(DorveFenServerSessionContext sessionContext, DorveFenGwtServerRequest request) {
		super(sessionContext, request);
	}

	/**
	 * The request runs with the permissions of the given role (internal requests).
	 */
	public DorveFenGwtServerRequestContext(DorveFenServerSessionContext sessionContext, DorveFenGwtServerRequest request, String permissions) {
		super(sessionContext, request, permissions);
	}

	@Override
	public DorveFenGwtServerRequestReply getRequestReply() {
		return reply;
	}

	public IOlapPermissionsService getRolePermissionsService() {
		return getApplicationContext().getRolePermissionsService();
	}

	@Nullable
	public OlapEngineMdxScriptCompilationInfo getMdxCompilationInfo() {
		return mdxCompilationInfo;
	}

	public void setMdxCompilationInfo(@Nullable OlapEngineMdxScriptCompilationInfo mdxCompilationInfo) {
		this.mdxCompilationInfo = mdxCompilationInfo;
	}
}
