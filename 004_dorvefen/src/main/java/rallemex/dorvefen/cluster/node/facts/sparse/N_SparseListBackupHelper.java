/*
 * Writes and reads a possibly null sparse list behind one leading int that encodes null, the list
 * type or an older format. Values of -3 and below carry a backup type, -2 is null and -1 is a
 * legacy null. A non-negative value is a legacy sizeMax followed by one length-prefixed bitmap per
 * index.
 */
package rallemex.dorvefen.cluster.node.facts.sparse;

import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.node.backup.N_RestoreContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public abstract class N_SparseListBackupHelper {
	public static void save(final N_BackupContext context, final S_BackupOutputStream out, @Nullable final N_SparseList slist) throws IOException {
		if (slist == null) {
			out.writeInt(-2);
			return;
		}
		final int backupType = slist.getBackupType().persistentValue();
		// Maps type 0 to -3 and type 1 to -4, keeping clear of -2, -1 and the non-negative legacy
		// sizes.
		final int encodedType = (-3 /* see restore */) - backupType;
		out.writeInt(encodedType);
		slist.save(context, out);
	}

	@Nullable
	public static N_SparseList restore(final N_RestoreContext context, final S_BackupInputStream in, final String facts, final String partition) throws IOException {
		final int info = in.readInt();
		if (info < -1) {
			return doRestore(context, in, info);
		} else if (info == -1) {
			// legacy backup of a null list
			return null;
		} else {
			final int slistSizeMax = info;
			// Legacy entries are read into a list of 1024-slot pages, one word count per index
			// with -1 for absent; cancellation returns null.
			N_SparseList slist = new N_PaginatedSparseList(slistSizeMax, N_PaginatedSparseList.BITS_1024);
			for (int mm = 0; mm < slist.getSizeMax(); mm++) {
				if (context.isCancelling()) {
					return null;
				}
				final int wordCount = in.readInt();
				if (wordCount > -1) {
					final int[] words = new int[wordCount];
					in.readInts(words);
					try {
						slist.set(mm, words);
					} catch (final N_SparseListMutatedException ex) {
						slist = ex.getTo();
					}
				}
			}
			// compact to trim trailing nulls
			slist.compact(context, true);
			// optimize to better structure
			return slist.optimize(context, facts, partition);
		}
	}

	private static N_SparseList doRestore(final N_RestoreContext context, final S_BackupInputStream in, final int info) throws IOException {
		if (info == -2) {
			return null;
		} else {
			// Inverts the save encoding; for example, -4 gives 4 - 3 = 1, which is HASH.
			final int backupType = -info - 3 /* see save */;
			final N_SparseListBackupType type = N_SparseListBackupType.persistentValueOf(backupType);
			switch (type) {
				case PAGINATED:
					return N_PaginatedSparseList.restore(context, in);
				case HASH:
					return N_HashSparseList.restore(context, in);
				default:
					throw new RuntimeException("internal error: unexpected sparse list backup type [" + type + "]");
			}
		}
	}

}
