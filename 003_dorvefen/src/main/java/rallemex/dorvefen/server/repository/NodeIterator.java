package rallemex.dorvefen.server.repository;

import org.jetbrains.annotations.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The child nodes of a node of the repository. The iteration may hold an underlying resource
 * (e.g., an open directory stream) that close() releases.
 */
public class NodeIterator<NODE extends Node> implements Closeable {

	private final Iterator<NODE> nodes;

	@Nullable
	private final Closeable resource;

	public NodeIterator(List<NODE> nodes) {
		this(nodes.iterator(), null);
	}

	public NodeIterator(Iterator<NODE> nodes, @Nullable Closeable resource) {
		this.nodes = nodes;
		this.resource = resource;
	}

	public boolean hasNext() {
		return nodes.hasNext();
	}

	public NODE nextNode() {
		if (!nodes.hasNext()) {
			throw new NoSuchElementException();
		}
		return nodes.next();
	}

	@Override
	public void close() throws IOException {
		if (resource != null) {
			resource.close();
		}
	}
}
