/*
 * Saves and restores the facts of a local node's measure groups through the master-side backup and
 * restore contexts. Both entry points cast the untyped backup argument to the master context and
 * wrap it in a small node-side adapter. The adapter reads cancellation, version flags and the file
 * cleaner from that context at each call. Saving never throws: a failure is logged and recorded on
 * the shared context, and any later save call then returns at once. Restoring first checks the
 * mode and then restores the listed partitions one by one, reporting start and completion to the
 * build context.
 */
package rallemex.dorvefen.cluster.master.local.backup;

import rallemex.common.utils.CdTimeUtils;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.master.backup.restore.M_RestoreContext;
import rallemex.dorvefen.cluster.master.backup.restore.M_RestorePartition;
import rallemex.dorvefen.cluster.master.backup.save.M_BackupContext;
import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.node.backup.N_BackupManager;
import rallemex.dorvefen.cluster.node.backup.N_RestoreContext;
import rallemex.dorvefen.cluster.node.facts.N_MeasureGroup;
import rallemex.dorvefen.cluster.node.schema.N_Schema;
import rallemex.dorvefen.cluster.shared.backup.S_BackupMode;
import rallemex.dorvefen.configuration.component.OlapEngineBackupConfiguration;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class M_LocalNodeBackupManager implements N_BackupManager
{
    /**
     * Static hook. When it is set, restoreFacts reports the key value of each partition it
     * restores successfully. When it is null, nothing is tracked.
     */
    public static M_LocalNodeBackupManagerDebug debug_ = null;

    @Override
    public void saveFacts(
        Object backup,
        N_MeasureGroup measureGroup)
    {
        // The caller must pass an M_BackupContext; any other type fails here with a
        // ClassCastException.
        final M_BackupContext context = (M_BackupContext)backup;

        // The context is shared across measure groups, so once any save has marked it as on error,
        // this measure group and every later one are skipped without writing.
        if ( context.isOnError( ) )
        {
            // early exit -> no backup performed
            return;
        }

        // Delegates rather than copying the flag, so a cancel requested on the master context is
        // seen by the node-side save while it runs.
        final N_BackupContext bContext = new N_BackupContext( )
                                {
                                    @Override
                                    public boolean isCancelling( )
                                    {
                                        return context.isCancelling( );
                                    }
                                };

        // Start time handed to the time formatter in the final log line.
        final long startMS = System.currentTimeMillis( );
        OlapLoggers.BACKUP.info( "[backup] saving measure group [" + measureGroup.getName( ) + "] for schema [" + measureGroup.getSchemaName( ) + "]" );
        try
        {
            final OlapEngineBackupConfiguration configuration = context.getConfiguration( );
            final File dir = context.getFactsDir( );
            measureGroup.savePartitionsContent( bContext,
                                                configuration,
                                                dir );
        }
        catch ( IOException |
                RuntimeException ex )
        {
            // Errors are not rethrown. They are recorded on the context, where the caller reads
            // them through isOnError, and that same flag makes later saveFacts calls return early.
            OlapLoggers.BACKUP.error( "[backup] unexpected error for backup [" + context.getInfoForError( ) + "]",
                                      ex );
            context.setOnError( "unexpected error for backup [" + context.getInfoForError( ) + "]",
                                ex );
        }
        // Written even when a failure was recorded just above, so a "saved" line alone does not
        // mean success.
        OlapLoggers.BACKUP.info( "[backup] saved measure group [" + measureGroup.getName( ) + "] for schema [" + measureGroup.getSchemaName( ) + "] [" + CdTimeUtils.formatMillisEx( startMS ) + "]" );
    }

    @Override
    public void restoreFacts(
        Object backup,
        N_Schema schema)
    {
        // Same cast rule as in saveFacts: the argument must be an M_RestoreContext.
        final M_RestoreContext context = (M_RestoreContext)backup;
        final OlapBuilderContext bContext = context.getBuildContext( );
        // Each method forwards to the live master or build context, so the node-side restore sees
        // the backup format version, the file cleaner and cancellation as they are at call time.
        final N_RestoreContext rContext = new N_RestoreContext( )
                {
                    @Override
                    public boolean isVersion0( )
                    {
                        return context.isVersion0( );
                    }

                    @Override
                    public boolean isVersion1( )
                    {
                        return context.isVersion1( );
                    }

                    @Override
                    public OlapFileCleaner getFileCleaner()
                    {
                        return bContext.getFileCleaner( );
                    }

                    @Override
                    public boolean isCancelling( )
                    {
                        return context.isCancelling( );
                    }
                };

        OlapLoggers.BACKUP.info( "[backup] restoring facts for schema [" + schema.getName( ) + "]" );
        final S_BackupMode mode = context.getMode( );
        // Only the three load modes are accepted. Any other mode throws before a single partition
        // is touched.
        if ( S_BackupMode.FULL_LOAD != mode &&
             S_BackupMode.LOAD_PARTITIONS != mode &&
             S_BackupMode.LOAD_MEASURE_GROUPS != mode )
        {
            throw new RuntimeException( "internal error: unexpected restore mode [" + mode + "]" );
        }
        final OlapEngineBackupConfiguration configuration = context.getConfiguration( );
        final File factsDir = context.getFactsDir( );

        // Partitions are restored sequentially in list order. An exception on one stops the loop,
        // so the ones after it are not restored.
        final List<M_RestorePartition> partitions = context.getRestoringPartitions( );
        for ( M_RestorePartition partition : partitions )
        {
            final String cubeName = partition.getCubeName( );
            final String measureGroupNameF = partition.getMeasureGroupNameF( );
            // The start event is recorded before the measure group lookup and the restore. The
            // completion event below is recorded only if the restore returns.
            bContext.onRestorePartitionStarted( measureGroupNameF,
                                                partition.getNameForStats( ),
                                                new Date( ) );
            OlapLoggers.BACKUP.info( "[backup] restoring facts [" + cubeName + "] [" + measureGroupNameF + "] partition [" + partition.getNameForStats( )+"/"+partition.getID( ) + "]" );

            final N_MeasureGroup measureGroup;
            // FULL_LOAD uses the full-load lookup, while LOAD_PARTITIONS and LOAD_MEASURE_GROUPS
            // share the load-partitions lookup.
            if ( S_BackupMode.FULL_LOAD == mode )
            {
                // full load
                measureGroup = schema.getMeasureGroupForFullLoadRestore( cubeName,
                                                                         measureGroupNameF );
            }
            else
            {
                // load partitions (or load measure-groups)
                measureGroup = schema.getMeasureGroupForLoadPartitionsRestore( cubeName,
                                                                               measureGroupNameF );
            }

            // restore the partition
            try
            {
                // The returned row count feeds the completion statistics.
                final long rowCount = measureGroup.restorePartitionContent( rContext,
                                                                            configuration,
                                                                            factsDir,
                                                                            partition.getID( ),
                                                                            partition.getNameForStats( ) );
                bContext.onRestorePartitionCompleted( measureGroupNameF,
                                                      partition.getNameForStats( ),
                                                      new Date( ),
                                                      rowCount );

                // debug
                if ( null != debug_ )
                {
                    debug_.registerLoadedPartition( partition.getKeyValue( ) );
                }
            }
            catch ( IOException ex )
            {
                // Only IOException is wrapped, as an IO_ERROR builder error naming the measure
                // group. RuntimeExceptions propagate unchanged, and both end the restore.
                throw new OlapBuilderErrorException( ex,
                                                     OlapBuilderErrorCode.IO_ERROR,
                                                     new Serializable[]{ "could not restore measure group [" + measureGroup.getName( ) + "]",
                                                                         ex } );
            }
        }
    }
}
