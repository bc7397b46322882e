/*
 * Keeps one concise bitmap buffer per member of each indexing hierarchy, in a two-level array
 * whose outer index is the hierarchy and inner index is the member, with every buffer tied to a
 * single allocator owned by the container. An inner array is created the first time a hierarchy is
 * written, through getOrCreateBitmap, its locked variant or duplicate, and onDimensionChanged
 * grows the arrays when the schema widens. Readers get read-only wrappers, and a zero bitmap for
 * an empty slot. Statistics walk both levels and skip null slots. Backup writes the allocator
 * state and then the array shape, and restore reads them back in the same order.
 */
package rallemex.dorvefen.cluster.node.facts;

import rallemex.common.collection.CdPair;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.node.backup.N_RestoreContext;
import rallemex.dorvefen.cluster.node.context.N_CancellingContext;
import rallemex.dorvefen.cluster.node.schema.N_BuildSchemaContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;
import rallemex.dorvefen.cluster.shared.common.S_MemberList;
import rallemex.dorvefen.cluster.shared.schema.S_HierarchyDef;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaDef;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapFactory;
import rallemex.dorvefen.olap.index.bitmap.OlapZeroBitmap;
import rallemex.dorvefen.olap.index.bitmap.concise.OlapConciseBitmapBufferAllocator;
import rallemex.dorvefen.olap.index.bitmap.concise.OlapConciseBitmapBufferAllocatorConfiguration;
import rallemex.dorvefen.olap.index.bitmap.concise.OlapConciseBitmapBufferGuts;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class N_FactPageConciseBitmapBufferGutsContainer extends N_FactPageBitmapGutsContainer<OlapConciseBitmapBufferGuts> {
  /**
   * Cached shallow size of an instance, computed on the first sizeOf call; -1 means not computed
   * yet, and because it is static the value is shared by all instances.
   */
  private static long SHALLOW_SIZE_OF = -1;

  private final OlapConciseBitmapBufferAllocator allocator;
  /**
   * A null outer entry means the hierarchy has no inner array yet, so isIndexingHierarchy reports
   * false for it. A null inner entry means that member has no buffer. The whole array is replaced
   * by restore and grown by onDimensionChanged.
   */
  private OlapConciseBitmapBufferGuts[][] arraysOfWords;
  /**
   * Guards only the lazy creation of inner arrays in createArrayOfWordsMT; no other method takes
   * it.
   */
  private final ReentrantLock bitmapsLOCK = new ReentrantLock();

  public N_FactPageConciseBitmapBufferGutsContainer(
    OlapConciseBitmapBufferAllocatorConfiguration configuration,
    N_MeasureGroup measureGroup,
    String nameForStats,
    S_SchemaDef schemaDef
  ) {
    super(measureGroup, nameForStats, schemaDef);
    // Every buffer made by createGuts or by restore uses this one allocator, and the allocator is
    // saved and restored ahead of the buffers.
    this.allocator = new OlapConciseBitmapBufferAllocator(configuration, true);
    // The outer array is sized from the schema, and its inner arrays stay null until first use.
    this.arraysOfWords = new OlapConciseBitmapBufferGuts[schemaDef.getIndexingHierarchyArraySize()][];
  }

  public void cleanupResources(OlapFileCleaner fileCleaner) {
    this.allocator.cleanupResources(fileCleaner, arraysOfWords);
  }

  public boolean isIndexInFiles() {
    return true;
  }

  /**
   * Counts non-null slots only, so a member whose buffer exists but holds no set bits is still
   * counted.
   */
  public int getBitmapCount() {
    int count = 0;
    for (OlapConciseBitmapBufferGuts[] hierarchyWords : arraysOfWords) {
      if (hierarchyWords != null) {
        for (OlapConciseBitmapBufferGuts words : hierarchyWords) {
          if (words != null) {
            count++;
          }
        }
      }
    }
    return count;
  }

  /**
   * Sums getFilesSize over every non-null buffer and returns 0 when nothing has been created.
   */
  public long getBitmapsFilesSize() {
    long size = 0;
    if (arraysOfWords != null) {
      for (int ii = 0; ii < arraysOfWords.length; ii++) {
        OlapConciseBitmapBufferGuts[] iiArray = arraysOfWords[ii];
        if (iiArray != null) {
          for (int jj = 0; jj < iiArray.length; jj++) {
            OlapConciseBitmapBufferGuts jjArray = iiArray[jj];
            if (jjArray != null) {
              size += jjArray.getFilesSize();
            }
          }
        }
      }
    }
    return size;
  }

  /**
   * Same walk as getBitmapsFilesSize, but sums each buffer's lost file size.
   */
  public long getBitmapsFilesLostSize() {
    long size = 0;
    if (arraysOfWords != null) {
      for (int ii = 0; ii < arraysOfWords.length; ii++) {
        OlapConciseBitmapBufferGuts[] iiArray = arraysOfWords[ii];
        if (iiArray != null) {
          for (int jj = 0; jj < iiArray.length; jj++) {
            OlapConciseBitmapBufferGuts jjArray = iiArray[jj];
            if (jjArray != null) {
              size += jjArray.getFilesLostSize();
            }
          }
        }
      }
    }
    return size;
  }

  public long sizeOf() {
    // The first call measures this object and stores the result in the static field; later calls
    // on any instance reuse it.
    long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
    if (arraysOfWords != null) {
      // Adds the outer array, each non-null inner array and each buffer's own sizeOf. A null slot
      // costs only its reference, which is already part of its enclosing array's shallow size.
      size += CdRamUsageEstimator.shallowSizeOf(arraysOfWords);
      for (int ii = 0; ii < arraysOfWords.length; ii++) {
        OlapConciseBitmapBufferGuts[] iiArray = arraysOfWords[ii];
        if (iiArray != null) {
          size += CdRamUsageEstimator.shallowSizeOf(iiArray);
          for (int jj = 0; jj < iiArray.length; jj++) {
            OlapConciseBitmapBufferGuts jjArray = iiArray[jj];
            if (jjArray != null) {
              size += jjArray.sizeOf();
            }
          }
        }
      }
    }
    return size;
  }

  public long serializedSizeOf() {
    return 0;
  }

  public void dumpIndex(File out) {
  }

  @Override
  public void onLoadCompleted(N_CancellingContext context) {

  }

  @Override
  public void compact() {

  }

  @Override
  public void onDimensionChanged(
    N_BuildSchemaContext context,
    N_MeasureGroup measureGroup,
    S_SchemaDef schemaDef
  ) {
    // The outer array only ever grows; copyOf pads with nulls, so a length of 4 widened to 6
    // leaves indexes 4 and 5 without bitmaps.
    if (schemaDef.getIndexingHierarchyArraySize() > arraysOfWords.length) {
      arraysOfWords = Arrays.copyOf(arraysOfWords, schemaDef.getIndexingHierarchyArraySize());
    }
    int hierarchyCount = schemaDef.getIndexingHierarchyArraySize();
    for (int ii = 0; ii < hierarchyCount; ii++) {
      S_HierarchyDef hierarchy = schemaDef.lookupHierarchy(ii);
      if (hierarchy != null) {
        // The slot is found by the hierarchy's tuple dimensionality index, not by the loop counter
        // ii.
        int hierarchyIdx = hierarchy.getTupleDimensionalityIndex();
        if (hierarchyIdx < arraysOfWords.length) {
          OlapConciseBitmapBufferGuts[] hierarchyBitmaps = arraysOfWords[hierarchyIdx];
          int newLen = hierarchy.getMemberIndexArrayLength();
          // Only inner arrays that already exist are grown, and they never shrink. A null inner
          // array is later created at whatever length this.schemaDef gives in createArrayOfWords.
          if (hierarchyBitmaps != null && hierarchyBitmaps.length < newLen) {
            OlapConciseBitmapBufferGuts[] newHierarchyBitmaps = new OlapConciseBitmapBufferGuts[newLen];
            // Existing buffers keep their member positions; growing from 10 to 16 copies slots 0
            // to 9 and leaves 10 to 15 null.
            System.arraycopy(hierarchyBitmaps, 0, newHierarchyBitmaps, 0, hierarchyBitmaps.length);
            arraysOfWords[hierarchyIdx] = newHierarchyBitmaps;
            Logger logger = context.loggers().builder();
            if (logger.isInfoEnabled()) {
              logger.info(
                "[builder]" +
                " on-dimension-changed" +
                " [buffer]" +
                " [measures:" + measureGroup.getName() + " - " + measureGroup.getMeasureGroupName() + "]" +
                " [partition:" + nameForStats + "]" +
                " [hierarchy:" + hierarchy.getName() + "]" +
                " [idx:" + hierarchy.getTupleDimensionalityIndex() + "]" +
                " [" + System.identityHashCode(hierarchy) + "]" +
                " [from:" + hierarchyBitmaps.length + "]" +
                " [to:" + newLen + "]"
              );
            }
          }
        }
      }
    }
  }

  public OlapConciseBitmapBufferGuts createGuts() {
    return new OlapConciseBitmapBufferGuts(allocator);
  }

  @Override
  public @Nullable OlapConciseBitmapBufferGuts getGutsForStats(int hierarchyIdx, int memberIndex) {
    // A hierarchy index past the end of the outer array is treated as having no bitmaps, not as an
    // error.
    OlapConciseBitmapBufferGuts[] hierarchyWords = hierarchyIdx >= arraysOfWords.length ? null : arraysOfWords[hierarchyIdx];
    if (hierarchyWords == null) {
      return null;
    }
    // Negative or too-large member indexes return null instead of throwing.
    if (memberIndex >= hierarchyWords.length) {
      return null;
    }
    if (memberIndex < 0 || memberIndex >= hierarchyWords.length) {
      return null;
    }
    return hierarchyWords[memberIndex];
  }

  public @Nullable OlapBitmap getForRead(int hierarchyIdx, int memberIdx) {
    // Returns null when the hierarchy has no inner array, and a zero bitmap when the inner array
    // exists but the member's slot is empty. memberIdx must lie within the inner array.
    OlapConciseBitmapBufferGuts[] hierarchyWords = hierarchyIdx >= arraysOfWords.length ? null : arraysOfWords[hierarchyIdx];
    if (hierarchyWords == null) {
      return null;
    }
    OlapConciseBitmapBufferGuts words = hierarchyWords[memberIdx];
    if (words != null) {
      return OlapBitmapFactory.createConciseBitmapReadOnly(words);
    } else {
      return OlapZeroBitmap.INSTANCE;
    }
  }

  public OlapBitmap getOrCreateBitmap(@Nullable S_MemberList tuple, int tupleIndex, int hierarchyIdx, int memberIdx) {
    // Single-threaded path: the inner array is created without taking bitmapsLOCK, and
    // hierarchyIdx must be inside the outer array.
    OlapConciseBitmapBufferGuts[] hierarchyWords = arraysOfWords[hierarchyIdx];
    boolean hierarchyWordsCreated = false;
    if (hierarchyWords == null) {
      hierarchyWords = createArrayOfWords(hierarchyIdx);
      hierarchyWordsCreated = true;
    }
    OlapConciseBitmapBufferGuts words;
    try {
      // The slot may be null, and it is passed to the factory as is, together with this container
      // and both indexes.
      words = hierarchyWords[memberIdx];
    } catch (ArrayIndexOutOfBoundsException ex) {
      // An index out of range is rethrown as the exception built from the array length, whether
      // the array was just created and the tuple details.
      throw this.onGetOrCreateBitmapArrayIndexOutOfBoundsException(
				ex,
        hierarchyWords.length,
        hierarchyWordsCreated,
				tuple,
				tupleIndex,
        hierarchyIdx,
        memberIdx
      );
    }
    return OlapBitmapFactory.createConciseBitmapForFacts(this, hierarchyIdx, memberIdx, words);
  }

  private OlapConciseBitmapBufferGuts[] createArrayOfWords(int hierarchyIdx) {
    // The length comes from the hierarchy's member index array length in this.schemaDef. The new
    // array is stored before it is returned, so later calls find it.
    int len = this.schemaDef.getHierarchy(hierarchyIdx).getMemberIndexArrayLength();
    OlapConciseBitmapBufferGuts[] words = new OlapConciseBitmapBufferGuts[len];
    arraysOfWords[hierarchyIdx] = words;
    return words;
  }

  public OlapBitmap getOrCreateBitmapMT(@Nullable S_MemberList tuple, int tupleIndex, int hierarchyIdx, int memberIdx) {
    // The first read is made without the lock, and the locked path is taken only when the inner
    // array is still null.
    OlapConciseBitmapBufferGuts[] hierarchyWords = arraysOfWords[hierarchyIdx];
    boolean hierarchyWordsCreated = false;
    if (hierarchyWords == null) {
      CdPair<OlapConciseBitmapBufferGuts[], Boolean> hierarchyWords_ = createArrayOfWordsMT(hierarchyIdx);
      hierarchyWords = hierarchyWords_.fst;
      hierarchyWordsCreated = hierarchyWords_.snd;
    }
    OlapConciseBitmapBufferGuts words;
    try {
      words = hierarchyWords[memberIdx];
    } catch (ArrayIndexOutOfBoundsException ex) {
      throw this.onGetOrCreateBitmapArrayIndexOutOfBoundsException(
        ex,
        hierarchyWords.length,
        hierarchyWordsCreated,
				tuple,
				tupleIndex,
        hierarchyIdx,
        memberIdx
      );
    }
    return OlapBitmapFactory.createConciseBitmapForFacts(this, hierarchyIdx, memberIdx, words);
  }

  private CdPair<OlapConciseBitmapBufferGuts[], Boolean> createArrayOfWordsMT(int hierarchyIdx) {
    this.bitmapsLOCK.lock();
    try {
      // Checks again under the lock. A caller that lost the race gets the other thread's array
      // with the flag set to false, so only the creating call reports true.
      OlapConciseBitmapBufferGuts[] hierarchyWords = arraysOfWords[hierarchyIdx];
      if (hierarchyWords != null) {
        return new CdPair<>(hierarchyWords, false);
      }
      int len = this.schemaDef.getHierarchy(hierarchyIdx).getMemberIndexArrayLength();
      OlapConciseBitmapBufferGuts[] words = new OlapConciseBitmapBufferGuts[len];
      arraysOfWords[hierarchyIdx] = words;
      return new CdPair<>(words, true);
    } finally {
      this.bitmapsLOCK.unlock();
    }
  }

  public void register(int hierarchyIdx, int memberIdx, OlapConciseBitmapBufferGuts guts) {
    // Overwrites whatever the slot held. The inner array for hierarchyIdx must already exist.
    arraysOfWords[hierarchyIdx][memberIdx] = guts;
  }

  public boolean isIndexingHierarchy(int hierarchyIdx) {
    // Becomes true once an inner array exists, even if every slot in it is null.
    return this.arraysOfWords[hierarchyIdx] != null;
  }

  /**
   * Copies a member's buffer to another position. It returns quietly when the source hierarchy or
   * member has no buffer, wraps each index error in a message naming the from or to side, and
   * refuses to overwrite a target slot that is already filled.
   */
  public void duplicate(int fromHierarchyIdx, int fromMemberIdx, int toHierarchyIdx, int toMemberIdx) {
    OlapConciseBitmapBufferGuts fromWords;
    {
      OlapConciseBitmapBufferGuts[] fromHierarchyWords;
      try {
        fromHierarchyWords = arraysOfWords[fromHierarchyIdx];
      } catch (RuntimeException ex) {
        throw new RuntimeException(
          "internal error: index error (from)" +
          " hierarchy [" + fromHierarchyIdx + "]" +
          " facts : " + nameForStats,
          ex
        );
      }
      if (fromHierarchyWords == null) {
        return;
      }
      try {
        fromWords = fromHierarchyWords[fromMemberIdx];
      } catch (RuntimeException ex) {
        throw new RuntimeException(
          "internal error: index error (from)" +
          " member [" + fromMemberIdx + "]" +
          " (from) hierarchy [" + fromHierarchyIdx + "]" +
          " facts : " + nameForStats,
          ex
        );
      }
      if (fromWords == null) {
        return;
      }
    }
    {
      OlapConciseBitmapBufferGuts[] toHierarchyWords;
      try {
        toHierarchyWords = arraysOfWords[toHierarchyIdx];
      } catch (RuntimeException ex) {
        throw new RuntimeException(
          "internal error: index error (to)" +
          " hierarchy [" + toHierarchyIdx + "]" +
          " facts : " + nameForStats,
          ex
        );
      }
      if (toHierarchyWords == null) {
        // The target inner array is created on demand without the lock, as on the single-threaded
        // path.
        toHierarchyWords = createArrayOfWords(toHierarchyIdx);
      }
      OlapConciseBitmapBufferGuts toWords;
      try {
        toWords = toHierarchyWords[toMemberIdx];
      } catch (RuntimeException ex) {
        throw new RuntimeException(
          "internal error: index error (to)" +
          " member [" + toMemberIdx + "]" +
          " (to) hierarchy [" + toHierarchyIdx + "]" +
          " facts : " + nameForStats,
          ex
        );
      }
      if (toWords != null) {
        throw new RuntimeException(
          "internal error: existing index for (to)" +
            " member [" + toMemberIdx + "]" +
            " (to) hierarchy [" + toHierarchyIdx + "]" +
            " facts : " + nameForStats
        );
      }
      // The target slot receives the source buffer's duplicate(), and the source stays in its own
      // slot.
      toWords = fromWords.duplicate();
      toHierarchyWords[toMemberIdx] = toWords;
    }
  }

  public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
    // Cancelling before the start writes nothing at all.
    if (context.isCancelling()) { return; }
    // The allocator state must come first, because restore reads it before the buffers that depend
    // on it.
    this.allocator.save(context, out);
    this.saveArrayOfWords(context, out);
  }

  private void saveArrayOfWords(N_BackupContext context, S_BackupOutputStream out) throws IOException {
    // Layout: the outer length, then for each hierarchy its inner length or -1, then for each
    // member -1 for an empty slot or 0 followed by the buffer. The array [null, [g, null]] writes
    // 2, -1, 2, 0, g's data, -1.
    out.writeInt(this.arraysOfWords.length);
    if (this.arraysOfWords.length > 0) {
      for (int hh = 0; hh < this.arraysOfWords.length; hh++) {
        {
          OlapConciseBitmapBufferGuts[] hierarchyBitmaps = this.arraysOfWords[hh];
          out.writeInt(hierarchyBitmaps == null ? -1 : hierarchyBitmaps.length);
          if (hierarchyBitmaps != null) {
            for (int mm = 0; mm < hierarchyBitmaps.length; mm++) {
              // Cancelling part-way returns at once and leaves a partly written stream.
              if (context.isCancelling()) { return; }
              OlapConciseBitmapBufferGuts bitmap = hierarchyBitmaps[mm];
              out.writeInt(bitmap == null ? -1 : 0);
              if (bitmap != null) {
                bitmap.save(context, out);
              }
            }
          }
        }
      }
    }
  }

  public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
    if (context.isCancelling()) { return; }
    // Only backups at version 0 or 1 are accepted; any other version fails before anything is
    // read.
    if (!context.isVersion0() && !context.isVersion1()) {
      throw new IOException("[backup] unexpected backup version (0/1).");
    }
    this.allocator.restore(context, in);
    this.restoreArrayOfWords(context, in);
  }

  private void restoreArrayOfWords(N_RestoreContext context, S_BackupInputStream in) throws IOException {
    int hierarchyCount = in.readInt();
    // Replaces the outer array entirely, with its length taken from the stream rather than the
    // current schema.
    this.arraysOfWords = new OlapConciseBitmapBufferGuts[hierarchyCount][];
    if (this.arraysOfWords.length > 0) {
      for (int hh = 0; hh < this.arraysOfWords.length; hh++) {
        {
          int hierarchyBitmapsLength = in.readInt();
          // An inner length of -1 leaves that hierarchy null, matching what the save step wrote
          // for a missing inner array.
          if (hierarchyBitmapsLength > -1) {
            this.arraysOfWords[hh] = new OlapConciseBitmapBufferGuts[hierarchyBitmapsLength];
            OlapConciseBitmapBufferGuts[] hierarchyBitmaps = this.arraysOfWords[hh];
            for (int mm = 0; mm < hierarchyBitmaps.length; mm++) {
              // On cancel the method returns and the remaining slots and hierarchies stay null.
              if (context.isCancelling()) { return; }
              // The per-member marker: any value above -1 means a buffer follows, and that buffer
              // is restored with the shared allocator.
              int wordCount = in.readInt();
              if (wordCount > -1) {
                hierarchyBitmaps[mm] = OlapConciseBitmapBufferGuts.restore(in, allocator);
              }
            }
          }
        }
      }
    }
  }
}
