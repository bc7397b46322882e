package rallemex.dorvefen.server.http;

import org.eclipse.jetty.server.handler.gzip.GzipHandler;

/**
 * Compresses the HTTP responses (when the client accepts it) except the ones already compressed
 * (images, archives, ...) and the streamed ones (AI chat answers).
 */
public class DorveFenHttpGzipHandler extends GzipHandler {

	public DorveFenHttpGzipHandler() {
		setMinGzipSize(1024);
		addExcludedMimeTypes("application/x-ndjson", "application/zip", "application/pdf", "image/png", "image/jpeg", "image/gif");
	}
}
