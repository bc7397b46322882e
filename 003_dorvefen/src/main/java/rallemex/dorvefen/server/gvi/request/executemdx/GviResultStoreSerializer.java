/*
 * Result-store serializer that holds ready-made JSON bytes with their store information and copies
 * the bytes unchanged to the output stream.
 */
package rallemex.dorvefen.server.gvi.request.executemdx;

import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreSerializer;

import java.io.IOException;
import java.io.OutputStream;

public class GviResultStoreSerializer extends OlapResultStoreSerializer {
	private final OlapResultStoreInformation     	info;
	private final byte[]							json;

	public GviResultStoreSerializer(OlapResultStoreInformation info, byte[] json) {
		this.info = info;
		this.json = json;
	}

	public OlapResultStoreInformation getInfo() {
		return info;
	}

	public boolean isLZ4() {
		// Returns true unconditionally, whatever bytes are held.
		return true;
	}

	public void write(OutputStream out) throws IOException {
		out.write(json);
	}
}
