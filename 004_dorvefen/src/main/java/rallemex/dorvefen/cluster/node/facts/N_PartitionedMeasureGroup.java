/*
 * Keeps the fact pages (partitions) of one measure group and spreads build, backup, unload and
 * query work across them. Pages live in two collections, a concurrent map for lookup by page ref
 * and a copy-on-write list for ordered and indexed iteration, and every method here that adds or
 * removes a page updates both. Build callbacks create pages, forward completion events to them,
 * and adopt finished pages from a freshly loaded group of the same kind. Queries ask each page for
 * a bitmap or visitor and combine the results: they sum counts, return on the first non-empty
 * page, or fold per-page non-empty bitmaps until every tuple is found.
 */
package rallemex.dorvefen.cluster.node.facts;

import rallemex.common.collection.CdArrayList;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.node.context.N_CancellingContext;
import rallemex.dorvefen.cluster.node.context.N_DrillthroughContext;
import rallemex.dorvefen.cluster.node.context.N_FastCrossjoinContext;
import rallemex.dorvefen.cluster.node.context.N_MdxRequestContext;
import rallemex.dorvefen.cluster.node.context.N_OlapContextLoggers;
import rallemex.dorvefen.cluster.node.context.N_SetEvaluatorContext;
import rallemex.dorvefen.cluster.node.schema.N_BuildFactContext;
import rallemex.dorvefen.cluster.node.schema.N_BuildSchemaContext;
import rallemex.dorvefen.cluster.node.schema.N_FastCj_Cache;
import rallemex.dorvefen.cluster.shared.facts.S_FactPageRef;
import rallemex.dorvefen.cluster.shared.schema.S_BuildSchemaContextKind;
import rallemex.dorvefen.cluster.shared.schema.S_CubeDef;
import rallemex.dorvefen.cluster.shared.schema.S_CubeRef;
import rallemex.dorvefen.cluster.shared.schema.S_FactTupleDef;
import rallemex.dorvefen.cluster.shared.schema.S_FactTuplesDef;
import rallemex.dorvefen.cluster.shared.schema.S_HollowUpdate;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureDef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureRef;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.dorvefen.cluster.shared.schema.S_RequestSubCubeDef;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaDef;
import rallemex.dorvefen.cluster.shared.schema.S_TupleDimensionalityDef;
import rallemex.dorvefen.cluster.shared.schema.S_VisualTotalsDef;
import rallemex.dorvefen.configuration.component.OlapEngineBackupConfiguration;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.eval.facts.aggregation.OlapFactsAggregationProcessor;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.index.bitmap.OlapBitSet;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapAdvancer;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapFactory;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapVisitor;
import rallemex.dorvefen.olap.index.bitmap.tor.IBitmapAndTor;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchemaInformationForTests;
import rallemex.dorvefen.olap.schema.stats.OlapFactsLevelsBitmapsStats;
import rallemex.dorvefen.olap.schema.stats.OlapFactsPartitionStats;
import rallemex.dorvefen.olap.schema.stats.OlapStatsContext;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Partitioned variant of N_MeasureGroup, in which the facts are split over any number of
 * N_FactPage instances instead of one set of fact columns.
 */
public class N_PartitionedMeasureGroup extends N_MeasureGroup
{
    /**
     * Lookup index from partition ref to page, used by ref-based calls such as unloading, adoption
     * and stats; it must hold the same pages as factPages_.
     */
    private final Map<S_FactPageRef, N_FactPage> factPages = new ConcurrentHashMap<>();
    /**
     * Same pages in insertion order, used for iteration and positional access; being
     * copy-on-write, a loop sees a snapshot, so a page removed by another thread mid-loop is still
     * visited.
     */
    private final List<N_FactPage> factPages_ = new CopyOnWriteArrayList<>();

    protected N_PartitionedMeasureGroup( S_BuildSchemaContextKind buildMode, S_SchemaDef schemaDef,
        S_CubeDef cubeDef, S_MeasureGroupDef measureGroupDef )
    {
        super( buildMode, schemaDef, cubeDef, measureGroupDef );
    }

    @Override
    public void cleanupResources( OlapFileCleaner fileCleaner )
    {
        // Releases each page's resources but leaves both collections untouched;
        // onSchemaPartitionsLoadedOnError clears them right after calling this.
        for ( N_FactPage factPage : factPages_ )
        {
            factPage.cleanupResources( fileCleaner );
        }
    }

    @Override
    public void savePartitionsContent( N_BackupContext context, OlapEngineBackupConfiguration configuration, File dir )
        throws IOException
    {
        for ( N_FactPage partition : factPages_ )
        {
            partition.save( context, configuration, dir );
        }
    }

