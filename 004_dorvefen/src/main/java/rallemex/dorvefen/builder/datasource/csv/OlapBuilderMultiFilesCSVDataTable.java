package rallemex.dorvefen.builder.datasource.csv;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A CSV table read from all the files matching its name pattern (e.g. "sales-*.csv"), one after
 * the other; each file starts with the header line.
 */
@XmlRootElement(name = "multiFilesCsvDataTable")
public class OlapBuilderMultiFilesCSVDataTable extends OlapBuilderCSVDataTable {

  public OlapBuilderMultiFilesCSVDataTable() {
    // No-argument constructor, also used when the table is read from XML; the default pattern
    // takes every .csv file of the directory.
    super("*.csv");
  }

  public OlapBuilderMultiFilesCSVDataTable(String fileNamePattern) {
    super(fileNamePattern);
  }

  @Override
  public String getInternalFriendlyTypeName() {
    return "Multi-files CSV Table";
  }
}
