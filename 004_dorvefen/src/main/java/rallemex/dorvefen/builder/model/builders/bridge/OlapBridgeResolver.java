package rallemex.dorvefen.builder.model.builders.bridge;

import rallemex.common.collection.CdComparableList;
import rallemex.common.collection.CdIComparableList;
import rallemex.dorvefen.builder.model.builders.facts.OlapBuilderFactSolveRowError;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Chain of single bridges: the fact key goes through each map in turn, a key linking to several
 * values fanning out into a list of (distinct) values.
 */
public class OlapBridgeResolver implements IOlapBridgeResolver
{
	private final List<OlapSingleBridgeBaseMap> maps;

	public OlapBridgeResolver( List<OlapSingleBridgeBaseMap> maps )
	{
		this.maps = maps;
	}

	/**
	 * The member keys produced by the bridge can be cached per fact key only when the dimension has
	 * members to index.
	 */
	public boolean canUseDimKeyForFactCache( int maxUniqueMemberIndex )
	{
		// A negative index means the dimension has no member to index.
		return maxUniqueMemberIndex >= 0;
	}

	public IOlapBridgeResolver getForFacts()
	{
		// With a single map, the map itself is the resolver and the chain loop below is skipped.
		return maps.size() == 1 ? maps.get( 0 ) : this;
	}

	@Override
	@Nullable
	public Comparable getValues( OlapDimension dimension, @Nullable Comparable key, boolean useUnknownMembers ) throws OlapBuilderFactSolveRowError
	{
		Comparable current = key;

		for ( OlapSingleBridgeBaseMap map : maps )
		{
			// A key missing from one map ends the chain. null is returned without querying the
			// following maps.
			if ( current == null )
				return null;

			// Each value of the list goes through the map and the results are merged, keeping the
			// first occurrence. Example: [a, b] with a -> x and b -> [x, y] gives [x, y].
			if ( current instanceof CdIComparableList list )
			{
				CdComparableList next = new CdComparableList( list.size() );

				for ( Object item : list )
				{
					Comparable mapped = map.getValues( dimension, ( Comparable ) item, useUnknownMembers );

					if ( mapped instanceof CdIComparableList mappedList )
						mappedList.forEach( value -> next.addIfNotPresent( ( Comparable ) value ) );
					else if ( mapped != null )
						next.addIfNotPresent( mapped );
				}

				// An empty result becomes null and a single result a plain value. The next map
				// therefore sees the same shapes as after a single key.
				current = next.isEmpty() ? null : next.size() == 1 ? ( Comparable ) next.get( 0 ) : next;
			}
			else
			{
				current = map.getValues( dimension, current, useUnknownMembers );
			}
		}

		return current;
	}

	/**
	 * One value stays a value, several become the list itself; a missing key is reported by the
	 * map (null when unknown members are used).
	 */
	@Nullable
	static Comparable asValue( OlapSingleBridgeBaseMap map, OlapDimension dimension, @Nullable Object key, @Nullable CdComparableList values, boolean useUnknownMembers ) throws OlapBuilderFactSolveRowError
	{
		if ( values == null || values.isEmpty() )
			return map.logErrorOnMissingKey( dimension, key, useUnknownMembers );

		// The list given is returned as is, not copied.
		return values.size() == 1 ? ( Comparable ) values.get( 0 ) : values;
	}
}
