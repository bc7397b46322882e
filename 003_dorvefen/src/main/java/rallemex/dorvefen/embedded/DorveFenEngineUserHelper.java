package rallemex.dorvefen.embedded;

import rallemex.dorvefen.server.context.DorveFenServerSessionContext;

/**
 * The session (and role) the internal requests of the engine run with.
 */
public class DorveFenEngineUserHelper {

	private final DorveFenServerSessionContext sessionContext;
	private final String roleName;

	public DorveFenEngineUserHelper(DorveFenServerSessionContext sessionContext, String roleName) {
		this.sessionContext = sessionContext;
		this.roleName = roleName;
	}

	public DorveFenServerSessionContext getSessionContext() {
		return sessionContext;
	}

	/**
	 * The role whose permissions the requests run with.
	 */
	public String getPermissions() {
		// Returns the role name itself, not a resolved set of permissions.
		return roleName;
	}

	/**
	 * Forwards to the session context given at construction; the role name needs no release.
	 */
	public void onDestroyed() {
		sessionContext.onDestroyed();
	}
}
