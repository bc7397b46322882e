/*
 * Candidate layout for a sparse list: callers feed it every occupied index through addIndex,
 * compare computeCost with the current cost, then call optimize on the winner.
 */
package rallemex.dorvefen.cluster.node.facts.sparse;

import rallemex.dorvefen.cluster.node.context.N_CancellingContext;

public abstract class N_SparseListOptimizer {
	protected final int sizeMax, size;

	public N_SparseListOptimizer(final int sizeMax, final int size) {
		this.sizeMax = sizeMax;
		this.size = size;
	}

	public abstract void addIndex(final int index);

	public abstract long computeCost();

	public abstract N_SparseList optimize(N_CancellingContext context, N_SparseList other);

	@Override
	public String toString() {
		return String.valueOf(computeCost());
	}

}
