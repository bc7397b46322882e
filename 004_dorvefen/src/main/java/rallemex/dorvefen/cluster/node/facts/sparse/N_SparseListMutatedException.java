/*
 * Carries a source list and its replacement; callers in this package catch it around set and
 * continue with getTo().
 */
package rallemex.dorvefen.cluster.node.facts.sparse;

public class N_SparseListMutatedException extends Exception {

	private final N_SparseList from;
	private final N_SparseList to;

	public N_SparseListMutatedException(final N_SparseList from, final N_SparseList to) {
		this.from = from;
		this.to = to;
	}

	public N_SparseList getFrom() {
		return this.from;
	}

	public N_SparseList getTo() {
		return this.to;
	}
}
