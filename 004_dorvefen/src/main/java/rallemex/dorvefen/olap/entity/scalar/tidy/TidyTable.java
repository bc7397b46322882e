package rallemex.dorvefen.olap.entity.scalar.tidy;

import rallemex.dorvefen.cluster.node.facts.N_FactPage;
import rallemex.dorvefen.pub.olap.ITidyTable;

import gnu.trove.TIntArrayList;

import java.util.Map;

/**
 * The facts rows (row numbers by fact page) of a table value, as given to the Java functions.
 */
public class TidyTable implements ITidyTable {
  /**
   * Row numbers within each fact page, keyed by page. The map is kept as given, not copied.
   */
  private final Map<N_FactPage, TIntArrayList> pages;

  public TidyTable(Map<N_FactPage, TIntArrayList> pages) {
    this.pages = pages;
  }
}
