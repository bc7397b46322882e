package rallemex.dorvefen.server.request.request.print;

import rallemex.dorvefen.request.request.DorveFenRequestReply;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;

import org.jetbrains.annotations.Nullable;

/**
 * The response produced by a print request.
 */
public class DorveFenPrintServerRequestReply extends DorveFenRequestReply {

	/**
	 * Volatile, so a response reported on one thread is seen by the others. Null until reported.
	 */
	@Nullable
	private volatile GviResponse response;

	public void reportResponse(GviResponse response) {
		this.response = response;
	}

	@Nullable
	public GviResponse getResponse() {
		return response;
	}

	@Override
	public boolean hasResponse() {
		return response != null;
	}

	@Override
	public void release() {
		// Read once, so the null check and the release act on the same response.
		final GviResponse current = response;
		if (current != null) {
			current.release();
		}
	}
}
