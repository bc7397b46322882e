/*
 * Counts the partitions restored while the static debug hook in the backup manager is set.
 */
package rallemex.dorvefen.cluster.master.local.backup;

public class M_LocalNodeBackupManagerDebug
{
    private volatile int loadedPartitionCount = 0;

    public void registerLoadedPartition(
        String keyValue)
    {
        ++loadedPartitionCount;
    }

    public int getLoadedPartitionCount( )
    {
        return loadedPartitionCount;
    }
}
