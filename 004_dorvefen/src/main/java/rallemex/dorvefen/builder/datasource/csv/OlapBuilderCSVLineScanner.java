package rallemex.dorvefen.builder.datasource.csv;

import rallemex.common.utils.CdLineReader;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.datasource.file.OlapBuilderLineScanner;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the lines of CSV files as records (separator, quote and escape characters).
 */
public class OlapBuilderCSVLineScanner extends OlapBuilderLineScanner {

  private final OlapBuilderCSVReader reader;

  public OlapBuilderCSVLineScanner(String tableName, CdLineReader reader, char separator, char quotechar, char escape,
                   boolean strictQuotes, boolean ignoreLeadingWhiteSpace) {
    this(tableName, reader, null, separator, quotechar, escape, strictQuotes, ignoreLeadingWhiteSpace);
  }

  public OlapBuilderCSVLineScanner(String tableName, CdLineReader reader, @Nullable String commentMarker, char separator, char quotechar,
                   char escape, boolean strictQuotes, boolean ignoreLeadingWhiteSpace) {
    super(tableName, reader);
    this.reader = createReader(reader, commentMarker, separator, quotechar, escape, strictQuotes, ignoreLeadingWhiteSpace);
  }

  protected OlapBuilderCSVReader createReader(CdLineReader reader, @Nullable String commentMarker, char separator, char quotechar, char escape,
                        boolean strictQuotes, boolean ignoreLeadingWhiteSpace) {
    if (CdStringUtils.isNotEmpty(commentMarker)) {
      return new OlapBuilderCSVReader2(reader, commentMarker, separator, quotechar, escape, 0, strictQuotes, ignoreLeadingWhiteSpace);
    }
    return new OlapBuilderCSVReader(reader, separator, quotechar, escape, 0, strictQuotes, ignoreLeadingWhiteSpace);
  }

  @Override
  @Nullable
  public String[] nextValues() throws IOException {
    return reader.readNext();
  }

  @Override
  public int getLineNumber() {
    return reader.getLineNumber();
  }
}
