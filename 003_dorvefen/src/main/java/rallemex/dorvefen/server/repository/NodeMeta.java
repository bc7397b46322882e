package rallemex.dorvefen.server.repository;

import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsSharing;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The meta information of a node (its permissions), stored as JSON beside the node.
 */
public class NodeMeta {

	private static final Gson GSON = new GsonBuilder().create();

	private boolean applyInheritedPermissions = true;
	private List<OlapDocsSharing> permissions = new ArrayList<>();

	public NodeMeta() {
	}

	public NodeMeta(boolean applyInheritedPermissions, List<OlapDocsSharing> permissions) {
		this.applyInheritedPermissions = applyInheritedPermissions;
		this.permissions = new ArrayList<>(permissions);
	}

	public static NodeMeta load(InputStream in) throws IOException {
		final Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
		final NodeMeta meta = GSON.fromJson(reader, NodeMeta.class);
		if (meta == null) {
			return new NodeMeta();
		}
		if (meta.permissions == null) {
			meta.permissions = new ArrayList<>();
		}
		return meta;
	}

	/**
	 * Writes the meta as JSON; closeStream false leaves the stream open (e.g. a zip entry).
	 */
	public void save(OutputStream out, boolean closeStream) throws IOException {
		final Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		GSON.toJson(this, writer);
		writer.flush();
		if (closeStream) {
			writer.close();
		}
	}

	public boolean isEmpty() {
		return applyInheritedPermissions && permissions.isEmpty();
	}

	public boolean isApplyInheritedPermissions() {
		return applyInheritedPermissions;
	}

	public boolean hasPermissions() {
		return !permissions.isEmpty();
	}

	public List<OlapDocsSharing> getPermissions() {
		return permissions;
	}
}