    @Override
    protected N_FactPage getFactPage( int backupID, String nameForStats )
    {
        // Restore-time lookup by backup ID, done by a linear scan of the list. A page with the
        // right ID but a different stats name is treated as corrupt backup data and throws instead
        // of being returned, and no match at all also throws, so this never returns null.
        for ( N_FactPage factPage : factPages_ )
        {
            if ( factPage.getBackupID() == backupID )
            {
                if ( !factPage.getNameForStats().equals( nameForStats ) )
                {
                    throw new RuntimeException( "internal error: [" + schemaDef.getName() +
                        "] inconsistent fact page when restoring partitions [" +
                        getName() + "] [" + backupID + "] [" + nameForStats + "] : expected [" +
                        factPage.getNameForStats() + "]" );
                }
                return factPage;
            }
        }
        throw new RuntimeException( "internal error: [" + schemaDef.getName() +
            "] missing fact page when restoring partitions [" + getName() + "] [" + backupID +
            "] [" + nameForStats + "]" );
    }

    @Override
    public void clearOnIncrLoadFullReload( OlapFileCleaner fileCleaner )
    {
        OlapLoggers.SCHEMA.info( "[schema] schema [" + cubeDef.getSchemaName() + "] cube [" +
            cubeDef.getName() + "] facts [" + getMeasureGroupName() +
            "] clear-on-incr-load-full-reload (node:partitioned)" );
        // Every page is cleaned before both collections are emptied, so a full reload starts with
        // no pages and no leftover page resources.
        for ( N_FactPage page : factPages_ )
        {
            page.cleanupResources( fileCleaner );
        }
        factPages_.clear();
        factPages.clear();
    }

    @Override
    public void unloadPartitions( OlapFileCleaner fileCleaner, List<S_FactPageRef> partitionRefs )
    {
        // A ref not found in the map is only logged as ignored, so unknown refs, duplicates in the
        // list and repeated unloads do not fail; the second occurrence of a ref simply finds
        // nothing.
        for ( S_FactPageRef partitionRef : partitionRefs )
        {
            N_FactPage factPage = factPages.remove( partitionRef );
            if ( factPage != null )
            {
                OlapLoggers.SCHEMA.info( "[schema] schema [" + cubeDef.getSchemaName() + "] cube [" +
                    cubeDef.getName() + "] facts [" + getMeasureGroupName() +
                    "] unloading partition [" + factPage.getNameForStats() + "]" );
                // The page is taken out of the list as well as the map before cleanup, so queries
                // iterating the list stop seeing it.
                factPages_.remove( factPage );
                factPage.cleanupResources( fileCleaner );
            } else
            {
                OlapLoggers.SCHEMA.info( "[schema] schema [" + cubeDef.getSchemaName() + "] cube [" +
                    cubeDef.getName() + "] facts [" + getMeasureGroupName() +
                    "] unloading partition [" + partitionRef + "] IGNORED" );
            }
        }
    }

    @Override
    public void unloadMeasureGroup( OlapFileCleaner fileCleaner )
    {
        // The emptiness check uses the map; with no pages, the method logs and returns without
        // walking the list.
        if ( factPages.isEmpty() )
        {
            OlapLoggers.SCHEMA.info( "[schema] schema [" + cubeDef.getSchemaName() + "] cube [" +
                cubeDef.getName() + "] facts [" + getMeasureGroupName() + "] unloading IGNORED" );
            return;
        }

        // The loop runs over the list while removing each page from the map only; the list is
        // cleared once at the end instead of per page.
        for ( N_FactPage factPage : factPages_ )
        {
            OlapLoggers.SCHEMA.info( "[schema] schema [" + cubeDef.getSchemaName() + "] cube [" +
                cubeDef.getName() + "] facts [" + getMeasureGroupName() +
                "] unloading partition [" + factPage.getNameForStats() + "]" );
            factPages.remove( factPage.getRef() );
            factPage.cleanupResources( fileCleaner );
        }
        factPages_.clear();
    }

    @Override
    public void adoptPartitions( OlapFileCleaner fileCleaner, N_MeasureGroup loadedMeasureGroup,
        @Nullable S_FactPageRef partition, S_FactPageRef loadedPartition )
    {
        // Adoption moves page objects between groups, so both sides must be partitioned groups;
        // any other pairing is an internal error.
        if ( loadedMeasureGroup instanceof N_PartitionedMeasureGroup )
        {
            doAdoptPartitions( fileCleaner, ( ( N_PartitionedMeasureGroup )loadedMeasureGroup ),
                partition, loadedPartition );
        } else
        {
            throw new RuntimeException( "internal error: [" + getName() +
                "] (adopt-partitions) inconsistent usage (" + getClass().getSimpleName() + "/" +
                loadedMeasureGroup.getClass().getSimpleName() + ")" );
        }
    }

