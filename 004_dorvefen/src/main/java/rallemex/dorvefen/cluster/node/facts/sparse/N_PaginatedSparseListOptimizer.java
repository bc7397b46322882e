/*
 * Estimates the array overhead of a paginated list with a given page width and can build that
 * list. addIndex takes each occupied index and keeps the highest used offset per page, and
 * computeCost prices the outer array plus each used page up to that offset.
 */
package rallemex.dorvefen.cluster.node.facts.sparse;

import rallemex.common.system.CdVirtualMachine;
import rallemex.dorvefen.cluster.node.context.N_CancellingContext;

public class N_PaginatedSparseListOptimizer extends N_SparseListOptimizer {
	private final int bits, mask;
	private final int[] pages;

	public N_PaginatedSparseListOptimizer(final int sizeMax, final int size, final int bits) {
		super(sizeMax, size);
		this.bits = bits;
		this.mask = (1 << bits) - 1;
		// One entry per page that sizeMax can reach, where -1 means no index was seen; for
		// example, sizeMax 5000 with bits 10 gives (4999 >> 10) + 1 = 5 pages.
		this.pages = new int[computePageCount(sizeMax, bits)];
		for (int pp = 0; pp < this.pages.length; pp++) {
			this.pages[pp] = -1;
		}
	}

	private static int computePageCount(final int sizeMax, final int bits) {
		final int indexMax = sizeMax - 1;
		final int pageIndexMax = indexMax >> bits;
		return pageIndexMax + 1;
	}

	@Override
	public void addIndex(final int index) {
		final int pageIndex = index >> this.bits;
		final int pageOffset = index & this.mask;
		// Only the largest offset per page matters, since a page is priced up to its last used
		// slot.
		this.pages[pageIndex] = Math.max(this.pages[pageIndex], pageOffset);
	}

	@Override
	public long computeCost() {
		long cost = CdVirtualMachine.NUM_BYTES_ARRAY_HEADER + CdVirtualMachine.NUM_BYTES_OBJECT_REF * this.pages.length;
		for (int pp = 0; pp < this.pages.length; pp++) {
			final int offsetMax = this.pages[pp];
			if (offsetMax != -1) {
				final int pageItemCount = (offsetMax + 1);
				cost += (CdVirtualMachine.NUM_BYTES_ARRAY_HEADER + CdVirtualMachine.NUM_BYTES_OBJECT_REF * pageItemCount);
			}
		}
		return cost;
	}

	/**
	 * Prices an existing page array the same way, using each page's actual length.
	 */
	public static long computeCost(final int[][][] bitmapPages) {
		long cost = CdVirtualMachine.NUM_BYTES_ARRAY_HEADER + CdVirtualMachine.NUM_BYTES_OBJECT_REF * bitmapPages.length;
		for (int pp = 0; pp < bitmapPages.length; pp++) {
			final int[][] page = bitmapPages[pp];
			if (page != null) {
				final int pageItemCount = page.length;
				cost += (CdVirtualMachine.NUM_BYTES_ARRAY_HEADER + CdVirtualMachine.NUM_BYTES_OBJECT_REF * pageItemCount);
			}
		}
		return cost;
	}

	@Override
	public N_SparseList optimize(final N_CancellingContext context, final N_SparseList other) {
		// A paginated list with the same bits is returned as is; otherwise copyTo may return a
		// different list if the target mutates.
		if (other instanceof final N_PaginatedSparseList others && this.bits == others.getBits()) {
			// same configuration => already done !
			return other;
		}
		N_SparseList optimized = new N_PaginatedSparseList(this.sizeMax, this.bits);
		optimized = other.copyTo(context, optimized);
		return optimized;
	}

}
