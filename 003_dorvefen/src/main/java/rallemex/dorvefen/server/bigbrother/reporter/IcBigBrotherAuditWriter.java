/*
 * Appends audit lines to a size-rolled UTF-8 file through a log4j RollingFileAppender that is
 * driven directly, without a logger. The layout writes each message verbatim and emits the header
 * only when the file is missing or empty, so reopening an existing audit file never repeats it.
 * restoreAuditUID reads the current file back to recover the last written UID, and close releases
 * the appender.
 */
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

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

public class IcBigBrotherAuditWriter {

  ///////////////////////////////////////////////////////////////////////////

  private final File file;
  private final RollingFileAppender appender;

  ///////////////////////////////////////////////////////////////////////////

  public IcBigBrotherAuditWriter(String auditDirectory, String fileName, final String header, String maxFileSize, int maxBackupIndex) throws IOException {
    file = new File(auditDirectory, fileName);
    // Flushes right after the header so it reaches the file before any line is appended.
    appender = new RollingFileAppender() {
      @Override
      protected void writeHeader() {
        super.writeHeader();
        if (this.immediateFlush) {
          qw.flush();
        }
      }
    };
    Layout layout = new Layout() {

      @Override
      public String getHeader() {
        if (file.exists() && file.length() != 0) {
          return null;
        }
        return header;
      }

      @Override
      public String format(LoggingEvent event) {
        // No timestamp, level or line end is added, so each value must carry its own newline.
        return "" + event.getMessage();
      }

      @Override
      public boolean ignoresThrowable() {
        return true;
      }

      public void activateOptions() {
      }
    };
    // An empty size falls back to 2MB and a negative backup count to 9; a count of zero is kept as
    // given.
    if (CdStringUtils.isEmpty(maxFileSize)) {
      maxFileSize = "2MB";
    }
    if (maxBackupIndex < 0) {
      maxBackupIndex = 9;
    }
    appender.setMaxFileSize(maxFileSize);
    appender.setMaxBackupIndex(maxBackupIndex);
    appender.setEncoding("UTF-8");
    appender.setLayout(layout);
    appender.setImmediateFlush(true);
    // Opens in append mode with buffered I/O off, so existing audit data is kept and each line
    // goes straight to the writer.
    appender.setFile(file.getAbsolutePath(), true, false, 8 * 1024);
  }

  public String getAbsolutePath() {
    return file.getAbsolutePath();
  }

  /**
   * Returns the first column of the last non-blank row, skipping the first non-blank row as the
   * header, or 0 when the file is missing or holds only the header. Rolled backup files are not
   * read, and a non-numeric first column throws NumberFormatException.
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

  public void write(final String value) throws IOException {
    LoggingEvent event = new LoggingEvent("", null, 0L, Level.INFO, value, null) {
      // the event of the log4j 1.2 bridge keeps no message
      @Override
      public Object getMessage() {
        return value;
      }
    };
    appender.append(event);
  }

  public void close() throws IOException {
    appender.close();
  }
}
