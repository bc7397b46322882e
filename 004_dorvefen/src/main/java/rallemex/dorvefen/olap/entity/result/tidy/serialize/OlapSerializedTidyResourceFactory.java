package rallemex.dorvefen.olap.entity.result.tidy.serialize;

import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;

import org.apache.commons.compress.compressors.lz4.FramedLZ4CompressorInputStream;
import org.apache.commons.compress.compressors.lz4.FramedLZ4CompressorOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serializes a result into an LZ4 compressed temporary file, so large results do not stay in
 * memory until the response is written.
 */
public abstract class OlapSerializedTidyResourceFactory {
  /**
   * Prefix of the temporary files (kind of result).
   */
  public enum Prefix {
    mdx,
    sql
  }

  @FunctionalInterface
  public interface IContentWriter {
    void write(OutputStream out) throws IOException;
  }

  public static IOlapSerializedTidyResource create(Prefix prefix, OlapEngineRequestContext context, IContentWriter writer) throws IOException {
    // The file is named like "tidy-mdx-<random>.lz4" and placed in the application's temporary
    // directory.
    File file = File.createTempFile("tidy-" + prefix.name() + "-", ".lz4", context.getApplicationContext().getTmpDirectory());
    // Closing the stream before returning ends the LZ4 frame and flushes the buffer; the file can
    // be read back only after that.
    try (OutputStream out = new FramedLZ4CompressorOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
      writer.write(out);
    } catch (IOException | RuntimeException ex) {
      // No partial file is left when writing fails; the failure is rethrown as is.
      file.delete();
      throw ex;
    }
    return new FileResource(file);
  }

  private static final class FileResource implements IOlapSerializedTidyResource {
    private final File file;

    private FileResource(File file) {
      this.file = file;
    }

    @Override
    public void write(OutputStream out) throws IOException {
      // The content is decompressed while copying, so the output gets the original bytes; it can
      // be written again until release.
      try (InputStream in = new FramedLZ4CompressorInputStream(new BufferedInputStream(new FileInputStream(file)))) {
        in.transferTo(out);
      }
    }

    @Override
    public void release() {
      // The result of the delete is ignored.
      file.delete();
    }
  }
}
