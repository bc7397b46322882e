package rallemex.dorvefen.fs;

import java.io.File;

/**
 * A (temporary) file to send for download and the name it is sent under.
 */
public class OlapAttachment {

  private final File file;

  private final String name;

  /**
   * The name is the one the download is offered under, which can differ from the name of the file.
   */
  public OlapAttachment(File file, String name) {
    this.file = file;
    this.name = name;
  }

  public File getFile() {
    return file;
  }

  public String getName() {
    return name;
  }
}
