package rallemex.dorvefen.builder.googleapi.drive.datasource;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.OlapBuilderUxModel;

/**
 * Wizard step model naming the spreadsheet, by file name or Drive file id; the id found in Drive
 * is written back once the file is checked.
 */
public class OlapBuilderGoogleSpreadsheetUxModel
  implements OlapBuilderUxModel
{
  // -----------------------------------------------------------------------------------------------------------------------------------
  public static final CdProperty FILE_NAME = new CdReadWriteProperty( OlapBuilderGoogleSpreadsheetUxModel.class, "fileName" );
  /**
   * The third argument is false here, while FILE_NAME gives none.
   */
  public static final CdProperty FILE_ID = new CdReadWriteProperty( OlapBuilderGoogleSpreadsheetUxModel.class, "fileId", false );

  private String fileName;
  /**
   * Null until setFileId is called. Only the getter and setter touch it here.
   */
  private String fileId;

  public String getFileName()
  {
    return fileName;
  }

  public String getFileId()
  {
    return fileId;
  }

  public void setFileId( String fileId )
  {
    // No check is made: null or any text is stored as given.
    this.fileId = fileId;
  }
}
