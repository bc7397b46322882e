/*
 * Looks up the version for this class and prints it when run directly.
 */
package rallemex.xmla.server.version;

import rallemex.common.version.CdVersion;

public
class XmlaServerVersion {
  public static
  CdVersion get() {
    return CdVersion.get(XmlaServerVersion.class);
  }

  public static
  void main(String[] args) {
    System.out.println(get());
  }
}
