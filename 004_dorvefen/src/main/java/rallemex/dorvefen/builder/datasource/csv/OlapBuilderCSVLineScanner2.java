/*
 * Builds on the CSV line scanner by accepting a comment marker and overriding createReader to
 * return an OlapBuilderCSVReader2. That reader skips comment and blank lines while keeping the
 * line count.
 */
package rallemex.dorvefen.builder.datasource.csv;

import rallemex.common.utils.CdLineReader;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderCSVLineScanner2 extends OlapBuilderCSVLineScanner
{
  public OlapBuilderCSVLineScanner2(String tableName, CdLineReader reader, @Nullable String commentMarker,
                                    char separator, char quotechar, char escape, boolean strictQuotes, boolean ignoreLeadingWhiteSpace)
  {
    super(tableName,reader,commentMarker, separator, quotechar, escape, strictQuotes, ignoreLeadingWhiteSpace);
  }

  @Override
  protected OlapBuilderCSVReader createReader(CdLineReader reader, @Nullable String commentMarker, char separator,
                                              char quotechar, char escape,boolean strictQuotes, boolean ignoreLeadingWhiteSpace)
  {
    // The reader starts with a line count of zero, and the comment marker may be null.
    return new OlapBuilderCSVReader2(reader, commentMarker, separator, quotechar, escape, 0,strictQuotes,ignoreLeadingWhiteSpace);
  }
}
