/*
 * Describes a CSV file table whose separator, quote and escape characters are stored as
 * Java-escaped strings in XML attributes. createLineScanner unescapes each string and passes its
 * first character, along with the strict-quote and leading-whitespace flags, to a new
 * OlapBuilderCSVLineScanner. A CSV table always reports a header row and has no comment marker.
 * Its array value separator is chosen so that it differs from a comma column separator, and
 * validation is done by OlapBuilderCSVDataTableValidator.
 */
package rallemex.dorvefen.builder.datasource.csv;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdLineReader;
import rallemex.dorvefen.builder.datasource.file.OlapBuilderBaseFileDataTable;
import rallemex.dorvefen.builder.datasource.file.OlapBuilderDirectoryConnection;
import rallemex.dorvefen.builder.datasource.file.OlapBuilderLineScanner;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.validation.OlapBuilderCSVDataTableValidator;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidator;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringEscapeUtils;

@XmlRootElement(name = "csvDataTable")
public class OlapBuilderCSVDataTable extends OlapBuilderBaseFileDataTable
{
  /**
   * These property keys are named after the XML attribute fields declared below.
   */
  public final static CdProperty  SEPARATOR               = new CdReadWriteProperty(OlapBuilderCSVDataTable.class,
                                                                                    "csvseparator");
  public final static CdProperty  QUOTE_CHAR              = new CdReadWriteProperty(OlapBuilderCSVDataTable.class,
                                                                                    "csvquotechar");
  public final static CdProperty  ESCAPE                  = new CdReadWriteProperty(OlapBuilderCSVDataTable.class,
                                                                                    "csvescape");
  public final static CdProperty  STRICT_QUOTES           = new CdReadWriteProperty(OlapBuilderCSVDataTable.class,
                                                                                    "csvstrictQuotes");
  public final static CdProperty  IGNORE_LEADING_WHITESPACE = new CdReadWriteProperty(OlapBuilderCSVDataTable.class,
                                                                                    "csvignoreLeadingWhiteSpace");

  /**
   * The value is kept in escaped form, for example the two characters backslash and t, which stand
   * for a tab.
   */
  @XmlAttribute(required = true)
  private String  csvseparator = ",";
  @XmlAttribute(required = true)
  private String  csvquotechar = "\"";
  @XmlAttribute(required = true)
  private String  csvescape    = "\\";
  @XmlAttribute(required = true)
  private boolean csvstrictQuotes  =false;
  @XmlAttribute(required = true)
  private boolean csvignoreLeadingWhiteSpace= true;

  public OlapBuilderCSVDataTable()
  {}

  public OlapBuilderCSVDataTable(String fileName)
  {
    super(fileName);
  }

  /**
   * The three values are stored as given, still escaped. They are unescaped only when a scanner is
   * created.
   */
  public OlapBuilderCSVDataTable(String fileName, String separator, String quotechar, String escape)
  {
    super(fileName);
    this.csvseparator = separator;
    this.csvquotechar = quotechar;
    this.csvescape = escape;
  }

  @Override
  public OlapBuilderLineScanner createLineScanner(final OlapBuilderDirectoryConnection openedConnection,
                                                  CdLineReader lineReader)
  {
    // Each of the three strings must unescape to at least one character, because only charAt(0) is
    // used. Any extra characters are ignored. For example, "\t" becomes a single tab character,
    // and ";;" gives ';'.
    String csvSeparatorStr = StringEscapeUtils.unescapeJava(csvseparator);
    String csvQuoteStr = StringEscapeUtils.unescapeJava(csvquotechar);
    String csvEscapeStr = StringEscapeUtils.unescapeJava(csvescape);
    char separator = csvSeparatorStr.charAt(0);
    char quote = csvQuoteStr.charAt(0);
    char escape = csvEscapeStr.charAt(0);
    return new OlapBuilderCSVLineScanner(getName(), lineReader, separator, quote, escape,
                                         csvstrictQuotes,csvignoreLeadingWhiteSpace);
  }

  @Override
  public String getInternalFriendlyTypeName()
  {
    return "CSV Table";
  }

  public String getCsvseparator()
  {
    return csvseparator;
  }

  public String getQuotechar()
  {
    return csvquotechar;
  }

  public String getEscape()
  {
    return csvescape;
  }

  /**
   * The result is null, so no comment lines are set for this table type.
   */
  @Override
  public String getCommentMarker()
  {
    return null;
  }

  @Override
  public String getArrayValueSeparator()
  {
    // The stored string is compared before unescaping. A "," separator gives ";" for array values,
    // and any other separator, such as ";" or "\t", gives ",".
    return ",".equals(getCsvseparator()) ? ";" : ",";
  }

  @Override
  public String getColumnSeparator()
  {
    // The result is null, because the separator is passed directly to the scanner in
    // createLineScanner.
    return null;
  }

  @Override
  public boolean isWithHeader()
  {
    return true;
  }

  @Override
  public OlapBuilderValidator<IOlapBuilderDataSource<OlapBuilderDirectoryConnection>, IOlapBuilderDataTableDef<OlapBuilderDirectoryConnection>>
                getValidator()
  {
    return new OlapBuilderCSVDataTableValidator();
  }
}
