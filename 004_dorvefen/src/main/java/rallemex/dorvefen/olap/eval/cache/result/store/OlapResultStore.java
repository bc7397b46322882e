/*
 * Keeps serialized query results in a fixed byte store split into equal chunks, with a free list
 * of chunk offsets and an eviction policy that ranks stored references. addResult compresses or
 * copies a result, evicts low-ranked references until enough chunks are free, writes the bytes
 * across those chunks and returns a reference. getResult reads the bytes back into one array, and
 * deleteResult returns the chunks to the free list. Running totals of items, evictions, sizes and
 * index memory change on each add and delete and feed the stats getters.
 */
package rallemex.dorvefen.olap.eval.cache.result.store;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.fs.CdVFileSystem;
import rallemex.dorvefen.olap.eval.cache.result.lz4.OlapLZ4Helper;
import rallemex.dorvefen.olap.eval.cache.result.lz4.OlapLZ4Result;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactByteList;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import org.jetbrains.annotations.Nullable;

public abstract class OlapResultStore {
  public final static int DEFAULT_BUFFER_BITS = 20;
  public final static int DEFAULT_CHUNK_BITS = 10;

  // listener
  @Nullable
  private final IOlapResultStoreListener listener;

  // compression enabled
  private final boolean compressionEnabled;

  // ***
  private final int maxCompressedSize;

  // result content
  private final IOlapFactByteList store;
  private final int chunkBits;
  private final int chunkSize;
  private final int totalAvailableChunkCount;
  /**
   * Holds the free chunk offsets; pop and push both work at the head, so the chunks freed most
   * recently are reused first.
   */
  private final LinkedList<Integer> availableChunks;

  // ***
  private final IOlapResultStoreEvictionPolicy evictionPolicy;

  // stats
  private long totalActualCompressedSize;
  private long totalActualDeCompressedSize;
  private long indexSizeOf;

  private int itemCount;
  private int evictedItemCount;

  protected OlapResultStore(@Nullable IOlapResultStoreListener listener,
                            CdVFileSystem vfs, @Nullable File tmpDirectory,
                            boolean compressionEnabled,
                            int bufferCount, int bufferBits, int chunkBits) {
    this.listener = listener;
    this.compressionEnabled = compressionEnabled;

    this.store = createList(vfs, tmpDirectory, bufferBits);
    this.store.createZeroBuffers(bufferCount);
    // ***
    this.evictionPolicy = new OlapResultDefaultStoreEvictionPolicy();
    // store allocation
    this.chunkBits = chunkBits;
    this.chunkSize = 1 << chunkBits;

    // ***
    this.availableChunks = new LinkedList<>();
    {
      int size = this.store.size();
      // Offsets step by chunkSize across the whole store: a 4096-byte store with 1024-byte chunks
      // yields offsets 0, 1024, 2048 and 3072, for a total of 4 chunks.
      for (int offset = 0; offset < size; offset += this.chunkSize) {
        this.availableChunks.add(offset);
      }
      this.totalAvailableChunkCount = this.availableChunks.size();
      this.itemCount = 0;
      this.evictedItemCount = 0;

      // ***
      this.maxCompressedSize = size;

      // stats
      this.totalActualCompressedSize = 0L;
      this.totalActualDeCompressedSize = 0L;
      this.indexSizeOf = 0L;
    }
  }

  public boolean isMemory() {
    return false;
  }

  public boolean isMmap() {
    return false;
  }

  protected abstract IOlapFactByteList createList(CdVFileSystem vfs, @Nullable File tmpDirectory, int bufferBits);

