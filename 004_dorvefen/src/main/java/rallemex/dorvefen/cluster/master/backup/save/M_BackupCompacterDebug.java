/*
 * Counts partitions reported by the compacter's debug hook; the key value passed in is ignored and
 * only the running total is kept, read back through getDeletedPartitionCount.
 */
package rallemex.dorvefen.cluster.master.backup.save;

public class M_BackupCompacterDebug {
  //----------------------------------------------------------------------------
  //  priv: definition
  //----------------------------------------------------------------------------
  private volatile int deletedPartitionCount = 0;


  //----------------------------------------------------------------------------
  //  pub: definition
  //----------------------------------------------------------------------------
  public void registerDeletedPartition(String keyValue) {
    deletedPartitionCount += 1;
  }

  public int getDeletedPartitionCount() { return deletedPartitionCount; }

}
