/*
 * Stores an optional int[] bitmap per index in a two-level array: the index's high bits pick a
 * page and its low bits pick a slot, and pages are created only when a slot in them is written.
 * Writes reach doSet through N_SparseList.set and reads reach doGet through get. compact later
 * trims pages to their last used slot and can shrink the bitmaps. optimize weighs this layout's
 * overhead against candidate layouts and may return a list built by copyTo, while save and restore
 * share one nested, length-prefixed format.
 */
package rallemex.dorvefen.cluster.node.facts.sparse;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.node.backup.N_RestoreContext;
import rallemex.dorvefen.cluster.node.context.N_CancellingContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;
import rallemex.dorvefen.olap.index.bitmap.concise.OlapConciseBitmapArrayGuts;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class N_PaginatedSparseList extends N_SparseList {
	/**
	 * Page width exponents: 10 gives pages of 1 << 10 = 1024 slots, and 5 gives 32 slots.
	 */
	public static final int BITS_1024 = 10;
	public static final int BITS_32 = 5;

	/**
	 * Lists whose estimated array overhead is below this are returned unchanged by optimize,
	 * before any candidate is built.
	 */
	private static final long OPTIMIZE_MIN_COST = 2048 /* bytes */;
	/**
	 * Cached shallow size of an instance, shared by the whole class and filled on the first sizeOf
	 * call; -1 means not yet computed.
	 */
	private static long SHALLOW_SIZE_OF = -1;

	// contains int[], pages of bitmap indexes
	// null level1 page means we must add a page
	private final int bits, mask;
	/**
	 * A page may also be shorter than 1 << bits after compact or restore, so every reader checks
	 * both null and length.
	 */
	private int[][][] bitmapPages;

	public N_PaginatedSparseList(final int sizeMax, final int bits) {
		// Starts with a single null page, so the first write to page 0 only allocates that page,
		// while writes to later pages grow the outer array.
		this(new int[1][][], sizeMax, bits);
	}

	private N_PaginatedSparseList(final int[][][] bitmapPages, final int sizeMax, final int bits) {
		super(sizeMax);
		this.bitmapPages = bitmapPages;
		this.bits = bits;
		// mask keeps the low bits: with bits 10 it is 1023, so index 2500 lands in page 2500 >> 10
		// = 2 at offset 2500 & 1023 = 452.
		this.mask = (1 << bits) - 1;
	}

	@Override
	public N_SparseListBackupType getBackupType() {
		return N_SparseListBackupType.PAGINATED;
	}

	@Override
	public String getOptimizeInfo() {
		return "page/" + getSizeMax() + "/" + bits;
	}

	public int getBits() {
		return bits;
	}

	@Override
	public N_SparseList updateMaxSize(final int sizeMax) {
		// Only growth is accepted; the new list reuses this list's outer page array instead of
		// copying it, and keeps bits.
		if (sizeMax <= getSizeMax()) {
			throw new RuntimeException("internal error: unexpected sizeMax [" + sizeMax + "] [" + getSizeMax() + "]");
		}
		return new N_PaginatedSparseList(this.bitmapPages, sizeMax, this.bits);
	}

	@Override
	public int getSize() {
		int size = 0;
		for (int pp = 0; pp < this.bitmapPages.length; pp++) {
			final int[][] page = this.bitmapPages[pp];
			if (page != null) {
				for (int bb = 0; bb < page.length; bb++) {
					if (page[bb] != null) {
						size++;
					}
				}
			}
		}
		return size;
	}

	@Override
	public long sizeOf() {
		// Adds the shallow sizes of the instance, the outer array and each present page to the
		// full size of each bitmap.
		long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
		size += CdRamUsageEstimator.shallowSizeOf(this.bitmapPages);
		for (int pp = 0; pp < this.bitmapPages.length; pp++) {
			final int[][] page = this.bitmapPages[pp];
			if (page != null) {
				size += CdRamUsageEstimator.shallowSizeOf(page);
				for (int bb = 0; bb < page.length; bb++) {
					final int[] bitmap = page[bb];
					if (bitmap != null) {
						size += CdRamUsageEstimator.sizeOf(bitmap);
					}
				}
			}
		}
		return size;
	}

	@Nullable
	@Override
	protected int[] doGet(final int index) {
		final int pageIndex = index >> this.bits;
		final int pageOffset = index & this.mask;
		// An index past the outer array, in a null page or past a trimmed page's length reads as
		// absent.
		if (pageIndex >= this.bitmapPages.length) {
			return null;
		}
		final int[][] page = this.bitmapPages[pageIndex];
		if (page == null) {
			return null;
		}
		if (pageOffset < page.length) {
			return page[pageOffset];
		} else {
			return null;
		}
	}

	@Override
	protected void doSet(final int index, final int[] value) {
		final int pageIndex = index >> this.bits;
		final int pageOffset = index & this.mask;
		// ensure page, if necessary
		if (pageIndex >= this.bitmapPages.length) {
			ensureBitmapPages(pageIndex);
		}
		int[][] page = this.bitmapPages[pageIndex];
		if (page == null) {
			page = this.bitmapPages[pageIndex] = new int[1 << this.bits][];
		}
		// ensure bitmap index offset
		if (pageOffset < page.length) {
			page[pageOffset] = value;
		} else {
			// grow offsets array
			final int[][] newPage = new int[1 << this.bits][];
			System.arraycopy(page, 0, newPage, 0, page.length);
			newPage[pageOffset] = value;
			this.bitmapPages[pageIndex] = newPage;
		}
	}

	private void ensureBitmapPages(final int pageIndex) {
		if (pageIndex >= this.bitmapPages.length) {
			// Grows to exactly pageIndex + 1 entries with no spare room, so each write to a new
			// highest page copies the outer array.
			final int[][][] newBitmapPages = new int[pageIndex + 1][][];
			System.arraycopy(this.bitmapPages, 0, newBitmapPages, 0, this.bitmapPages.length);
			this.bitmapPages = newBitmapPages;
		}
	}

	@Override
	public N_SparseList copyTo(final N_CancellingContext context, final N_SparseList other) {
		// When set reports that the target turned into another list, copying continues into that
		// list, and the last one is returned.
		N_SparseList current = other;
		// iterate pages
		int indexOffset = 0;
		for (int pp = 0; pp < this.bitmapPages.length && !context.isCancelling(); pp++) {
			final int[][] page = this.bitmapPages[pp];
			if (page != null) {
				// iterate bitmaps
				for (int bb = 0; bb < page.length; bb++) {
					final int[] bitmap = page[bb];
					if (bitmap != null) {
						try {
							current.set((indexOffset + bb), bitmap);
						} catch (final N_SparseListMutatedException ex) {
							current = ex.getTo();
						}
					}
				}
			}
			// Advances by the full page width even for null or trimmed pages, because page pp
			// always starts at index pp << bits.
			indexOffset += (1 << this.bits);
		}
		return current;
	}

	@Override
	public void compact(final N_CancellingContext context, final boolean withBitmaps) {
		// iterate pages
		for (int pp = 0; pp < this.bitmapPages.length && !context.isCancelling(); pp++) {
			final int[][] page = this.bitmapPages[pp];
			if (page != null) {
				// Tracks the last non-null slot; a page with no bitmaps ends up with length 0
				// rather than null.
				int indexMax = -1;
				// iterate bitmaps
				for (int bb = 0; bb < page.length; bb++) {
					final int[] bitmap = page[bb];
					if (bitmap != null) {
						indexMax = bb;
						if (withBitmaps) {
							final OlapConciseBitmapArrayGuts guts = new OlapConciseBitmapArrayGuts(bitmap);
							if (guts.trimToSize()) {
								page[bb] = guts.words();
							}
						}
					}
				}
				final int pageLen = indexMax + 1;
				if (pageLen < page.length) {
					final int[][] newPage = new int[pageLen][];
					System.arraycopy(page, 0, newPage, 0, pageLen);
					this.bitmapPages[pp] = newPage;
				}
			}
		}
	}

	@Override
	public N_SparseList optimize(final N_CancellingContext context, final String facts, final String partition) {
		// Any RuntimeException from the optimization is logged, and this list is returned
		// unchanged.
		try {
			return unsafeOptimize(context, facts, partition);
		} catch (final RuntimeException ex) {
			OlapLoggers.BUILDER.warn("[builder] unexpected error while optimizing [" + facts + "] [" + partition + "]", ex);
			return this;
		}
	}

	private N_SparseList unsafeOptimize(final N_CancellingContext context, final String facts, final String partition) {
		// Counts only the array headers and references of the outer array and its pages, not
		// bitmap contents.
		final long cost = N_PaginatedSparseListOptimizer.computeCost(this.bitmapPages);
		if (cost < OPTIMIZE_MIN_COST) {
			return this;
		}
		final int sizeMax = getSizeMax();
		final int size = getSize();
		// prepare candidate optimizers store
		final List<N_SparseListOptimizer> optimizers = new ArrayList<>();
		// when size globally fits, try hash list
		if (size < 1088) {
			optimizers.add(new N_HashSparseListOptimizer(sizeMax, size));
		}
		// more optimal bits, try optimal paginated list
		if (this.bits != BITS_1024) {
			optimizers.add(new N_PaginatedSparseListOptimizer(sizeMax, size, BITS_1024));
		}
		// collect optimizer candidates data
		if (!optimizers.isEmpty()) {
			final N_SparseListOptimizer[] optimizerArray = optimizers.toArray(new N_SparseListOptimizer[optimizers.size()]);
			// collect optimizers requires each list indexes
			int indexOffset = 0;
			for (int pp = 0; pp < this.bitmapPages.length; pp++) {
				final int[][] page = this.bitmapPages[pp];
				if (page != null) {
					// iterate bitmaps
					for (int bb = 0; bb < page.length; bb++) {
						final int[] bitmap = page[bb];
						if (bitmap != null) {
							// Each occupied index is fed to every candidate so that each can
							// estimate its own layout.
							for (int oo = 0; oo < optimizerArray.length; oo++) {
								final N_SparseListOptimizer optimizer = optimizerArray[oo];
								optimizer.addIndex((indexOffset + bb));
							}
						}
					}
				}
				indexOffset += (1 << this.bits);
			}
		}
		// collect optimizers to find the best way
		N_SparseListOptimizer bestOptimizer = null;
		// A candidate wins only if it is strictly cheaper than the current cost; on a tie, or when
		// none beats it, this list is returned as is.
		long bestOptimizerCost = cost;
		for (final N_SparseListOptimizer optimizer : optimizers) {
			final long optimizerCost = optimizer.computeCost();
			if (optimizerCost < bestOptimizerCost) {
				bestOptimizer = optimizer;
				bestOptimizerCost = optimizerCost;
			}
		}
		if (bestOptimizer != null) {
			final N_SparseList optimized = bestOptimizer.optimize(context, this);
			if (OlapLoggers.BUILDER.isDebugEnabled()) {
				OlapLoggers.BUILDER.debug("[builder] optimized [" + facts + "] [" + partition + "] from [" + getOptimizeInfo() + "][" + cost + "] to [" + optimized.getOptimizeInfo() + "][" + bestOptimizerCost + "]");
			}
			return optimized;
		}
		return this;
	}

	@Override
	public boolean equalsForTesting(final N_SparseList other) {
		if (this == other) {
			return true;
		}
		// Needs the same class, sizeMax, bits and mask; deepEquals then treats page arrays of
		// different lengths as unequal, so a compacted list differs from an uncompacted one
		// holding the same bitmaps.
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		final N_PaginatedSparseList that = (N_PaginatedSparseList) other;
		if (getSizeMax() != that.getSizeMax()) {
			return false;
		}
		if (this.bits != that.bits) {
			return false;
		}
		if (this.mask != that.mask) {
			return false;
		}
		return Arrays.deepEquals(this.bitmapPages, that.bitmapPages);
	}

	@Override
	public void save(final N_BackupContext context, final S_BackupOutputStream out) throws IOException {
		// Order: sizeMax, bits, page count, then each page's length or -1 for null, and each
		// slot's bitmap length or -1 followed by its words.
		out.writeInt(getSizeMax());
		out.writeInt(this.bits);
		out.writeInt(this.bitmapPages.length);
		for (int pp = 0; pp < this.bitmapPages.length; pp++) {
			final int[][] page = this.bitmapPages[pp];
			out.writeInt(page != null ? page.length : -1);
			if (page != null) {
				for (int bb = 0; bb < page.length; bb++) {
					if (context.isCancelling()) {
						return;
					}
					final int[] bitmap = page[bb];
					out.writeInt(bitmap != null ? bitmap.length : -1);
					if (bitmap != null) {
						out.writeInts(bitmap);
					}
				}
			}
		}
	}

	/**
	 * Mirrors save and gives each page its saved length, so trimmed pages stay trimmed; both loops
	 * stop once cancellation is seen.
	 */
	public static N_PaginatedSparseList restore(final N_RestoreContext context, final S_BackupInputStream in) throws IOException {
		final int sizeMax = in.readInt();
		final int bits = in.readInt();
		final int len = in.readInt();
		final int[][][] bitmapPages = new int[len][][];
		for (int pp = 0; pp < bitmapPages.length && !context.isCancelling(); pp++) {
			final int pageLen = in.readInt();
			if (pageLen > -1) {
				final int[][] page = new int[pageLen][];
				for (int bb = 0; bb < page.length && !context.isCancelling(); bb++) {
					final int bitmapLen = in.readInt();
					if (bitmapLen > -1) {
						final int[] bitmap = new int[bitmapLen];
						in.readInts(bitmap);
						page[bb] = bitmap;
					}
				}
				bitmapPages[pp] = page;
			}
		}
		return new N_PaginatedSparseList(bitmapPages, sizeMax, bits);
	}

}
