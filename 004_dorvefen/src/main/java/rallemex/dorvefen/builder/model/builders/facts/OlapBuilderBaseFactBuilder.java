/*
 * Resolves, for each fact row, the dimension members that the row points to, on behalf of
 * subclasses that supply the fact name and facts definition. The constructor walks the
 * dimension-to-link map once and gives each dimension a position. That position indexes parallel
 * arrays of dimensions, links, levels, bridge resolvers and status flags. Links that have a bridge
 * definition but no resolver are grouped into shared facts lookup tables. At row time,
 * resolveMembers builds a key per dimension through createMemberKey, looks members up by level or
 * range (optionally through a page cache), then falls back to the unknown member, an error, or a
 * logged unresolved row.
 */
package rallemex.dorvefen.builder.model.builders.facts;

import rallemex.common.collection.CdCollections;
import rallemex.common.collection.CdIComparableList;
import rallemex.common.collection.CdMultiColumnValue;
import rallemex.common.exception.programming.CdNotImplementedProgrammingException;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.builders.OlapBuilderAbstractTableListener;
import rallemex.dorvefen.builder.model.builders.bridge.IOlapBridgeResolver;
import rallemex.dorvefen.builder.model.builders.bridge.OlapBridgeDef;
import rallemex.dorvefen.builder.model.builders.facts.cache.N_FactPageResolvedMembersCache;
import rallemex.dorvefen.builder.model.builders.lookuptable.OlapFactsLookupTable;
import rallemex.dorvefen.builder.model.builders.lookuptable.OlapFactsLookupTableKey;
import rallemex.dorvefen.builder.model.builders.lookuptable.OlapLookupTable;
import rallemex.dorvefen.builder.model.builders.lookuptable.OlapLookupTableKey;
import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaDef;
import rallemex.dorvefen.olap.component.naming.ONames;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.member.OlapMemberKey;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaFactsBuilderStats;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public abstract class OlapBuilderBaseFactBuilder extends OlapBuilderAbstractTableListener
{
	protected final OlapSchema                                            schema;
	/**
	 * Its entrySet order, taken once in the constructor, fixes the position of each dimension in
	 * every resolved array below.
	 */
	protected final Map<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef> dimensions;
	/**
	 * Parallel with resolvedLinks, resolvedLevels, resolvedBridges and both status arrays, all
	 * indexed by the same position.
	 */
	protected final OlapDimension[]                                       resolvedDimensions;

	/**
	 * Tuple-dimensionality indices of every hierarchy of the resolved dimensions that fit the
	 * cluster schema's indexing array, sorted ascending; duplicates are kept.
	 */
	protected final List<Integer> indexingHierarchyIndices;
	protected final OlapBuilderFactContext                                context;

	protected final OlapNameContext nameContext;

	protected final IOlapBuilderDataViewLinksDef[] resolvedLinks;
	protected final IOlapBridgeResolver[]          resolvedBridges;
	/**
	 * True at a position where the schema returned a bridge resolver for that dimension.
	 */
	protected final boolean[]                     resolvedBridgesStatus;

	/**
	 * True at a position whose dimension was registered in a facts lookup table because its bridge
	 * had no resolver.
	 */
	protected final boolean[] resolvedLookupTableStatus;

	/**
	 * A null entry means no level restriction: NOT_MAPPED, ALL_LEVELS, or an old-type link with no
	 * matching level.
	 */
	protected final OlapLevel[][] resolvedLevels;

	protected final boolean useUnknownMembers;

	@Nullable
	protected final OlapSchemaFactsBuilderStats                          stats;
	/**
	 * Dimensions whose first unresolved row was already logged; access is synchronized on the set
	 * itself.
	 */
	private final Set<OlapDimension>                                            unresolvedRowsLogged = new HashSet<OlapDimension>();

	@Nullable
	protected final List<OlapFactsLookupTable> factsLookupTables;


	public OlapBuilderBaseFactBuilder( OlapBuilderContext context, @Nullable OlapSchemaFactsBuilderStats stats, String measureGroupName, Map<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef> dimensions )
	{
		this.stats = stats;

		this.schema = context.getSchema();

		this.dimensions = dimensions;

		// Every per-dimension array has one slot per map entry, filled in the loop below.
		resolvedLevels = new OlapLevel[dimensions.size()][];
		resolvedLinks = new IOlapBuilderDataViewLinksDef[dimensions.size()];
		resolvedBridges = new IOlapBridgeResolver[dimensions.size()];
		resolvedBridgesStatus = new boolean[dimensions.size()];
		resolvedLookupTableStatus = new boolean[dimensions.size()];

		resolvedDimensions = new OlapDimension[dimensions.size()];

		useUnknownMembers = context.getSchema().useUnknownMembers();

		this.context = new OlapBuilderFactContext( context, stats, measureGroupName );

		nameContext = context.getNameContext();

		Map<OlapFactsLookupTableKey, OlapFactsLookupTable> lookupTables = new HashMap<OlapFactsLookupTableKey, OlapFactsLookupTable>();

		// Position shared by all parallel arrays for the current entry.
		int pos = 0;
		for ( Map.Entry<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef> entry : dimensions.entrySet() )
		{
			IOlapBuilderDimensionDef dimensionDefinition = entry.getKey();
			IOlapBuilderDataViewLinksDef link = entry.getValue();

			String dimensionName = dimensionDefinition.getName();

			OlapDimension dimension = lookupDimension( dimensionName );

			// May be null; see resolvedLevels.
			OlapLevel[] level = getLevel( link, dimension, dimensionDefinition.getValidatedDefaultHierarchy() );

			resolvedDimensions[pos] = dimension;
			resolvedLinks[pos] = link;
			resolvedLevels[pos] = level;

			OlapSchema schema = context.getSchema();

			// A null bridge definition gives no resolver and no lookup table, so the link is read
			// directly from the row.
			OlapBridgeDef                  bridgeDef        = link.buildBridge();
			IOlapBridgeResolver bridgeResolver = schema.getBridgeResolverForFacts( bridgeDef, dimension );

			resolvedBridges[pos] = bridgeResolver;
			resolvedBridgesStatus[pos] = bridgeResolver != null;

			if ( bridgeDef != null && bridgeResolver == null )
			{
				// Only the first facts-side column of the link joins to the lookup table.
				IOlapBuilderDataColumnDef factsJoinCol = link.getToColumns().get( 0 );
				IOlapBuilderDataColumnDef toCol        = bridgeDef.getLookupTableTo();

				OlapFactsLookupTable factsLookupTable = getOrCreateLookupTable( context, lookupTables, measureGroupName, dimension, bridgeDef, factsJoinCol );

				factsLookupTable.addDimension( dimension, pos, toCol );

				resolvedLookupTableStatus[pos] = true;
			}

			pos++;
		}

		// Table order follows the HashMap values view; setResolvedIndex then records each table's
		// place in that list.
		factsLookupTables = !( lookupTables.isEmpty() ) ? new ArrayList<OlapFactsLookupTable>( lookupTables.values() ) : null;

		if ( factsLookupTables != null )
			for ( int ii = 0; ii < factsLookupTables.size(); ii++ )
				factsLookupTables.get( ii ).setResolvedIndex( ii );


		indexingHierarchyIndices = new ArrayList<Integer>();

		S_SchemaDef   schemaDef                   = this.schema.getClusterSchemaDef();
		int           hierarchyIndexArraySize      = schemaDef.getIndexingHierarchyArraySize();

		// Runs after resolvedDimensions is fully populated, so every slot is non-null here.
		for ( OlapDimension dimension : resolvedDimensions )
		{
			final List<OlapHierarchy> hierarchies = dimension.getHierarchies();

			for ( OlapHierarchy hierarchy : hierarchies )
				addIndexingHierarchy( indexingHierarchyIndices, hierarchy, hierarchyIndexArraySize );
		}

		indexingHierarchyIndices.sort( Integer::compareTo );
	}


	/**
	 * Tables are keyed by table id, lookup "from" column and facts join column, so dimensions
	 * sharing all three share one table. computeIfAbsent creates a table only on the first
	 * request; a schema with no matching lookup table raises a RuntimeException naming the facts
	 * and dimension.
	 */
	private static OlapFactsLookupTable getOrCreateLookupTable( OlapBuilderContext context, Map<OlapFactsLookupTableKey, OlapFactsLookupTable> lookupTables, String measureGroupName, OlapDimension dimension, OlapBridgeDef bridgeDef, IOlapBuilderDataColumnDef factsJoinCol )
	{
		String tableId = bridgeDef.getLookupTableTableId();
		IOlapBuilderDataColumnDef from = bridgeDef.getLookupTableFrom();

		OlapFactsLookupTableKey factsLookupTableKey = new OlapFactsLookupTableKey( tableId, from, factsJoinCol );

		return lookupTables.computeIfAbsent( factsLookupTableKey, k -> {

			OlapLookupTable lookupTable = context.getSchema().getLookupTable( new OlapLookupTableKey( tableId, from ) );

			if ( lookupTable == null )
				throw new RuntimeException( "unexpected missing lookup table [facts:" + measureGroupName + "] [dimension:" + dimension.getNameX() + "]" );

			return new OlapFactsLookupTable( measureGroupName, lookupTable, factsJoinCol );
		} );
	}


	/**
	 * Keeps only indices below the array size: with size 4, index 3 is added and index 5 dropped.
	 */
	protected static void addIndexingHierarchy( List<Integer> indices, OlapHierarchy hierarchy, int hierarchyIndexArraySize )
	{
		int index = hierarchy.getTupleDimensionalityIndex();

		if ( index < hierarchyIndexArraySize )
			indices.add( index );
	}


	/**
	 * One key column gives a single-typed key. Several columns give a type per column, with a
	 * CdMultiColumnValue unwrapped to its array first. For two columns the types are [type0,
	 * type1], and the value must then be a Comparable[] or the cast fails.
	 */
	public static OlapMemberKey buildKey( IOlapBuilderDataViewLinksDef link, Object memberKeyValue )
	{
		List<IOlapBuilderDataColumnDef> keyColumns = link.getDimensionBindingColumn();

		if ( keyColumns.size() == 1 )
		{
			OlapBuilderInputType memberKeyType = keyColumns.get( 0 ).getType();

			return OlapMemberKey.create( memberKeyType, ( Comparable ) memberKeyValue );
		}
		else
		{
			OlapBuilderInputType[] memberKeyTypes = new OlapBuilderInputType[keyColumns.size()];
			for ( int idx = 0; idx < keyColumns.size(); idx++ )
			{
				IOlapBuilderDataColumnDef columnDef = keyColumns.get( idx );

				memberKeyTypes[idx] = columnDef.getType();
			}

			if ( memberKeyValue instanceof CdMultiColumnValue multiColumnValue )
				memberKeyValue = multiColumnValue.getArray();

			return OlapMemberKey.create( memberKeyTypes, ( Comparable[] ) memberKeyValue );
		}
	}


	/**
	 * Null unless the hierarchy may be indexed by one level and some level's key columns match the
	 * link's from-columns.
	 */
	@Nullable
	private static String getLevelName( IOlapBuilderHierarchyDef indexingHierarchy, IOlapBuilderDataViewLinksDef fk )
	{
		IOlapBuilderHierarchyDef defaultHierarchy = indexingHierarchy;

		IOlapBuilderHierarchyLevelDef level = null;

		if ( defaultHierarchy.mightBeIndexingByOneLevel() )
			level = getIndexingFactLevel( defaultHierarchy, fk );

		return ( level == null ? null : level.getName() );
	}


	/**
	 * Scans from the last (deepest) level upward and returns the first level whose key columns
	 * equal the link's from-columns in order. With levels Year, Month, Day and from-columns
	 * [dayCol], Day is returned before any higher level is tried.
	 */
	@Nullable
	public static IOlapBuilderHierarchyLevelDef getIndexingFactLevel( IOlapBuilderHierarchyDef defaultHierarchy, IOlapBuilderDataViewLinksDef fk )
	{
		List<IOlapBuilderHierarchyLevelDef> defaultHierarchyLevels = defaultHierarchy.getLevels();

		for ( int i = defaultHierarchyLevels.size() - 1; i >= 0; i-- )
		{
			IOlapBuilderHierarchyLevelDef level = defaultHierarchyLevels.get( i );

			List<IOlapBuilderDataColumnDef> levelKeyColumns = level.getKeyColumns();
			List<IOlapBuilderDataColumnDef> fkFromColumns = fk.getFromColumns();

			if ( isLinkedWith( levelKeyColumns, fkFromColumns ) )
				return level;
		}

		return null;
	}


	/**
	 * Lists of different sizes never match; two empty lists match. Columns are compared pairwise
	 * by equals, in order.
	 */
	public static boolean isLinkedWith( List<IOlapBuilderDataColumnDef> toColumns, List<IOlapBuilderDataColumnDef> fromColumns )
	{
		if ( toColumns.size() != fromColumns.size() )
			return false;

		for ( int i = 0; i < toColumns.size(); i++ )
		{
			IOlapBuilderDataColumnDef levelColumn = toColumns.get( i );

			if ( !( levelColumn.equals( fromColumns.get( i ) ) ) )
				return false;
		}

		return ( true );
	}


	/**
	 * Like isLinkedWith but compares by column name, with case-sensitive String.equals.
	 */
	public static boolean isLinkedWithRef( List<OlapBuilderDataColumnRef> toColumns, List<IOlapBuilderDataColumnDef> fromColumns )
	{
		if ( toColumns.size() != fromColumns.size() )
			return ( false );

		for ( int i = 0; i < toColumns.size(); i++ )
		{
			OlapBuilderDataColumnRef levelColumn = toColumns.get( i );

			if ( !( levelColumn.getName().equals( fromColumns.get( i ).getName() ) ) )
				return ( false );
		}

		return ( true );
	}


	@Nullable
	public OlapSchemaFactsBuilderStats getStats()
	{
		return stats;
	}


	/**
	 * The getters return the internal arrays themselves, so changes made by a caller are seen by
	 * this builder.
	 */
	public OlapDimension[] getResolvedDimensions()
	{
		return this.resolvedDimensions;
	}


	public IOlapBuilderDataViewLinksDef[] getResolvedLinks()
	{
		return this.resolvedLinks;
	}


	public boolean[] getResolvedBridges()
	{
		return this.resolvedBridgesStatus;
	}


	public boolean[] getResolvedLTs()
	{
		return this.resolvedLookupTableStatus;
	}


	/**
	 * Old-type links pick their level by name from the definition's indexing hierarchy. Other
	 * links use the link type. LAST_LEVEL and RANGE_FROM_TO take the base hierarchy's last level,
	 * while named levels are looked up in the fact indexing hierarchy.
	 */
	@Nullable
	private OlapLevel[] getLevel( IOlapBuilderDataViewLinksDef link, OlapDimension dimension, IOlapBuilderHierarchyDef indexingHierarchyDef )
	{
		if ( link.isOldType() )
		{
			String   memberLevelName = getLevelName( indexingHierarchyDef, link );
			return lookupLevel( dimension, memberLevelName );
		}
		else
		{
			OlapHierarchy indexingHierarchy = dimension.getBaseHierarchy();

			switch ( link.getType() )
			{
				case NOT_MAPPED:

					return ( null );

				case LAST_LEVEL:

					return as( indexingHierarchy.getLastLevel() );

				case ALL_LEVELS:

					return ( null );

				case INTERMEDIATE_LEVEL:
				case LEVEL_LIST:

					return lookupLevel( dimension, link.getFromLevelNames() );

				case RANGE_FROM_TO:

					return as( indexingHierarchy.getLastLevel() );

				case MANY_TO_MANY:

					// TODO many to many resolution
					throw new CdNotImplementedProgrammingException();

				default:

					throw new CdShouldNotBeHereProgrammingException();
			}
		}
	}


	@Nullable
	private OlapLevel[] as( @Nullable OlapLevel level )
	{
		return level == null ? null : new OlapLevel[] { level };
	}


	@Override
	public boolean isForFactBuilding()
	{
		return ( true );
	}


	/**
	 * Throws rather than returning null, so constructor slots never hold a missing dimension.
	 */
	protected OlapDimension lookupDimension( String dimensionName )
	{
		final OlapDimension dimension        = schema.lookupDimensionByName( nameContext, dimensionName );

		if ( dimension == null )
			throw new RuntimeException( "internal error: dimension [" + dimensionName + "] not found in schema [" + schema.getName() + "]" );

		return ( dimension );
	}


	/**
	 * A row that already carries its members is used as is. Otherwise each dimension is resolved
	 * in position order, and the method returns null as soon as the solver reports unresolved,
	 * skipping the remaining dimensions.
	 */
	@Nullable
	protected IOlapBuilderFactMemberLineSolver resolveMembers( OlapBuilderContext builderContext, @Nullable N_FactPageResolvedMembersCache<OlapMember[]> cache, IOlapBuilderTableRow row ) throws OlapBuilderFactSolveRowError
	{
		OlapMember[] tuple = row.hasMembers();

		if ( tuple != null )
			return new OlapBuilderFactMemberSingleLineSolver( tuple );

		IOlapBuilderFactMemberLineSolver memberLineSolver = new OlapBuilderFactMemberSingleLineSolver( dimensions.size() );

		for ( int idx = 0; idx < dimensions.size(); idx++ )
		{
			IOlapBuilderDataViewLinksDef link      = resolvedLinks[idx];
			OlapDimension    dimension = resolvedDimensions[idx];

			// A bridge resolver, when present, maps the row value before lookup.
			Object memberKeyValue = createMemberKey( dimension, resolvedBridges[idx], row, link );

			memberLineSolver = resolveMemberFromHierarchy( builderContext, cache, memberLineSolver, idx, link, dimension, memberKeyValue );

			if ( memberLineSolver.isUnresolved() )
				return null;
		}

		return memberLineSolver;
	}


	/**
	 * A null key takes the unknown member. Keys from createMemberKey are null only when that
	 * member exists, so the exception guards that rule. Found members are stored whole when there
	 * are several (such as a range match), or as the single member. Misses fall to the unknown
	 * member, then to an error or a logged row.
	 */
	protected IOlapBuilderFactMemberLineSolver resolveMemberFromHierarchy( OlapBuilderContext builderContext, @Nullable N_FactPageResolvedMembersCache<OlapMember[]> cache, IOlapBuilderFactMemberLineSolver memberLineSolver,
		int idx, IOlapBuilderDataViewLinksDef link, OlapDimension dimension, @Nullable Object memberKeyValue )
	{
		OlapMember member = null;

		if ( memberKeyValue == null )
		{
			if ( useUnknownMembers )
				member = dimension.getUnknownMemberForFacts();

			if ( member == null )
				throw new CdShouldNotBeHereProgrammingException();
		}
		else
		{
			OlapMember[] members;

			// Without a cache every key is resolved directly against the dimension.
			if ( cache != null )
				members = resolveMembersWithCache( cache, dimension, idx, link, memberKeyValue );
			else
				members = resolveMembersWithoutCache( dimension, idx, link, memberKeyValue );

			if ( members == null )
			{
				if ( useUnknownMembers )
					member = dimension.getUnknownMemberForFacts();
			}
			else
			{
				// Several members go into the solver as an array at this position, and the
				// single-member path below is skipped.
				if ( members.length > 1 )
					return memberLineSolver.set( idx, members );

				member = members[0];
			}
		}

		if ( member == null )
		{
			// Strict mode throws. The message names the levels searched, or omits them when no
			// level restriction applies and adds a note for range-indexed dimensions.
			if ( !isAcceptUnresolvedRows() )
			{
				OlapMemberKey memberKey = buildKey( link, memberKeyValue );
				String keyColumns = CdCollections.toString( link.getToColumns(), "" );

				OlapLevel[] memberLevels = resolvedLevels[idx];

				if ( memberLevels == null )
					throw new OlapBuilderErrorException( OlapBuilderErrorCode.FACTS_MEMBER_KEY_NOT_FOUND, getFactName(), memberKey.toString(), dimension.getName( nameContext ), keyColumns, dimension.isIndexingByRange() ? ", is Indexing by Range" : "" );

				String names = ONames.name4Log( Arrays.asList( memberLevels ) );

				throw new OlapBuilderErrorException( OlapBuilderErrorCode.FACTS_MEMBER_KEY_NOT_FOUND_WITH_LEVEL, getFactName(), memberKey.toString(), dimension.getName( nameContext ), names, keyColumns );
			}

			// Accepting mode logs once per dimension and stores the null member; resolveMembers
			// then checks isUnresolved.
			logUnresolvedRows( builderContext, dimension, () -> "facts [" + getFactName() + "] unresolved row for dimension [" + dimension.getName( OlapNameContext.DEFAULT_VALUES ) + "] ( reporting first row only : unresolved member key [" + memberKeyValue + "] )" );
		}

		memberLineSolver.set( idx, member );

		return ( memberLineSolver );
	}


	/**
	 * Only hits are cached, so a key that is never found is looked up again on each row.
	 */
	@Nullable
	private OlapMember[] resolveMembersWithCache( N_FactPageResolvedMembersCache<OlapMember[]> cache, OlapDimension dimension, int dimIdx, IOlapBuilderDataViewLinksDef links, Object key )
	{
		OlapMember[] members = cache.get( dimIdx, key );

		if ( members != null )
			return members;

		members = resolveMembersWithoutCache( dimension, dimIdx, links, key );

		if ( members != null )
			cache.put( dimIdx, key, members );

		return members;
	}


	@Nullable
	private OlapMember[] resolveMembersWithoutCache( OlapDimension dimension, int dimIdx,
		IOlapBuilderDataViewLinksDef links, Object key )
	{
		// Uses the levels fixed for this position in the constructor.
		OlapLevel[] memberLevels = resolvedLevels[dimIdx];

		OlapMember[] members = lookupMemberByKey( dimension, memberLevels, links, key );

		return members;
	}


	public boolean isAcceptUnresolvedRows()
	{
		return getFactsDefinition().getUnresolvedRowsBehavior().isAcceptUnresolvedRows();
	}


	abstract protected String getFactName();


	abstract public IOlapBuilderBaseFactsDef getFactsDefinition();


	/**
	 * The message supplier runs only when debug logging is on, and the set limits output to the
	 * first unresolved row per dimension.
	 */
	void logUnresolvedRows( OlapBuilderContext builderContext, @Nullable OlapDimension dimension, Supplier<String> errorMessage )
	{
		Logger logger = builderContext.getLoggers().builderFacts();

		if ( logger.isDebugEnabled() )
		{
			if ( dimension == null )
				logger.debug( errorMessage.get() );

			synchronized ( unresolvedRowsLogged )
			{
				if ( !( unresolvedRowsLogged.contains( dimension ) ) )
				{
					logger.debug( errorMessage.get() );
					unresolvedRowsLogged.add( dimension );
				}
			}
		}
	}


	/**
	 * A CdIComparableList key resolves element by element to one member each; any other key is a
	 * single lookup.
	 */
	@Nullable
	protected OlapMember[] lookupMemberByKey( OlapDimension dimension, @Nullable OlapLevel[] indexingLevels, IOlapBuilderDataViewLinksDef link, Object memberKeyValue )
	{
		if ( memberKeyValue instanceof CdIComparableList )
			return lookupMemberByArrayKey( dimension, indexingLevels, link, ( CdIComparableList ) memberKeyValue );
		else
			return lookupMemberBySingleKey( dimension, indexingLevels, link, memberKeyValue );
	}


	/**
	 * Range-indexed dimensions need exactly one indexing level and may return several members from
	 * the range lookup. Other dimensions return at most one member from the fact context.
	 */
	@Nullable
	private OlapMember[] lookupMemberBySingleKey( OlapDimension dimension, @Nullable OlapLevel[] indexingLevels, IOlapBuilderDataViewLinksDef link, Object memberKeyValue )
	{
		if ( memberKeyValue instanceof CdMultiColumnValue multiColumnValue )
			memberKeyValue = multiColumnValue.getArray();

		if ( dimension.isIndexingByRange() )
		{
			if ( indexingLevels == null || indexingLevels.length != 1 )
				throw new CdShouldNotBeHereProgrammingException();

			return ( dimension.getBaseHierarchy().lookupMemberByRange( memberKeyValue, indexingLevels[0] ) );
		}
		else
		{
			OlapMember member = context.getMember( dimension, indexingLevels, memberKeyValue );

			return ( member == null ? null : new OlapMember[] { member } );
		}
	}


	/**
	 * Each element must resolve to exactly one member. Null or missing elements take the unknown
	 * member, or throw if unknown members are off or absent. Keys [k1, null, k3] with an unknown
	 * member give [m1, unknown, m3].
	 */
	private OlapMember[] lookupMemberByArrayKey( OlapDimension dimension, @Nullable OlapLevel[] indexingLevels, IOlapBuilderDataViewLinksDef link, CdIComparableList memberKeyValue )
	{
		// TODO need to do it fully as an array? including ranges on the whole array, and not levels?

		int size = memberKeyValue.size();

		OlapMember[] keys = new OlapMember[size];

		for ( int i = 0; i < size; i++ )
		{
			Object keyValue = memberKeyValue.get( i );

			OlapMember[] key = keyValue == null ? null : lookupMemberBySingleKey( dimension, indexingLevels, link, keyValue );

			if ( key != null && key.length != 1 )
				throw new CdShouldNotBeHereProgrammingException( "Arrays-fact link, start/end not supported" );

			if ( key == null || key[0] == null )
			{
				if ( !useUnknownMembers || dimension.getUnknownMemberForFacts() == null )
					throw new CdShouldNotBeHereProgrammingException( "Arrays-fact link, null not supported. Key '" + keyValue + "' not found in dimension " + dimension.getName( nameContext ) + "' and unknown member is missing" );

				keys[i] = dimension.getUnknownMemberForFacts();
			}
			else
			{
				keys[i] = key[0];
			}
		}

		return ( keys );
	}


	/**
	 * Same null handling as createMemberKey, for a value already taken from the row; no key
	 * adaptation or multi-column unwrapping is done here.
	 */
	@Nullable
	protected Object createMemberKeyFromNativeKeyValue( OlapDimension dimension, @Nullable IOlapBridgeResolver bridgeMap, IOlapBuilderDataViewLinksDef link, @Nullable Comparable nativeKeyValue ) throws OlapBuilderFactSolveRowError
	{
		boolean                   hasUnknownForDimension = useUnknownMembers && dimension.getUnknownMemberForFacts() != null;
		List<IOlapBuilderDataColumnDef> keyColumns = link.getToColumns();

		Comparable value = bridgeMap != null ? bridgeMap.getValues( dimension, nativeKeyValue, hasUnknownForDimension ) : nativeKeyValue;

		if ( value == null && !hasUnknownForDimension )
		{
			if ( dimension.getFactIndexingHierarchy().getLastLevel().getMemberCount() == 0 )
				throw new OlapBuilderErrorException( OlapBuilderErrorCode.FACT_INDEX_EMPTY_DIMENSION, getFactName(), dimension.getNameX() );

			reportError( dimension, keyColumns );
		}

		return ( value );
	}


	/**
	 * Reads the link's facts-side columns from the row and maps them through the bridge when one
	 * exists. A single column is adapted by the dimension, and a multi-column value is unwrapped
	 * to its array. A null key is returned only when the dimension has an unknown member for
	 * facts.
	 */
	@Nullable
	protected Object createMemberKey( OlapDimension dimension, @Nullable IOlapBridgeResolver bridgeMap, IOlapBuilderTableRow row, IOlapBuilderDataViewLinksDef link ) throws OlapBuilderFactSolveRowError
	{
		List<IOlapBuilderDataColumnDef> keyColumns = link.getToColumns();

		boolean hasUnknownForDimension = useUnknownMembers && dimension.getUnknownMemberForFacts() != null;

		Comparable    rowValue = row.getJavaNativeDataValues( keyColumns );
		Object right    = bridgeMap == null ? rowValue : bridgeMap.getValues( dimension, rowValue, hasUnknownForDimension );

		if ( keyColumns.size() == 1 )
		{
			right = dimension.adaptKeyValue( ( Comparable ) right );
		}
		else
		{
			if ( right instanceof CdMultiColumnValue value )
				right = value.getArray();
		}

		if ( right == null && !hasUnknownForDimension )
		{
			// An empty last level in the fact indexing hierarchy is reported as an empty
			// dimension, ahead of the null foreign key error.
			if ( dimension.getFactIndexingHierarchy().getLastLevel().getMemberCount() == 0 )
				throw new OlapBuilderErrorException( OlapBuilderErrorCode.FACT_INDEX_EMPTY_DIMENSION, getFactName(), dimension.getNameX() );

			reportError( dimension, keyColumns );
		}

		return ( right );
	}


	/**
	 * Always throws; column names are joined with ", ", so columns a and b give "a, b".
	 */
	private void reportError( OlapDimension dimension, List<IOlapBuilderDataColumnDef> keyColumns )
	{
		StringBuilder columnNames = new StringBuilder();

		for ( int idx = 0; idx < keyColumns.size(); idx++ )
		{
			IOlapBuilderDataColumnDef columnDef = keyColumns.get( idx );

			columnNames.append( ( idx == 0 || keyColumns.size() <= 1 ) ? "" : ", " ).append( columnDef.getName() );
		}

		throw new OlapBuilderErrorException( OlapBuilderErrorCode.FOREIGN_KEY_NULL_IN_FACTS, dimension.getNameX(), columnNames.toString() );
	}


	/**
	 * Returns null only when every column is null; partly null keys such as [null, 5] are returned
	 * as they are.
	 */
	@Nullable
	private Comparable[] createMultiMemberKey( IOlapBuilderTableRow row, List<IOlapBuilderDataColumnDef> keyColumns )
	{
		boolean allValuesNull = true;

		Comparable[] memberKeyValues = new Comparable[keyColumns.size()];

		for ( int idx = 0; idx < keyColumns.size(); idx++ )
		{
			IOlapBuilderDataColumnDef columnDef = keyColumns.get( idx );

			Comparable memberKeyValue = row.getJavaNativeDataValue( columnDef );
			memberKeyValues[idx] = memberKeyValue;

			allValuesNull &= memberKeyValue == null;
		}

		if ( allValuesNull )
			return null;

		return memberKeyValues;
	}


	@Nullable
	private OlapLevel[] lookupLevel( OlapDimension dimension, @Nullable String levelName )
	{
		return levelName == null ? null : lookupLevel( dimension, Arrays.asList( levelName ) );
	}


	/**
	 * Matches each name case-insensitively against the fact indexing hierarchy's levels, taking
	 * the first hit, and keeps the order of the names. Names with no match are skipped, so
	 * ["Year", "Nope"] gives [Year]. An error is thrown only when no name matches.
	 */
	@Nullable
	private OlapLevel[] lookupLevel( OlapDimension dimension, @Nullable List<String> levelNames )
	{
		if ( levelNames == null || levelNames.isEmpty() )
			return ( null );

		OlapHierarchy hierarchy = dimension.getFactIndexingHierarchy();

		List<OlapLevel> lookupLevels = new ArrayList<OlapLevel>();

		List<OlapLevel> allLevels  = hierarchy.getLevels();
		int                      levelsSize = allLevels.size();

		for ( String levelName : levelNames )
		{
			for ( int idx = 0; idx < levelsSize; idx++ )
			{
				OlapLevel level = allLevels.get( idx );

				if ( OlapCaseInsensitiveName.equals( level.getName( nameContext ), levelName ) )
				{
					lookupLevels.add( level );
					break;
				}
			}
		}

		if ( lookupLevels.isEmpty() )
			throw new OlapBuilderErrorException( OlapBuilderErrorCode.UNEXPECTED_ERROR, "Missing level [" + Arrays.toString( levelNames.toArray() ) + "] from hierarchy " + hierarchy.getUniqueName( nameContext ) );

		return lookupLevels.toArray( new OlapLevel[lookupLevels.size()] );
	}
}
