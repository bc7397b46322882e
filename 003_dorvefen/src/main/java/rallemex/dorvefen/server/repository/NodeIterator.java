package rallemex.dorvefen.server.repository;

import java.util.Iterator;
import java.util.List;

/**
 * The child nodes of a node of the repository.
 */
public class NodeIterator<NODE extends Node> implements AutoCloseable {

	private final Iterator<NODE> nodes;

	public NodeIterator(List<NODE> nodes) {
		this.nodes = nodes.iterator();
	}

	public boolean hasNext() {
		return nodes.hasNext();
	}

	public NODE nextNode() {
		return nodes.next();
	}

	@Override
	public void close() {
		// the nodes are in memory
	}
}
