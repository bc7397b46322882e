package rallemex.dorvefen.server.bigbrother.reporter;

import rallemex.common.utils.CdBufferedLineReader;
import rallemex.common.utils.CdLineReader;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.datasource.csv.OlapBuilderCSVReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Appends preformatted audit lines to a size-rolled UTF-8 file and can recover the last UID
 * written so numbering continues after a restart.
 */
public class IcBigBrotherAuditWriter {

  ///////////////////////////////////////////////////////////////////////////

  private final File file;
  private final String header;
  private final long maxFileSize;
  private final int maxBackupIndex;

  private Writer writer;
  private long size;

  ///////////////////////////////////////////////////////////////////////////

  /**
   * @param maxFileSize    e.g. "2MB" (KB, MB and GB suffixes; 2MB when empty)
   * @param maxBackupIndex the number of rolled files kept (file.1 ... file.N; 9 when negative)
   */
  public IcBigBrotherAuditWriter(String auditDirectory, String fileName, final String header, String maxFileSize, int maxBackupIndex) throws IOException {
    file = new File(auditDirectory, fileName);
    this.header = header;
    // Defaults apply when no size is given or the backup count is negative: 2MB and 9 backups.
    if (CdStringUtils.isEmpty(maxFileSize)) {
      maxFileSize = "2MB";
    }
    if (maxBackupIndex < 0) {
      maxBackupIndex = 9;
    }
    this.maxFileSize = toFileSize(maxFileSize, 2L * 1024 * 1024);
    this.maxBackupIndex = maxBackupIndex;
    open();
  }

  /**
   * "10KB", "2MB", "1GB" or a plain number of bytes.
   */
  static long toFileSize(String value, long defaultValue) {
    String s = value.trim().toUpperCase(Locale.ROOT);
    long multiplier = 1;
    if (s.endsWith("KB")) {
      multiplier = 1024;
      s = s.substring(0, s.length() - 2);
    } else if (s.endsWith("MB")) {
      multiplier = 1024 * 1024;
      s = s.substring(0, s.length() - 2);
    } else if (s.endsWith("GB")) {
      multiplier = 1024L * 1024 * 1024;
      s = s.substring(0, s.length() - 2);
    }
    try {
      return Long.parseLong(s.trim()) * multiplier;
    } catch (NumberFormatException ex) {
      return defaultValue;
    }
  }

  /**
   * Opens the file in append mode; the header is written only to a missing or empty file, so
   * reopening an existing file never repeats it.
   */
  private void open() throws IOException {
    final File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.isDirectory()) {
      throw new IOException("could not create the audit directory [" + parent + "]");
    }
    final boolean writeHeader = !file.exists() || file.length() == 0;
    size = file.exists() ? file.length() : 0;
    writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
    if (writeHeader && header != null) {
      writeRaw(header);
    }
  }

  private void writeRaw(String value) throws IOException {
    writer.write(value);
    writer.flush();
    size += value.getBytes(StandardCharsets.UTF_8).length;
  }

  /**
   * file.(N-1) becomes file.N ... file becomes file.1 (the oldest is dropped), then a new file
   * (with its header) is opened.
   */
  private void rollOver() throws IOException {
    writer.close();
    if (maxBackupIndex > 0) {
      final File oldest = new File(file.getPath() + "." + maxBackupIndex);
      if (oldest.exists() && !oldest.delete()) {
        throw new IOException("could not delete [" + oldest + "]");
      }
      for (int ii = maxBackupIndex - 1; ii >= 1; ii--) {
        final File from = new File(file.getPath() + "." + ii);
        if (from.exists()) {
          from.renameTo(new File(file.getPath() + "." + (ii + 1)));
        }
      }
      file.renameTo(new File(file.getPath() + ".1"));
    } else {
      // no backup: the file is truncated
      new FileOutputStream(file, false).close();
    }
    open();
  }

  public String getAbsolutePath() {
    return file.getAbsolutePath();
  }

  /**
   * Returns the UID in the first column of the last data row, or 0 when the file is missing or
   * holds only a header; a non-numeric UID throws NumberFormatException.
   */
  public long restoreAuditUID() throws IOException {
    long uid = 0;
    if (file.exists()) {
      BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
      CdLineReader lineReader = new CdBufferedLineReader(reader, file.getName());
      OlapBuilderCSVReader csvReader = new OlapBuilderCSVReader(lineReader);
      boolean header = true;
      String[] line = null;
      while ((line = csvReader.readNext()) != null) {
        // Blank lines are skipped before the header check, so a leading blank line is not taken as
        // the header.
        if (line.length == 1 && line[0].isEmpty()) {
          continue;
        }
        if (header) {
          header = false;
          continue;
        }
        String uid_ = line[0];
        uid = Long.parseLong(uid_);
      }
      csvReader.close();
    }
    return uid;
  }

  /**
   * Appends the line as is (callers supply the full line with its own newline); the file is
   * rolled once it reaches the maximum size.
   */
  public synchronized void write(String value) throws IOException {
    writeRaw(value);
    if (size >= maxFileSize) {
      rollOver();
    }
  }

  public synchronized void close() throws IOException {
    writer.close();
  }
}
