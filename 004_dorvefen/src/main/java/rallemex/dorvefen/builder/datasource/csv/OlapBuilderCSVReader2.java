/*
 * Builds on the CSV reader by overriding readLine to skip blank lines and lines that start with a
 * configured comment marker. It still counts every physical line read, so line numbers match the
 * file.
 */
package rallemex.dorvefen.builder.datasource.csv;

import rallemex.common.utils.CdLineReader;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderCSVReader2 extends OlapBuilderCSVReader
{
  private final String commentMarker;

  public OlapBuilderCSVReader2(CdLineReader reader, @Nullable String commentMarker, char separator, char quotechar,
                               char escape, int line, boolean strictQuotes, boolean ignoreLeadingWhiteSpace)
  {
    super(reader, separator, quotechar, escape, line,strictQuotes,ignoreLeadingWhiteSpace);
    this.commentMarker = commentMarker;
  }

  @Override
  protected @Nullable String readLine() throws IOException
  {
    String line;
    // Because && binds tighter than ||, a non-null line is skipped when it starts with a non-empty
    // marker or is blank. For marker "#" and lines "#x", "", "a,b", lineNumber goes up by 3 and
    // "a,b" is returned. At end of input the null check stops the loop, and null is returned.
    while ((line = br.readLine()) != null && (commentMarker != null && !commentMarker.isEmpty() && line.startsWith(
                    commentMarker) || line.trim().isEmpty())) {
      // Skip comment lines and blank lines
      lineNumber++;
    }
    // This counts the line being returned, and it still runs when the result is null at end of
    // input.
    lineNumber++;

    return line;
  }
}
