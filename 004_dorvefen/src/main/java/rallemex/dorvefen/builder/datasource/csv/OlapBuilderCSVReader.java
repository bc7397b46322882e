package rallemex.dorvefen.builder.datasource.csv;

import rallemex.common.utils.CdLineReader;

import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

/**
 * Reads CSV records from lines; a quoted value may span several lines.
 */
public class OlapBuilderCSVReader implements Closeable {

  protected final CdLineReader br;
  protected int lineNumber;

  private final CSVParser parser;

  /**
   * Comma separated values, quoted with '"', escaped with '\'.
   */
  public OlapBuilderCSVReader(CdLineReader reader) {
    this(reader, ',', '"', '\\', 0, false, true);
  }

  public OlapBuilderCSVReader(CdLineReader reader, char separator, char quotechar, char escape, int line, boolean strictQuotes,
                boolean ignoreLeadingWhiteSpace) {
    this.br = reader;
    // line is the count of lines already consumed; each line actually read adds one.
    this.lineNumber = line;
    this.parser = new CSVParserBuilder().withSeparator(separator)
                      .withQuoteChar(quotechar)
                      .withEscapeChar(escape)
                      .withStrictQuotes(strictQuotes)
                      .withIgnoreLeadingWhiteSpace(ignoreLeadingWhiteSpace)
                      .build();
  }

  /**
   * The values of the next record; null at the end of the input.
   */
  @Nullable
  public String[] readNext() throws IOException {
    // Records accumulate here across lines for as long as the parser reports an open quoted value.
    String[] result = null;
    do {
      String line = readLine();
      if (line == null) {
        // When the input ends inside an open quote, the values gathered so far are returned; null
        // when no line was read at all.
        return result;
      }
      // While the parser still holds an open quoted value, the next line continues that value. For
      // example, the line 'a,"b' followed by 'c",d' makes one record with three values.
      String[] values = parser.parseLineMulti(line);
      if (result == null) {
        result = values;
      } else if (values.length > 0) {
        String[] merged = Arrays.copyOf(result, result.length + values.length);
        System.arraycopy(values, 0, merged, result.length, values.length);
        result = merged;
      }
    } while (parser.isPending());
    return result;
  }

  @Nullable
  protected String readLine() throws IOException {
    String line = br.readLine();
    if (line != null) {
      // Only lines actually read are counted, so at the end of the input the number stays on the
      // last line.
      lineNumber++;
    }
    return line;
  }

  public int getLineNumber() {
    return lineNumber;
  }

  @Override
  public void close() throws IOException {
    br.close();
  }
}
