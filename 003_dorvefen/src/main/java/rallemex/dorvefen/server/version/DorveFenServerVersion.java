package rallemex.dorvefen.server.version;

import rallemex.common.version.CdVersion;

/**
 * The version of the server: the Implementation-Version of its jar.
 */
public final class DorveFenServerVersion {

	/**
	 * Read once at class load and shared by every caller.
	 */
	private static final CdVersion VERSION = CdVersion.get(DorveFenServerVersion.class);

	private DorveFenServerVersion() {
	}

	public static CdVersion get() {
		return VERSION;
	}
}
