package rallemex.dorvefen.embedded;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Tells the ping end point (user defined property "dorveFen.ping.url" of the server configuration)
 * that a server started. Without that property nothing is sent; the ping never blocks the start.
 */
public final class DorveFenEnginePingHelper {

	public static final String PING_URL_PROPERTY = "dorveFen.ping.url";

	private DorveFenEnginePingHelper() {
	}

	public static void ping(String pingMode, int httpPort, String lixType, String holderName, DorveFenRequestStatusManager requestStatusManager) {
		// A missing or empty property means no ping at all, only a log line.
		final String url = OlapEngineApplicationContext.get().getUserDefinedProperty(PING_URL_PROPERTY);
		if (CdStringUtils.isEmpty(url)) {
			OlapLoggers.GENERAL.info("[ping] no ping URL configured (" + PING_URL_PROPERTY + ")");
			return;
		}
		// A daemon thread keeps a slow or unreachable end point from delaying start-up or
		// shutdown.
		final Thread thread = new Thread(() -> doPing(url, pingMode, httpPort, lixType, holderName), "dorveFen-ping");
		thread.setDaemon(true);
		thread.start();
	}

	private static void doPing(String url, String pingMode, int httpPort, String lixType, String holderName) {
		try {
			// Each text value is URL-encoded, with null sent as an empty value.
			final String query = "mode=" + encode(pingMode) + "&port=" + httpPort + "&type=" + encode(lixType) + "&holder=" + encode(holderName);
			// If the URL already has a query, the parameters are appended with '&' instead of a
			// second '?'.
			final HttpURLConnection connection = (HttpURLConnection) URI.create(url + (url.contains("?") ? "&" : "?") + query).toURL().openConnection();
			// The 5000 ms timeouts bound how long the ping thread can hang.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			// getResponseCode sends the request; only the status is kept, and the body is never
			// read.
			final int status = connection.getResponseCode();
			connection.disconnect();
			OlapLoggers.GENERAL.info("[ping] " + url + " : " + status);
		} catch (IOException | RuntimeException ex) {
			OlapLoggers.GENERAL.warn("[ping] " + url + " : " + ex.getMessage());
		}
	}

	private static String encode(String value) {
		return URLEncoder.encode(value != null ? value : "", StandardCharsets.UTF_8);
	}
}