    private void doAdoptPartitions( OlapFileCleaner fileCleaner,
        N_PartitionedMeasureGroup loadedMeasureGroup, @Nullable S_FactPageRef partition,
        S_FactPageRef loadedPartition )
    {
        // A null partition means nothing is replaced, and a ref missing from the map gives the
        // same null page; loadedFactPage is used without a null check below.
        N_FactPage factPage = partition != null ? factPages.get( partition ) : null;
        N_FactPage loadedFactPage = loadedMeasureGroup.factPages.get( loadedPartition );

        // Inherited validation is called before any collection of either group is changed.
        preValidateAdoptPartition( partition, factPage, loadedPartition, loadedFactPage );

        // The old page is dropped from both collections and its resources released before the
        // loaded page is added, and the loaded page is stored under its own ref, which need not
        // equal partition.
        if ( factPage != null )
        {
            factPages.remove( factPage.getRef() );
            factPages_.remove( factPage );
            factPage.cleanupResources( fileCleaner );
        }
        factPages.put( loadedFactPage.getRef(), loadedFactPage );
        factPages_.add( loadedFactPage );

        // Ownership moves to this group, so the page is only unlinked from the loaded group, with
        // no cleanupResources call there; it stays alive here.
        loadedMeasureGroup.factPages.remove( loadedFactPage.getRef() );
        loadedMeasureGroup.factPages_.remove( loadedFactPage );
    }

    @Override
    public void getInformationForPerformanceTests( OlapSchemaInformationForTests info,
        S_FactPageRef partitionRef )
    {
        // Lookup for test information; an unknown ref throws instead of returning nothing.
        N_FactPage factPage = factPages.get( partitionRef );
        if ( factPage == null )
        {
            throw new RuntimeException( "internal error: [" + schemaDef.getName() +
                "] missing fact page [" + getName() + "] [" + partitionRef + "]" );
        }
        factPage.getInformationForPerformanceTests( info );
    }

    @Override
    public void dumpIndex( File out, S_FactPageRef partitionRef )
    {
        N_FactPage factPage = factPages.get( partitionRef );
        if ( factPage == null )
        {
            throw new RuntimeException( "internal error: [" + schemaDef.getName() +
                "] missing fact page [" + getName() + "] [" + partitionRef + "]" );
        }
        factPage.dumpIndex( out );
    }

    @Override
    public void createPartitionStats( OlapStatsContext context,
        OlapFactsLevelsBitmapsStats statsPerLevel, List<OlapFactsPartitionStats> partitionsStats,
        S_FactPageRef partitionRef, Set<OlapDimension> dimensions__ )
    {
        // Stats are built only for the single page named by partitionRef, and a missing page
        // throws.
        N_FactPage factPage = factPages.get( partitionRef );
        if ( factPage == null )
        {
            throw new RuntimeException( "internal error: [" + schemaDef.getName() +
                "] missing fact page [" + getName() + "] [" + partitionRef + "]" );
        }
        factPage.createStats( context, statsPerLevel, partitionsStats, dimensions__ );
    }

    @Override
    public void createIncrLoadPartitionStats( List<OlapFactsPartitionStats> partitionsStats,
        S_FactPageRef partitionRef )
    {
        N_FactPage factPage = factPages.get( partitionRef );
        if ( factPage == null )
        {
            throw new RuntimeException( "internal error: [" + schemaDef.getName() +
                "] missing fact page [" + getName() + "] [" + partitionRef + "]" );
        }
        factPage.createIncrLoadStats( partitionsStats );
    }

    @Override
    public void onSchemaPartitionsLoaded()
    {
        // By this point every page must already have been moved out, for example by adoption into
        // another group. Any page still present is logged one by one and then reported with a
        // single exception for the schema.
        if ( !factPages_.isEmpty() )
        {
            for ( N_FactPage factPage : factPages_ )
            {
                OlapLoggers.BUILDER.error( "[partition] remaining loaded partition [" +
                    schemaDef.getName() + "] [" + cubeDef.getName() + "] [" + measureGroupDef.getName() +
                    "] [" + factPage.getName() + "]" );
            }
            throw new RuntimeException( "internal error: (P) remaining loaded partitions for schema [" +
                schemaDef.getName() + "] (check log files for more details)" );
        }
    }

