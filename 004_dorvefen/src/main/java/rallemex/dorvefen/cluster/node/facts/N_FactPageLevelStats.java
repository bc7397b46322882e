/*
 * Plain per-level counters for fact-page index statistics, all starting at zero or false.
 */
package rallemex.dorvefen.cluster.node.facts;

public class N_FactPageLevelStats {
  boolean isIndexingLevel = false;
  long levelMemberCount = 0;
  long levelBitmapsWordCount = 0;
  long levelBitmapsRamSize = 0;
  long levelBitmapsFileSize = 0;
  long levelBitmapsFilesLostSize = 0;
}
