/*
 * Holds a fact page's bitmap index fully in memory as arrays of int words, with one sparse list
 * per hierarchy slot and one entry per member index. Reads return a read-only bitmap over the
 * stored words, a shared zero bitmap, or null. Writes get a bitmap from the factory, which is
 * given this container and the hierarchy and member positions; register and duplicate store word
 * arrays. Sparse lists are created lazily on first write. Several operations replace a list when
 * the sparse list reports that it mutated. The slot array is sized from the schema, grown by
 * onDimensionChanged and replaced whole by restore.
 */
package rallemex.dorvefen.cluster.node.facts;

import rallemex.common.collection.CdPair;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.node.backup.N_RestoreContext;
import rallemex.dorvefen.cluster.node.context.N_CancellingContext;
import rallemex.dorvefen.cluster.node.facts.sparse.N_PaginatedSparseList;
import rallemex.dorvefen.cluster.node.facts.sparse.N_SparseList;
import rallemex.dorvefen.cluster.node.facts.sparse.N_SparseListBackupHelper;
import rallemex.dorvefen.cluster.node.facts.sparse.N_SparseListMutatedException;
import rallemex.dorvefen.cluster.node.schema.N_BuildSchemaContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;
import rallemex.dorvefen.cluster.shared.common.S_MemberList;
import rallemex.dorvefen.cluster.shared.schema.S_HierarchyDef;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaDef;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapFactory;
import rallemex.dorvefen.olap.index.bitmap.OlapZeroBitmap;
import rallemex.dorvefen.olap.index.bitmap.concise.OlapConciseBitmapArrayGuts;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class N_FactPageConciseBitmapArrayGutsContainer extends N_FactPageBitmapGutsContainer<OlapConciseBitmapArrayGuts> {
	/**
	 * Shallow size of an instance, shared by all instances; -1 means not yet measured, and sizeOf
	 * fills it on first use.
	 */
	private static long SHALLOW_SIZE_OF;

	static {
		SHALLOW_SIZE_OF = -1;
	}

	/**
	 * Taken only in createArrayOfWordsMT. Other code that reads or replaces slots does not take
	 * it.
	 */
	private final ReentrantLock bitmapsLOCK = new ReentrantLock();
	/**
	 * Indexed by hierarchy index. A null slot means that hierarchy has no bitmaps here. Each list
	 * maps a member index to that member's word array, or null when the member has no bitmap.
	 */
	private N_SparseList[] bitmaps;

	public N_FactPageConciseBitmapArrayGutsContainer(N_MeasureGroup measureGroup, String id, S_SchemaDef schemaDefVersion) {
		super(measureGroup, id, schemaDefVersion);
		bitmaps = new N_SparseList[schemaDefVersion.getIndexingHierarchyArraySize()];
	}

	/**
	 * Bitmaps live only in memory, so there are no files to release. This matches isIndexInFiles
	 * and the zero file sizes below.
	 */
	@Override
	public void cleanupResources(OlapFileCleaner fileCleaner) {
		// do nothing
	}

	@Override
	public OlapConciseBitmapArrayGuts createGuts() {
		return new OlapConciseBitmapArrayGuts();
	}

	@Override
	public boolean isIndexInFiles() {
		return false;
	}

	@Override
	public int getBitmapCount() {
		// Sums getSize of each non-null list; null slots add nothing.
		int count = 0;
		for (int hierarchyPos = 0; hierarchyPos < bitmaps.length; hierarchyPos++) {
			N_SparseList hierarchy = bitmaps[hierarchyPos];
			if (hierarchy != null) {
				count += hierarchy.getSize();
			}
		}

		return count;
	}

	@Override
	public long getBitmapsFilesSize() {
		return 0;
	}

	@Override
	public long getBitmapsFilesLostSize() {
		return 0;
	}

	@Override
	public long sizeOf() {
		// Every instance has the same shallow size, so the value measured once is reused. The
		// array shell and each list's own estimate are added on top.
		long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));

		size += CdRamUsageEstimator.shallowSizeOf(bitmaps);
		for (int hierarchyPos = 0; hierarchyPos < bitmaps.length; hierarchyPos++) {
			N_SparseList hierarchy = bitmaps[hierarchyPos];
			if (hierarchy != null) {
				size += hierarchy.sizeOf();
			}
		}

		return size;
	}

	@Override
	public long serializedSizeOf() {
		// Counts only the payload, at 4 bytes per int word. For example, two members holding 3 and
		// 5 words give (3 + 5) * 4 = 32 bytes. List overhead is not included.
		long size = 0;
		for (int hierarchyPos = 0; hierarchyPos < bitmaps.length; hierarchyPos++) {
			N_SparseList hierarchy = bitmaps[hierarchyPos];
			if (hierarchy != null) {
				// Entries are sparse, so every position up to getSizeMax is visited and null
				// entries are skipped.
				final int hierarchySize = hierarchy.getSizeMax();
				for (int wordPos = 0; wordPos < hierarchySize; wordPos++) {
					int[] words = hierarchy.get(wordPos);
					if (words != null) {
						size += words.length * 4L;
					}
				}
			}
		}

		return size;
	}

	@Override
	public void dumpIndex(File out) {
		final String measureGroupNameName = measureGroup.getMeasureGroupName();
		final String cubeName = measureGroup.getCubeName();
		final String schemaName = getSchemaDef().getName();
		final String filename = schemaName + "_" + cubeName + "_" + measureGroupNameName
				+ "_" + getNameForStats();

		final int bitmapCount = getBitmapCount();

		try {
			// Writes one int count, then for each non-null member bitmap its word count followed
			// by its words, in hierarchy then member order. Hierarchy and member positions are not
			// written.
			File fOut = new File(out, filename + ".bitmaps");
			DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fOut)));
			stream.writeInt(bitmapCount);

			for (int hierarchyPos = 0; hierarchyPos < bitmaps.length; hierarchyPos++) {
				N_SparseList hierarchy = bitmaps[hierarchyPos];
				if (hierarchy != null) {
					for (int memberIdx = 0; memberIdx < hierarchy.getSizeMax(); memberIdx++) {
						int[] mBitmap = hierarchy.get(memberIdx);
						if (mBitmap != null) {
							stream.writeInt(mBitmap.length);
							for (int wordPos = 0; wordPos < mBitmap.length; wordPos++) {
								stream.writeInt(mBitmap[wordPos]);
							}
						}
					}
				}
			}
			stream.close();

			// The dump is logged at warn level, so it shows up under the usual log thresholds.
			OlapLoggers.GENERAL.warn("[###] " + filename + " => " + bitmapCount);

		} catch (IOException e) {
			OlapLoggers.GENERAL.error("[###] IO error", e);
		}
	}

	@Override
	public void onLoadCompleted(N_CancellingContext context) {
		// Cancellation is checked only between hierarchies; a list already started is compacted
		// and optimized to completion.
		for (int hierarchyPos = 0; hierarchyPos < bitmaps.length && !context.isCancelling(); hierarchyPos++) {
			N_SparseList hierarchy = bitmaps[hierarchyPos];
			if (hierarchy != null) {
				hierarchy.compact(context, false);

				// optimize may return a different list. A null result or the same list keeps the
				// current slot.
				N_SparseList optimized = hierarchy.optimize(context, measureGroup.getMeasureGroupName(), nameForStats);
				if (optimized != null && optimized != hierarchy) {
					bitmaps[hierarchyPos] = optimized;
				}
			}
		}
	}

	@Override
	public void compact() {
		for (int hierarchyPos = 0; hierarchyPos < bitmaps.length; hierarchyPos++) {
			N_SparseList hierarchy = bitmaps[hierarchyPos];
			if (hierarchy != null) {
				for (int memberIdx = 0; memberIdx < hierarchy.getSizeMax(); memberIdx++) {
					int[] mBitmap = hierarchy.get(memberIdx);
					if (mBitmap != null) {
						// Each member's words are rewrapped and trimmed to size before being
						// stored back. If set throws the mutated exception, the replacement list
						// from the exception is stored in the slot, and the loop goes on over that
						// list.
						OlapConciseBitmapArrayGuts mGuts = new OlapConciseBitmapArrayGuts(mBitmap);
						mGuts.trimToSize();
						try {
							hierarchy.set(memberIdx, mGuts.words());
						} catch (N_SparseListMutatedException e) {
							hierarchy = e.getTo();
							bitmaps[hierarchyPos] = hierarchy;
						}
					}
				}
			}
		}
	}

	@Override
	public void onDimensionChanged(N_BuildSchemaContext context, N_MeasureGroup measureGroup, S_SchemaDef schemaDef) {
		// The slot array only ever grows; a smaller schema leaves extra slots in place.
		if (schemaDef.getIndexingHierarchyArraySize() > bitmaps.length) {
			bitmaps = Arrays.copyOf(bitmaps, schemaDef.getIndexingHierarchyArraySize());
		}

		// ensure current arrays are the right size
		final int hierarchyCount = schemaDef.getIndexingHierarchyArraySize();
		for (int hierarchyPos = 0; hierarchyPos < hierarchyCount; hierarchyPos++) {
			S_HierarchyDef hierarchy = schemaDef.lookupHierarchy(hierarchyPos);
			if (hierarchy != null) {
				// Slots are addressed by the hierarchy's tuple dimensionality index, which can
				// differ from the lookup position hierarchyPos.
				int hierarchyIdx = hierarchy.getTupleDimensionalityIndex();
				if (hierarchyIdx < bitmaps.length) {

					/* current */
					N_SparseList hierarchyBitmaps = bitmaps[hierarchyIdx];

					/* new */
					int newLen = hierarchy.getMemberIndexArrayLength();
					// Only existing lists that are too short are grown. Missing lists are later
					// created at the current schema length by createArrayOfWords. updateMaxSize
					// returns the list to keep.
					if (hierarchyBitmaps != null && hierarchyBitmaps.getSizeMax() < newLen) {
						bitmaps[hierarchyIdx] = hierarchyBitmaps.updateMaxSize(newLen);

						Logger logger = context.loggers().builderIncrLoad();
						if (logger.isDebugEnabled()) {
							logger.debug("[builder] on-dimension-changed [array]"
									+ " [measures:" + measureGroup.getName() + " - " + measureGroup.getMeasureGroupName() + "]"
									+ " [partition:" + nameForStats + "]"
									+ " [hierarchy:" + hierarchy.getName()
									+ "] [idx:" + hierarchy.getTupleDimensionalityIndex()
									+ "] [" + System.identityHashCode(hierarchy) + "]"
									+ " [from:" + hierarchyBitmaps.getSizeMax() + "]"
									+ " [to:" + newLen + "]");
						}
					}
				}
			}
		}
	}

	@Nullable
	@Override
	public OlapConciseBitmapArrayGuts getGutsForStats(int hierarchyIdx, int memberIndex) {
		// Any index out of range, a missing list, or a missing member bitmap yields null rather
		// than an exception.
		N_SparseList hierarchyWords = hierarchyIdx >= bitmaps.length ? null : bitmaps[hierarchyIdx];

		if (hierarchyWords == null) {
			return null;
		}

		if (memberIndex < 0 || memberIndex >= hierarchyWords.getSizeMax()) {
			return null;
		}

		int[] guts = hierarchyWords.get(memberIndex);
		if (guts == null) {
			return null;
		}

		return new OlapConciseBitmapArrayGuts(guts);
	}

	@Override
	public void calculateMegaHack() {
		Arrays.stream(bitmaps)
				.filter(Objects::nonNull)
				.sorted(Comparator.comparingInt(N_SparseList::getSize).reversed())
				.toList();
	}

	@Nullable
	@Override
	public OlapBitmap getForRead(int hierarchyIdx, int memberIdx) {
		N_SparseList hierarchyWords;
		hierarchyWords = hierarchyIdx >= bitmaps.length ? null : bitmaps[hierarchyIdx];

		// When a hierarchy has no list but its base hierarchy is indexed, the zero bitmap is
		// returned, meaning no facts match. Otherwise null signals that the hierarchy is not
		// indexed.
		if (hierarchyWords == null) {
			// if base hierarchy is indexing, return empty bitmap
			Integer baseIndex = schemaDef.getBaseHierarchyIndex(hierarchyIdx);
			if (baseIndex != null && bitmaps[baseIndex] != null) {
				return OlapZeroBitmap.INSTANCE;
			}

			return null;
		}

		// Unlike getGutsForStats, memberIdx is not range-checked here.
		int[] words = hierarchyWords.get(memberIdx);
		if (words != null) {
			return OlapBitmapFactory.createConciseBitmapReadOnly(new OlapConciseBitmapArrayGuts(words));

		} else {
			return OlapZeroBitmap.INSTANCE;
		}
	}

	@Override
	public OlapBitmap getOrCreateBitmap(@Nullable S_MemberList tuple, int tupleIndex, int hierarchyIdx, int memberIdx) {
		// hierarchyIdx must be within the slot array; there is no bounds check before indexing.
		N_SparseList hierarchyWords = bitmaps[hierarchyIdx];
		boolean hierarchyWordsCreated = false;
		if (hierarchyWords == null) {
			// The flag records whether the list was created in this call, so the error report can
			// tell a fresh list from an old one.
			hierarchyWords = createArrayOfWords(hierarchyIdx);
			hierarchyWordsCreated = true;
		}

		int[] words;
		try {
			words = hierarchyWords.get(memberIdx);
		} catch (ArrayIndexOutOfBoundsException exc) {
			throw onGetOrCreateBitmapArrayIndexOutOfBoundsException(exc, hierarchyWords.getSizeMax(), hierarchyWordsCreated, tuple, tupleIndex, hierarchyIdx, memberIdx);
		}

		OlapConciseBitmapArrayGuts guts;
		if (words != null) {
			guts = new OlapConciseBitmapArrayGuts(words);
		} else {
			// Null guts means the member has no bitmap yet. The factory receives this container
			// together with the positions.
			guts = null;
		}

		return OlapBitmapFactory.createConciseBitmapForFacts(this, hierarchyIdx, memberIdx, guts);
	}

	private N_SparseList createArrayOfWords(int hierarchyIdx) {
		int len = schemaDef.getHierarchy(hierarchyIdx).getMemberIndexArrayLength();
		// The list capacity comes from the schema hierarchy's member index array length at
		// creation time.
		N_SparseList words = new N_PaginatedSparseList(len, 10);
		bitmaps[hierarchyIdx] = words;

		return words;
	}

	@Override
	protected OlapBitmap getOrCreateBitmapMT(@Nullable S_MemberList tuple, int tupleIndex, int hierarchyIdx, int memberIdx) {
		// The unlocked read lets callers skip the lock once the list exists; only the creation
		// step is serialized.
		N_SparseList hierarchyWords = bitmaps[hierarchyIdx];
		boolean hierarchyWordsCreated = false;
		if (hierarchyWords == null) {
			CdPair<N_SparseList, Boolean> hierarchyWordsPair = createArrayOfWordsMT(hierarchyIdx);
			hierarchyWords = hierarchyWordsPair.fst;
			hierarchyWordsCreated = hierarchyWordsPair.snd;
		}

		int[] words;
		try {
			words = hierarchyWords.get(memberIdx);
		} catch (ArrayIndexOutOfBoundsException exc) {
			throw onGetOrCreateBitmapArrayIndexOutOfBoundsException(exc, hierarchyWords.getSizeMax(), hierarchyWordsCreated, tuple, tupleIndex, hierarchyIdx, memberIdx);
		}

		OlapConciseBitmapArrayGuts guts;
		if (words != null) {
			guts = new OlapConciseBitmapArrayGuts(words);
		} else {
			guts = null;
		}

		return OlapBitmapFactory.createConciseBitmapForFacts(this, hierarchyIdx, memberIdx, guts);
	}

	private CdPair<N_SparseList, Boolean> createArrayOfWordsMT(int hierarchyIdx) {
		// The slot is read again under the lock. When two threads race, the loser gets the list
		// the winner stored, with false, so only one list is ever installed in that slot.
		bitmapsLOCK.lock();
		try {
			N_SparseList hierarchyWords = bitmaps[hierarchyIdx];
			if (hierarchyWords != null) {
				return new CdPair<>(hierarchyWords, false);
			}

			int len = schemaDef.getHierarchy(hierarchyIdx).getMemberIndexArrayLength();
			N_SparseList words = new N_PaginatedSparseList(len, 10);
			bitmaps[hierarchyIdx] = words;

			return new CdPair<>(words, true);

		} finally {
			bitmapsLOCK.unlock();
		}
	}

	@Override
	public void register(int hierarchyIdx, int memberIdx, OlapConciseBitmapArrayGuts guts) {
		// The hierarchy's list must already exist, for example created by getOrCreateBitmap; a
		// null slot makes set throw.
		N_SparseList hierarchy = bitmaps[hierarchyIdx];
		int[] bitmap = guts.words();
		try {
			hierarchy.set(memberIdx, bitmap);
		} catch (N_SparseListMutatedException e) {
			bitmaps[hierarchyIdx] = e.getTo();
		}
	}

	@Override
	public void duplicate(int fromHierarchyIdx, int fromMemberIdx, int toHierarchyIdx, int toMemberIdx) {
		/* FROM */
		N_SparseList fromHierarchyWords;
		// Index failures are rethrown with the hierarchy, member and page name to aid diagnosis.
		try {
			fromHierarchyWords = bitmaps[fromHierarchyIdx];
		} catch (RuntimeException e) {
			throw new RuntimeException("internal error: index error (from) hierarchy ["
					+ fromHierarchyIdx
					+ "] facts : "
					+ nameForStats, e);
		}
		// A missing source list or source bitmap makes the call a silent no-op.
		if (fromHierarchyWords == null) {
			return;
		}

		int[] fromWords;
		try {
			fromWords = fromHierarchyWords.get(fromMemberIdx);
		} catch (RuntimeException e) {
			throw new RuntimeException("internal error: index error (from) member ["
					+ fromMemberIdx
					+ "] (from) hierarchy ["
					+ fromHierarchyIdx
					+ "] facts : "
					+ nameForStats, e);
		}
		if (fromWords == null) {
			return;
		}

		/* TO */
		N_SparseList toHierarchyWords;
		try {
			toHierarchyWords = bitmaps[toHierarchyIdx];
		} catch (RuntimeException e) {
			throw new RuntimeException("internal error: index error (to) hierarchy ["
					+ toHierarchyIdx
					+ "] facts : "
					+ nameForStats, e);
		}
		// The destination list is created lazily, as on first write.
		if (toHierarchyWords == null) {
			toHierarchyWords = createArrayOfWords(toHierarchyIdx);
		}

		int[] toWords;
		try {
			toWords = toHierarchyWords.get(toMemberIdx);
		} catch (RuntimeException e) {
			throw new RuntimeException("internal error: index error (to) member ["
					+ toMemberIdx
					+ "] (to) hierarchy ["
					+ toHierarchyIdx
					+ "] facts : "
					+ nameForStats, e);
		}
		// The destination member must be empty; overwriting an existing bitmap is rejected.
		if (toWords != null) {
			throw new RuntimeException("internal error: existing index for (to) member ["
					+ toMemberIdx
					+ "] (to) hierarchy ["
					+ toHierarchyIdx
					+ "] facts : "
					+ nameForStats);
		}

		// Copying the words gives the destination its own array, so later changes to either
		// member's words cannot affect the other.
		toWords = Arrays.copyOf(fromWords, fromWords.length);
		try {
			toHierarchyWords.set(toMemberIdx, toWords);
		} catch (N_SparseListMutatedException e) {
			bitmaps[toHierarchyIdx] = e.getTo();
		}
	}

	@Override
	public boolean isIndexingHierarchy(int hierarchyIdx) {
		// A hierarchy counts as indexing only once its list exists.
		return hierarchyIdx < bitmaps.length && bitmaps[hierarchyIdx] != null;
	}

	@Override
	public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
		// A cancelled save writes nothing, and restore likewise reads nothing when cancelling.
		if (context.isCancelling()) {
			return;
		}

		// The stream layout is a debug flag, then the slot count, then each slot through the
		// helper, null slots included. restore reads back in this same order.
		out.writeInt(0); // no debug data

		// hierarchies
		out.writeInt(bitmaps.length);
		for (int hierarchyPos = 0; hierarchyPos < bitmaps.length; hierarchyPos++) {
			N_SparseListBackupHelper.save(context, out, bitmaps[hierarchyPos]);
		}
	}

	@Override
	public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
		if (context.isCancelling()) {
			return;
		}

		// A non-zero flag means a length-prefixed byte block follows, which is read and discarded.
		boolean isDebug = in.readInt() != 0;
		if (isDebug) {
			byte[] hash = new byte[in.readInt()];
			in.readBytes(hash);
		}

		int hierarchyCount = in.readInt();
		// The slot array is rebuilt at the size read from the stream, not from the schema.
		bitmaps = new N_SparseList[hierarchyCount];
		for (int hierarchyPos = 0; hierarchyPos < bitmaps.length; hierarchyPos++) {
			bitmaps[hierarchyPos] = N_SparseListBackupHelper.restore(context, in, measureGroup.getMeasureGroupName(), nameForStats);
		}
	}
}