    @Override
    public void onSchemaPartitionsLoadedOnError( OlapFileCleaner fileCleaner )
    {
        // Error path: page resources are released first, then both collections are emptied so the
        // group holds nothing.
        cleanupResources( fileCleaner );
        factPages.clear();
        factPages_.clear();
    }

    @Override
    public N_FactPage createFactPage( N_BuildFactContext context, S_CubeRef cubeRef,
        S_MeasureGroupRef measureGroupRef, S_FactPageRef factPageRef, int backupID,
        String nameForStats )
    {
        // Creating a page twice for the same ref is an internal error, so each ref maps to exactly
        // one page.
        N_FactPage factPage = factPages.get( factPageRef );
        if ( factPage != null )
        {
            throw new RuntimeException( "internal error: [" + schemaDef.getName() +
                "] inconsistent (1) facts page [" + getName() + " / " + factPageRef + " / " +
                factPage.getRef() + "]" );
        }
        // These locals shadow the cubeDef and measureGroupDef fields; the page is built from
        // definitions resolved from the given refs.
        S_CubeDef cubeDef = schemaDef.resolveCube( cubeRef );
        S_MeasureGroupDef measureGroupDef = cubeDef.getMeasureGroup( measureGroupRef );
        factPage = new N_FactPage( context, this, factPageRef, getFactsColumnListFactory(),
            getFactsBitmapContainerFactory(), backupID, nameForStats, nameForStats, schemaDef,
            cubeDef, measureGroupDef );
        // The new page goes into the map and the list together, keeping the two in step for later
        // lookups and iteration.
        factPages.put( factPageRef, factPage );
        factPages_.add( factPage );
        return factPage;
    }

    @Override
    public N_FactPage getFactPage( S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef,
        S_FactPageRef factPageRef )
    {
        // Unlike createFactPage, this requires the page to exist and throws otherwise.
        N_FactPage factPage = factPages.get( factPageRef );
        if ( factPage == null )
        {
            throw new RuntimeException( "internal error: [" + schemaDef.getName() +
                "] inconsistent (2) facts page [" + getName() + " / " + factPageRef + "]" );
        }
        return factPage;
    }

    @Override
    public N_FactPage getM2MFactPage()
    {
        // A many-to-many measure group is read through a single page, so zero pages and two or
        // more pages both throw.
        if ( factPages_.size() != 1 )
        {
            throw new RuntimeException( "internal error: missing only facts page in measure-group [" +
                getName() + "] in schema [" + schemaDef.getName() + "]" );
        }
        return factPages_.get( 0 );
    }

    @Override
    protected void doOnDimensionChanged( N_BuildSchemaContext context, S_HollowUpdate hollowUpdate )
    {
        // Iterates the map's values, not the list; each page receives this group and the schema
        // definition along with the update.
        for ( N_FactPage page : factPages.values() )
        {
            page.onDimensionChanged( context, this, schemaDef, hollowUpdate );
        }
    }

    @Override
    public void onProcessTablePartitionCompleted( N_CancellingContext context,
        S_FactPageRef factPageRef )
    {
        OlapLoggers.BUILDER.info( "[facts] table partition [" + factPageRef + "] completed [" +
            getName() + "] for schema [" + getSchemaName() + "]" );

        // A completion event for a ref with no page is logged above and otherwise ignored.
        N_FactPage factPage = factPages.get( factPageRef );
        if ( factPage != null )
        {
            factPage.onProcessTablePartitionCompleted( context );
        }
    }

    @Override
    protected void doOnProcessFactsCompleted( N_BuildSchemaContext context )
    {
        boolean restoring = context.isRestoring();

        OlapLoggers.BUILDER.info( "[facts] process completed [" + getName() + "] for schema [" +
            getSchemaName() + "] [restoring:" + restoring + "]" );

        // Distinct-count processing runs over all pages only on a fresh build, not when restoring.
        // The per-page completion step runs only for level-partitioned groups, in both cases.
        if ( !restoring )
        {
            performDistinctCountProcessing( context, factPages_ );
        }

        if ( isLevelPartitioned() )
        {
            for ( N_FactPage factPage : factPages_ )
            {
                factPage.onProcessFactsCompleted( context, restoring );
            }
        }
    }

    @Override
    protected void doOnIncrLoadProcessFactsCompleted( N_BuildSchemaContext context )
    {
        boolean restoring = context.isRestoring();
        N_OlapContextLoggers loggers = context.loggers();
        Logger builder = loggers.builder();
        // The guard skips building the message when info logging is off; every page is then
        // notified with the same logger and restoring flag.
        if ( builder.isInfoEnabled() )
        {
            builder.info( "[facts] incr. load process completed [" + getName() + "] for schema [" +
                getSchemaName() + "] [restoring:" + restoring + "]" );
        }

        for ( N_FactPage factPage : factPages_ )
        {
            factPage.onIncrLoadProcessFactsCompleted( context, builder, restoring );
        }
    }