  @Nullable
  public OlapResultStoreReference addResult(OlapResultStoreReferenceKey resultKey,
                                            OlapResultStoreSerializer resultSerializer) {
    // *** compress result
    OlapLZ4Result lz4Result;
    // Serializers flagged LZ4 go through OlapLZ4Helper, which is given compressionEnabled and the
    // store size as its limit. Other serializers are written as is, with compressed and
    // decompressed lengths both set to the byte count. Either path logs and returns null on
    // IOException.
    if (resultSerializer.isLZ4())
      try {
        lz4Result = OlapLZ4Helper.compress(
            compressionEnabled, maxCompressedSize, resultSerializer);
      } catch (IOException ex) {
        OlapLoggers.MDX_EVALUATION_RESULT_CACHE.warn(
            "[result-cache] MDX " + requestId(resultSerializer) +
                "could not compress result", ex);
        return null;
      }
    else
      try {
        // store the serialized result uncompressed
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        resultSerializer.write(out);
        byte[] bytes = out.toByteArray();
        lz4Result = new OlapLZ4Result(bytes.length, bytes.length, bytes);
      } catch (IOException ex) {
        OlapLoggers.MDX_EVALUATION_RESULT_CACHE.warn(
            "[result-cache] MDX " + requestId(resultSerializer) +
                "could not store (uncompressed) result", ex);
        return null;
      }

    // A null result, or one longer than the whole store, is not cached, and the method returns
    // null.
    if (lz4Result != null && lz4Result.getCompressedLength() <= store.size()) {
      final byte[] compressedResultBuffer;
      final int compressedResultBufferLength;

      compressedResultBuffer = lz4Result.getCompressedBuffer();
      compressedResultBufferLength = lz4Result.getCompressedLength();

      // store result
      {
        int resultPos;
        final int[] chunks;
        OlapResultStoreReference reference;
        // This is ceiling division: 1024 bytes need 1 chunk and 1025 need 2. A zero length still
        // takes 1 chunk, because integer division of -1 truncates to 0.
        int requiredChunkCount = 1 + (compressedResultBufferLength - 1) / chunkSize;

        {
          // ensure free space if needed
          int availableChunkCount = availableChunks.size();
          // Evicts one reference per pass and counts it in evictedItemCount. It throws if the
          // policy is empty, returns null, or the eviction did not grow the free list, which stops
          // the loop from spinning.
          while (availableChunkCount < requiredChunkCount) {
            if (!evictionPolicy.isEmpty()) {
              reference = evictionPolicy.getReferenceToDelete();
              if (reference != null)
                deleteResult(reference);
              else
                throw new CdProgrammingException("internal error: could not allocate space (2)");

              // ***
              evictedItemCount++;
            } else
              throw new CdProgrammingException("internal error: could not allocate space (1)");

            // check
            if (availableChunks.size() > availableChunkCount)
              availableChunkCount = availableChunks.size();
            else
              throw new CdProgrammingException("internal error: could not allocate space (3)");
          }
        }

        // get chunks
        chunks = new int[requiredChunkCount];
        for (int ii = 0; ii < chunks.length; ii++) {
          chunks[ii] = availableChunks.pop();
        }

        // store result
        resultPos = 0;
        for (int ii = 0; ii < chunks.length; ii++) {
          // Every chunk but the last is filled completely and the last takes the rest: 2500 bytes
          // in 1024-byte chunks are written as 1024, 1024 and 452.
          int len = ii == chunks.length - 1 ?
              compressedResultBufferLength - resultPos : chunkSize;

          // store
          store.setQuick(chunks[ii], compressedResultBuffer, resultPos, len);

          // move
          resultPos += chunkSize;
        }

        // add reference
        reference = evictionPolicy.createAndAddReference(resultSerializer.getInfo(),
            resultKey, lz4Result.getDecompressedLength(), compressedResultBufferLength, chunks);

        // ***
        itemCount++;

        // stats
        totalActualCompressedSize += lz4Result.getCompressedLength();
        totalActualDeCompressedSize += lz4Result.getDecompressedLength();
        indexSizeOf += reference.sizeOf();

        // debug
        OlapLoggers.MDX_EVALUATION_RESULT_CACHE.debug("[result-cache] MDX " +
            requestId(resultSerializer) +
            "result stored into cache [chunks:" + chunks.length + "]");
        return reference;
      }
    }
    return null;
  }

