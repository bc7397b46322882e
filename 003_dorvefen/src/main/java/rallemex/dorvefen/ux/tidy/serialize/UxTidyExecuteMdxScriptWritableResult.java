package rallemex.dorvefen.ux.tidy.serialize;

import rallemex.dorvefen.olap.entity.result.tidy.serialize.IOlapSerializedTidyResource;
import rallemex.dorvefen.ux.UxRestReplyPayload;
import rallemex.dorvefen.ux.common.reply.payload.UxReplyPayload;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The tidy tables of an MDX script, already serialized as JSON (kept aside, e.g. in files) and
 * streamed into the reply: {"infos": table, "results": [table, ...]}.
 */
public class UxTidyExecuteMdxScriptWritableResult extends UxReplyPayload implements UxRestReplyPayload {

	@Nullable
	private final transient IOlapSerializedTidyResource infos;
	private final transient List<IOlapSerializedTidyResource> results;

	public UxTidyExecuteMdxScriptWritableResult(@Nullable IOlapSerializedTidyResource infos, List<IOlapSerializedTidyResource> results) {
		this.infos = infos;
		this.results = results;
	}

	/**
	 * Writes {"infos":...,"results":[...]}. Without infos, both the key and its trailing comma are
	 * left out. No results give "results":[].
	 */
	public void write(OutputStream out) throws IOException {
		out.write('{');
		if (infos != null) {
			out.write("\"infos\":".getBytes(StandardCharsets.UTF_8));
			infos.write(out);
			out.write(',');
		}
		out.write("\"results\":[".getBytes(StandardCharsets.UTF_8));
		// A comma goes before every table except the first, so the array stays valid JSON.
		for (int ii = 0; ii < results.size(); ii++) {
			if (ii > 0) {
				out.write(',');
			}
			results.get(ii).write(out);
		}
		out.write("]}".getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Frees infos when present and every result table; writing them does not free them.
	 */
	@Override
	public void release() {
		if (infos != null) {
			infos.release();
		}
		for (IOlapSerializedTidyResource result : results) {
			result.release();
		}
	}
}
