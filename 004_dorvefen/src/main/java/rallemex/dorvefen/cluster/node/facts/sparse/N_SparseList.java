/*
 * Base of the sparse lists: it holds the fixed sizeMax, bounds-checks every get and set against
 * it, and leaves storage, copying, compaction, optimization and saving to subclasses.
 */
package rallemex.dorvefen.cluster.node.facts.sparse;

import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.node.context.N_CancellingContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public abstract class N_SparseList {
	private final int sizeMax;

	public N_SparseList(final int sizeMax) {
		this.sizeMax = sizeMax;
	}

	public abstract N_SparseListBackupType getBackupType();

	public abstract String getOptimizeInfo();

	public int getSizeMax() {
		return this.sizeMax;
	}

	/**
	 * sizeMax is final, so a larger size means a new list; the paginated version rejects any size
	 * not above the current one.
	 */
	public abstract N_SparseList updateMaxSize(int sizeMax);

	public abstract int getSize();

	public abstract long sizeOf();

	@Nullable
	public int[] get(final int index) {
		assertIndexValue(index);
		return doGet(index);
	}

	@Nullable
	protected abstract int[] doGet(final int index);

	/**
	 * May throw N_SparseListMutatedException to hand over a replacement list; callers in this
	 * package then continue with getTo().
	 */
	public void set(final int index, final int[] value) throws N_SparseListMutatedException {
		assertIndexValue(index);
		doSet(index, value);
	}

	protected abstract void doSet(final int index, final int[] value) throws N_SparseListMutatedException;

	private void assertIndexValue(final int index) {
		// Valid indexes run from 0 to sizeMax - 1; any other index throws
		// ArrayIndexOutOfBoundsException before the subclass sees it.
		if (index < 0 || index >= this.sizeMax) {
			throw new ArrayIndexOutOfBoundsException(index + " (sizeMax:" + this.sizeMax + ")");
		}
	}

	public abstract N_SparseList copyTo(N_CancellingContext context, N_SparseList other);

	public abstract void compact(N_CancellingContext context, final boolean withBitmaps);

	public abstract N_SparseList optimize(N_CancellingContext context, String facts, String partition);

	public abstract boolean equalsForTesting(final N_SparseList other);

	public abstract void save(N_BackupContext context, S_BackupOutputStream out) throws IOException;

}