  /**
   * Yields the id followed by a space, or an empty string, so log messages read the same with or
   * without an id.
   */
  private String requestId(OlapResultStoreSerializer resultSerializer) {
    String id = resultSerializer.getRequestId();
    if (id != null)
      return id + " ";
    return "";
  }

  public void recordReferenceAccess(OlapResultStoreReference reference) {
    // Removed references are no longer held by the eviction policy, which would throw on them, so
    // they are skipped.
    if (reference.removed())
      return;
    evictionPolicy.recordReferenceAccess(reference);
  }

  @Nullable
  public OlapResultStoreDeSerializer getResult(OlapResultStoreReference reference) {
    if (reference.removed())
      return null;

    // Reading counts as an access and moves the reference later in eviction order before its bytes
    // are copied out.
    evictionPolicy.recordReferenceAccess(reference);
    {
      // The buffer is sized to the stored length and filled chunk by chunk with the same split
      // used when writing, so the last chunk supplies only the remainder.
      byte[] compressedResult = new byte[reference.getSize()];
      {
        int resultPos;
        final int[] chunks;

        // collect chunks
        chunks = reference.getChunks();

        resultPos = 0;
        for (int ii = 0; ii < chunks.length; ii++) {
          int len = ii == chunks.length - 1 ?
              compressedResult.length - resultPos : chunkSize;

          // read
          store.getQuick(compressedResult, resultPos, chunks[ii], len);

          // move
          resultPos += chunkSize;
        }
      }

      /*
       * read result stream
       */
      return new OlapResultStoreDeSerializer(compressionEnabled, reference.getDecompressedSize(),
          compressedResult, reference.getInfo());
    }
  }

  public boolean deleteResult(OlapResultStoreReference reference) {
    return deleteResult(reference, true);
  }

  /**
   * Returns false without changes when the reference is already removed. The policy removal must
   * come before reference.recordRemoval, which resets hit and lastUsed, since the policy's sorted
   * set finds the element by those values.
   */
  public boolean deleteResult(OlapResultStoreReference reference, boolean fireEvent) {
    if (reference.removed())
      return false;
    int[] chunks = reference.getChunks();
    for (int ii = 0; ii < chunks.length; ii++) {
      availableChunks.push(chunks[ii]);
    }

    // remove store reference
    evictionPolicy.recordReferenceRemoval(reference);
    reference.recordRemoval();

    // fire event
    if (fireEvent && listener != null)
      listener.onReferenceRemoved(reference);

    itemCount--;
    totalActualCompressedSize -= reference.getSize();
    totalActualDeCompressedSize -= reference.getDecompressedSize();
    indexSizeOf -= reference.sizeOf();
    return true;
  }

  public long indexSizeOf() {
    return indexSizeOf;
  }

  public long sizeOf() {
    return store.sizeOf();
  }

  public long sizeOfFiles() {
    return store.sizeOfFiles();
  }

  // stats
  public double getFillPercent() {
    // Gives the percentage of chunks in use: with 4 chunks and 1 free, (4 - 1) / 4 * 100 = 75.
    return ((double) (totalAvailableChunkCount - availableChunks.size()) / (double) totalAvailableChunkCount) * 100;
  }

  public double getCompressionRatio() {
    // Divides compressed bytes by decompressed bytes of live results, so 300 over 1000 gives 0.3;
    // with nothing stored it reports 1.
    if (totalActualDeCompressedSize == 0L)
      return 1d;
    return 1d * totalActualCompressedSize / totalActualDeCompressedSize;
  }

  public int getAvailableChunkCount() {
    return availableChunks.size();
  }

  public int getItemCount() {
    return itemCount;
  }

  public int getEvictedItemCount() {
    return evictedItemCount;
  }
}