    @Override
    protected void doOnProcessMany2ManyCompleted( N_BuildSchemaContext context )
    {
        boolean restoring = context.isRestoring();
        OlapLoggers.BUILDER.info( "[facts] (m-2-m) process completed [" + getName() + "] for schema [" +
            getSchemaName() + "] [restoring:" + restoring + "]" );

        // Same per-page step as in doOnProcessFactsCompleted, without distinct-count processing,
        // and again only for level-partitioned groups.
        if ( isLevelPartitioned() )
        {
            for ( N_FactPage factPage : factPages_ )
            {
                factPage.onProcessFactsCompleted( context, restoring );
            }
        }
    }

    @Override
    public OlapScalarEntityFactColumn[] factsColumnForTests__()
    {
        // A partitioned group has no single set of fact columns to hand out, so this always
        // throws.
        throw new RuntimeException( "internal error: cannot retrieve facts column" );
    }

    @Override
    public boolean measureHasNullsInFactColumns( OlapMeasureMember measure )
    {
        // The bound comes from the map's size while pages are read from the list by index, so the
        // loop depends on both collections holding the same pages. The result is true as soon as
        // any page reports nulls for the measure.
        int pageCount = factPages.size();
        for ( int ii = 0; ii < pageCount; ii++ )
        {
            N_FactPage factPage = factPages_.get( ii );
            if ( factPage.measureHasNullsInFactColumns( measure ) )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public String sizeInRows()
    {
        // Row counts of all pages are summed into an int. For example, pages of 1000 and 2500 rows
        // give formatNice(3500) followed by " (2)".
        int sizeInRows = 0;
        int pageCount = factPages.size();
        for ( int ii = 0; ii < pageCount; ii++ )
        {
            int partitionSize = factPages_.get( ii ).sizeInRows();
            sizeInRows += partitionSize;
        }
        return CdStringUtils.formatNice( sizeInRows ) + " (" + pageCount + ")";
    }

    @Override
    public boolean hasNulls()
    {
        // True as soon as any page has nulls; no pages gives false.
        int pageCount = factPages.size();
        for ( int ii = 0; ii < pageCount; ii++ )
        {
            N_FactPage factPage = factPages_.get( ii );
            if ( factPage.hasNulls() )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasNulls( S_MeasureRef measureRef )
    {
        // Same per-page scan as hasNulls(), limited to one measure.
        int pageCount = factPages.size();
        for ( int ii = 0; ii < pageCount; ii++ )
        {
            N_FactPage factPage = factPages_.get( ii );
            if ( factPage.hasNulls( measureRef ) )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public OlapScalarEntity aggregateTuple( N_MdxRequestContext context,
        N_DrillthroughContext dtContext, S_FactTupleDef tupleDef, S_MeasureRef[] measureRefs,
        S_MeasureDef[] measureDefs, OlapAggregationType[] aggregationTypes, @Nullable S_TupleDimensionalityDef overwrittenHierarchies,
        @Nullable S_VisualTotalsDef visualTotals, @Nullable List<S_RequestSubCubeDef> subCubes )
    {
        // With no pages there is nothing to aggregate, so the shared empty entity is returned
        // instead of a zero.
        if ( factPages_.isEmpty() )
        {
            return OlapEmptyEntity.INSTANCE;
        }

        // One visitor is built per page, stored at the page's own index, and N_PartitionedBitmap
        // pairs visitors with pages by that position. The processor is then driven across all
        // pages in turn and accumulates one result for the whole group.
        OlapBitmapVisitor[] bitmapVisitors = new OlapBitmapVisitor[factPages_.size()];

        int pageCount = factPages_.size();
        for ( int ii = 0; ii < pageCount; ii++ )
        {
            N_FactPage factPage = factPages_.get( ii );
            OlapBitmapVisitor visitor = factPage.createBitmapVisitor( context,
                tupleDef, overwrittenHierarchies, visualTotals, subCubes );
            bitmapVisitors[ii] = visitor;
        }

        N_PartitionedBitmap bitmap = new N_PartitionedBitmap( bitmapVisitors, factPages_ );

        // Multi-measure variant: the arrays of refs, definitions and aggregation types are handed
        // to one processor, so all measures are aggregated in a single pass over the bitmaps.
        N_PartitionedProcessor processor = new N_MultiColumnPartitionedProcessor( dtContext,
            factPages_, measureGroupDef, measureRefs, measureDefs, aggregationTypes );

        bitmap.apply( processor );

        return processor.asScalarEntity();
    }

    @Override
    public OlapScalarEntity aggregateTuple( N_MdxRequestContext context,
        N_DrillthroughContext dtContext, S_FactTupleDef tupleDef, S_MeasureRef measureRef,
        S_MeasureDef measureDef, OlapAggregationType aggregationType, @Nullable S_TupleDimensionalityDef overwrittenHierarchies,
        @Nullable S_VisualTotalsDef visualTotals, @Nullable List<S_RequestSubCubeDef> subCubes )
    {
        if ( factPages_.isEmpty() )
        {
            return OlapEmptyEntity.INSTANCE;
        }

        OlapBitmapVisitor[] bitmapVisitors = new OlapBitmapVisitor[factPages_.size()];

        int pageCount = factPages_.size();
        for ( int ii = 0; ii < pageCount; ii++ )
        {
            N_FactPage factPage = factPages_.get( ii );
            OlapBitmapVisitor visitor = factPage.createBitmapVisitor( context,
                tupleDef, overwrittenHierarchies, visualTotals, subCubes );
            bitmapVisitors[ii] = visitor;
        }

        N_PartitionedBitmap bitmap = new N_PartitionedBitmap( bitmapVisitors, factPages_ );

        // Single-measure counterpart of the multi-column version above; the visitor and bitmap
        // steps are the same.
        N_PartitionedProcessor processor = new N_SingleColumnPartitionedProcessor( dtContext,
            factPages_, measureGroupDef, measureRef, measureDef, aggregationType );

        bitmap.apply( processor );

        return processor.asScalarEntity();
    }

    @Override
    public long cardinality( N_MdxRequestContext context, S_FactTupleDef tupleDef,
        @Nullable S_TupleDimensionalityDef overwrittenHierarchies, @Nullable S_VisualTotalsDef visualTotals,
        @Nullable List<S_RequestSubCubeDef> subCubes )
    {
        if ( factPages_.isEmpty() )
        {
            return 0;
        }

        long cardinality = 0;

        int pageCount = factPages_.size();
        for ( int ii = 0; ii < pageCount; ii++ )
        {
            N_FactPage factPage = factPages_.get( ii );
            IBitmapAndTor bitmap = factPage.createGlobalBitmapFor( context, tupleDef,
                overwrittenHierarchies, visualTotals, subCubes );
            // noAdds means no restriction was combined for this page, so every row of the page
            // matches and its row count is used. For example, an unrestricted page of 500 rows
            // adds 500, while a page whose restricted bitmap has 12 set bits adds 12.
            if ( bitmap.noAdds() )
            {
                cardinality += factPage.getNumberOfRows();
            } else
            {
                cardinality += bitmap.cardinality();
            }
        }

        return cardinality;
    }

    @Override
    public boolean isNoEmpty( N_MdxRequestContext context, S_FactTupleDef tupleDef,
        @Nullable S_TupleDimensionalityDef overwrittenHierarchies, @Nullable S_VisualTotalsDef visualTotals,
        @Nullable List<S_RequestSubCubeDef> subCubes )
    {
        if ( factPages_.isEmpty() )
        {
            return false;
        }
        int pageCount = factPages_.size();
        for ( int ii = 0; ii < pageCount; ii++ )
        {
            N_FactPage factPage = factPages_.get( ii );
            IBitmapAndTor andTor = factPage.createGlobalBitmapFor( context,
                tupleDef, overwrittenHierarchies, visualTotals, subCubes );
            // Returns true on the first page holding a matching row; an unrestricted page counts
            // as non-empty only if it has at least one row, so empty pages never make the result
            // true.
            if ( andTor.noAdds() )
            {
                int rowId = factPage.getNumberOfRows();
                if ( rowId != 0 )
                {
                    return true;
                }
            } else
            {
                boolean res = andTor.isNoEmpty();
                if ( res )
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    @Nullable
    public List<N_SetEvaluatorContext.FactPageBitmap> createSetSeedBitmap(
        N_MdxRequestContext requestContext, S_FactTupleDef tupleDef, OlapBitSet tupleD,
        @Nullable S_TupleDimensionalityDef overwrittenHierarchies, @Nullable S_VisualTotalsDef visualTotals,
        @Nullable List<S_RequestSubCubeDef> subCubes )
    {
        // With no pages this returns an empty list, not null.
        if ( factPages_.isEmpty() )
        {
            return Collections.emptyList();
        }

        CdArrayList<N_SetEvaluatorContext.FactPageBitmap> bitmaps = new CdArrayList<>();

        int pageCount = factPages_.size();
        for ( int ii = 0; ii < pageCount; ii++ )
        {
            N_FactPage factPage = factPages_.get( ii );
            OlapBitmap bitmap = factPage.createSetSeedBitmap( requestContext,
                tupleDef, overwrittenHierarchies, visualTotals, subCubes );
            // A page is kept when its seed bitmap is null or non-empty; only an empty bitmap drops
            // the page, so the set evaluator later visits only pages that can contribute.
            if ( bitmap == null || bitmap.isNoEmpty() )
            {
                bitmaps.add( new N_SetEvaluatorContext.FactPageBitmap( tupleD, bitmap, factPage ) );
            }
        }
        return bitmaps;
    }

    @Override
    public OlapScalarEntity aggregateSetTuple( N_DrillthroughContext dtContext,
        N_SetEvaluatorContext context, S_FactTupleDef tupleDef, OlapAggregationType aggregationType )
    {
        // The emptiness check uses this group's pages, but the loop walks the page bitmaps stored
        // in the context, which are the ones kept by createSetSeedBitmap.
        if ( factPages_.isEmpty() )
        {
            return OlapEmptyEntity.INSTANCE;
        }

        S_MeasureDef measureDef = context.getMeasureDef();

        OlapScalarEntityFactColumn.Aggregator aggregator = null;

        int count = context.getFactPageBitmapCount();
        for ( int i = 0; i < count; i++ )
        {
            N_SetEvaluatorContext.FactPageBitmap factPageBitmap = context.getFactPageBitmap( i );

            OlapBitmapVisitor partitionBitmap = factPageBitmap.createSetBitmapVisitor( context,
                tupleDef );

            // One aggregator is created from the first page bitmap and shared by every page's
            // processor, so values from all pages accumulate into it. If the context holds no page
            // bitmaps, it stays null and the empty entity is returned.
            if ( aggregator == null )
            {
                aggregator = factPageBitmap.createAggregator( measureDef, aggregationType );
            }

            OlapScalarEntityFactColumn column = factPageBitmap.getColumn( measureDef );

            OlapFactsAggregationProcessor processor = dtContext.createAggrProcessor( aggregationType,
                factPageBitmap.factPage, aggregator, column );
            // The processor is told which page it is on before the visitor feeds it that page's
            // rows.
            processor.processingPartitionedFactPage( factPageBitmap.factPage );
            partitionBitmap.apply( processor );
        }

        if ( aggregator != null )
        {
            return aggregator.asScalarEntity();
        }
        return OlapEmptyEntity.INSTANCE;
    }

    @Override
    public long cardinalitySetTuple( N_SetEvaluatorContext context, S_FactTupleDef tupleDef )
    {
        if ( factPages_.isEmpty() )
        {
            return 0;
        }

        long cardinality = 0;

        int count = context.getFactPageBitmapCount();
        for ( int i = 0; i < count; i++ )
        {
            N_SetEvaluatorContext.FactPageBitmap factPageBitmap = context.getFactPageBitmap( i );
            IBitmapAndTor bitmap = factPageBitmap.createSetBitmap( context, tupleDef );
            // Same counting rule as cardinality(): an unrestricted page contributes its full row
            // count, otherwise the bitmap's cardinality is added.
            if ( bitmap.noAdds() )
            {
                cardinality += factPageBitmap.getNumberOfRows();
            } else
            {
                cardinality += bitmap.cardinality();
            }
        }
        return cardinality;
    }

    @Override
    public boolean isNoEmptySetTuple( N_SetEvaluatorContext context, S_FactTupleDef tupleDef )
    {
        if ( factPages_.isEmpty() )
        {
            return false;
        }
        int count = context.getFactPageBitmapCount();
        for ( int i = 0; i < count; i++ )
        {
            N_SetEvaluatorContext.FactPageBitmap factPageBitmap = context.getFactPageBitmap( i );

            IBitmapAndTor bitmap = factPageBitmap.createSetBitmap( context, tupleDef );
            // Returns on the first page bitmap with a matching row; an unrestricted page must have
            // at least one row to count.
            if ( bitmap.noAdds() )
            {
                int rowId = factPageBitmap.getNumberOfRows();
                if ( rowId != 0 )
                {
                    return true;
                }
            } else
            {
                boolean res = bitmap.isNoEmpty();
                if ( res )
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public OlapBitmap noEmpty1( N_NonEmptyCacheContext context, S_FactTuplesDef tuples )
    {
        // Starts from an empty read-only bitmap, and the inherited per-page noEmpty returns the
        // updated bitmap, which replaces the current one. Iteration stops early once every tuple
        // is marked or the context is cancelling. For example, with 10 tuples, 7 bits after page
        // one and 10 after page two, page three is skipped.
        int fullSize = tuples.size();

        int pageCount = factPages_.size();

        OlapBitmap noEmptyBitmap = OlapBitmapFactory.createBitmapEmptyReadOnly();

        for ( int ii = 0; ii < pageCount && !context.isCancelling(); ii++ )
        {
            N_FactPage factPage = factPages_.get( ii );
            noEmptyBitmap = noEmpty( context, factPage, noEmptyBitmap, tuples );
            if ( noEmptyBitmap.cardinality() == fullSize )
            {
                break;
            }
        }
        return noEmptyBitmap;
    }

    @Override
    public OlapBitmap noEmpty2( N_NonEmptyCacheContext context, S_FactTuplesDef tuplesI,
        S_FactTuplesDef tuplesJ, @Nullable OlapBitmap autoExistBitmap )
    {
        // Tuple pairs are counted as the product of the two sizes, for example 4 and 5 giving 20.
        // The fold starts from autoExistBitmap when one is given, otherwise from an empty
        // read-only bitmap.
        int fullSize = tuplesI.size() * tuplesJ.size();

        int pageCount = factPages_.size();

        OlapBitmap noEmptyBitmap = autoExistBitmap == null ? OlapBitmapFactory.createBitmapEmptyReadOnly() : autoExistBitmap;

        for ( int ii = 0; ii < pageCount && !context.isCancelling(); ii++ )
        {
            N_FactPage factPage = factPages_.get( ii );
            noEmptyBitmap = noEmpty( context, factPage, noEmptyBitmap, tuplesI, tuplesJ );
            if ( noEmptyBitmap.cardinality() == fullSize )
            {
                break;
            }
        }
        return noEmptyBitmap;
    }

    @Override
    public OlapBitmap fastcrossjoin_init( N_FastCrossjoinContext context,
        OlapTupleDimensionality cjTupleDimensionality, S_FactTuplesDef tuples,
        @Nullable OlapBitmapAdvancer tupleFilter, OlapBitmap newReducingBitmap )
    {
        // Each page's call returns the updated reducing bitmap, and the loop stops once it has one
        // bit per tuple, since later pages cannot add more.
        for ( N_FactPage factPage : factPages_ )
        {
            newReducingBitmap = fastcrossjoin_init( context, factPage,
                cjTupleDimensionality, tuples, tupleFilter, newReducingBitmap );
            if ( newReducingBitmap.cardinality() == tuples.size() )
            {
                break;
            }
        }
        return newReducingBitmap;
    }

    @Override
    public OlapBitmap fastcrossjoin_reduce( N_FastCrossjoinContext context,
        S_NonEmptyBehavior nonEmptyBehavior, boolean isfcjReduce, int setIndex,
        OlapBitmap tuplesReducer, @Nullable N_FastCj_Cache filterMembers,
        OlapBitmap newReducingBitmap )
    {
        for ( N_FactPage factPage : factPages_ )
        {
            newReducingBitmap = fastcrossjoin_reduce( context, nonEmptyBehavior, isfcjReduce,
                factPage, setIndex, tuplesReducer, filterMembers, newReducingBitmap );
            // Stops once the reducing bitmap has as many set bits as tuplesReducer, the stopping
            // point for the remaining pages.
            if ( tuplesReducer.cardinality() == newReducingBitmap.cardinality() )
            {
                break;
            }
        }
        return newReducingBitmap;
    }

    @Override
    public void fast_crossjoin_addToGlobalFilter( N_FastCrossjoinContext context,
        S_FactTuplesDef tuples, OlapBitmap bitmap )
    {
        // Every page adds to the shared bitmap; there is no early stop here.
        for ( N_FactPage factPage : factPages_ )
        {
            fast_crossjoin_addToGlobalFilter( context, factPage, tuples, bitmap );
        }
    }

    @Override
    public void fastcrossjoin_initTable( N_FastCrossjoinContext context )
    {
        for ( N_FactPage factPage : factPages_ )
        {
            // One crossjoin table context is set up per page, in list order.
            context.initCjTableContext( factPage );
        }
    }

    @Override
    public long getRowCount()
    {
        // The sum is a long across all pages; no pages gives 0.
        long rowCount = 0;
        for ( N_FactPage factPage : factPages_ )
        {
            rowCount += factPage.getNumberOfRows();
        }
        return rowCount;
    }
}
