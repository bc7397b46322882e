/*
 * Defines what a fact list offers a column: cleanup of held resources, page and size accounting in
 * memory and on file, four ways to feed an Aggregator, and backup save and restore.
 */
package rallemex.dorvefen.olap.facts.column.list;

import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.node.backup.N_RestoreContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;

import java.io.IOException;

public interface IOlapFactList {
    void cleanupResources(OlapFileCleaner cleaner);
    int getBufferItemCount();
    int getBufferCount();
    void trimToSize();
    long sizeOf();
    long sizeOfFiles();
    int size();
    boolean isEmpty();
    /**
     * In the paginated implementations shown, startRowId is inclusive and endRowId is exclusive.
     */
    void aggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int endRowId);
    /**
     * block is a mask of up to 31 rows starting at startRowId, where bit i selects row startRowId
     * + i.
     */
    void aggregateBlock(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int block);
    void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId);
    void aggregatePoints(OlapScalarEntityFactColumn.Aggregator aggregator, int[] rowIds, int len);
    void save(N_BackupContext context, S_BackupOutputStream out) throws IOException;
    void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException;
}
