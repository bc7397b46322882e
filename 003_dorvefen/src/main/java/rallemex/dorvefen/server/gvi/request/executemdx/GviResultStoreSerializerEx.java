/*
 * Result-store serializer backed by a serialized tidy resource instead of a byte array. Writing is
 * delegated to that resource, so the resource decides what reaches the stream.
 */
package rallemex.dorvefen.server.gvi.request.executemdx;

import rallemex.dorvefen.olap.entity.result.tidy.serialize.IOlapSerializedTidyResource;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreSerializer;

import java.io.IOException;
import java.io.OutputStream;

public class GviResultStoreSerializerEx extends OlapResultStoreSerializer {
	private final OlapResultStoreInformation     	info;
	private final IOlapSerializedTidyResource json;

	public GviResultStoreSerializerEx(OlapResultStoreInformation info, IOlapSerializedTidyResource json) {
		this.info = info;
		this.json = json;
	}

	public OlapResultStoreInformation getInfo() {
		return info;
	}

	public boolean isLZ4() {
		// Returns true unconditionally, matching the byte-array serializer.
		return true;
	}

	public void write(OutputStream out) throws IOException {
		json.write(out);
	}
}
