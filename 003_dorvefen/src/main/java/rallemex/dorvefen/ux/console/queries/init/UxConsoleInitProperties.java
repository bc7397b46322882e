package rallemex.dorvefen.ux.console.queries.init;

import rallemex.dorvefen.ux.UxSerializable;

import java.util.List;

/**
 * Settings the console applies to all its pages (table paging).
 */
@SuppressWarnings("unused")
public class UxConsoleInitProperties implements UxSerializable {

  /**
   * The values are stored as given: nothing here checks that pageSize is one of pageSizes, and the
   * list is kept by reference.
   */
  private final int pageSize;
  private final List<Integer> pageSizes;

  public UxConsoleInitProperties(int pageSize, List<Integer> pageSizes) {
    this.pageSize = pageSize;
    this.pageSizes = pageSizes;
  }
}
