package rallemex.dorvefen.builder.model.builders.bridge;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.builder.model.builders.facts.OlapBuilderFactSolveRowError;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;

import org.jetbrains.annotations.Nullable;

/**
 * Maps a fact key value through a bridge to the dimension key value(s): a single value or a
 * CdIComparableList when the key links to several members.
 */
public interface IOlapBridgeResolver
{
	/**
	 * Returns null, one value or a CdIComparableList of several values. A key missing from the
	 * bridge may throw OlapBuilderFactSolveRowError instead.
	 */
	@Nullable
	Comparable getValues( OlapDimension dimension, @Nullable Comparable key, boolean useUnknownMembers ) throws OlapBuilderFactSolveRowError;

	/**
	 * Same as getValues for the fact key cache; only resolvers bound to their dimension support it.
	 */
	@Nullable
	default Comparable getValuesForCache( @Nullable Comparable nativeKeyValue, boolean useUnknownMembers ) throws OlapBuilderFactSolveRowError
	{
		// Resolvers that are not bound to a dimension keep this default, so calling it on them is
		// a programming error.
		throw new CdShouldNotBeHereProgrammingException( "bridge resolver not bound to a dimension" );
	}
}
