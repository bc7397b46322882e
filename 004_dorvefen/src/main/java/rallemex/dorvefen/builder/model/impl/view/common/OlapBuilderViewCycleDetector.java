package rallemex.dorvefen.builder.model.impl.view.common;

import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Visits views down to their underlying tables: a view reading (through its underlyings) itself is
 * a cycle. The views already visited are remembered (see contains).
 */
public class OlapBuilderViewCycleDetector
{
	/**
	 * Identity based, so two distinct views that are equal still count separately.
	 */
	private final Set<IOlapBuilderTabularDataDef> visited = Collections.newSetFromMap( new IdentityHashMap<>() );

	/**
	 * Visits the tabular data; throws when it is part of a cycle.
	 */
	public void add( IOlapBuilderTabularDataDef tabularData ) throws CycleError
	{
		// Recorded before the check, so the view is in visited even when a cycle is thrown.
		visited.add( tabularData );

		List<IOlapBuilderTabularDataDef> path = new ArrayList<>();
		path.add( tabularData );

		// Searches from the view back to itself. The path starts and ends with the view, for
		// example A -> B -> A.
		if ( findPath( tabularData, tabularData, path, Collections.newSetFromMap( new IdentityHashMap<>() ) ) )
			throw new CycleError( path );
	}

	/**
	 * Whether target is reachable from the underlyings of current; the path gets the views on the
	 * way.
	 */
	private static boolean findPath( IOlapBuilderTabularDataDef current, IOlapBuilderTabularDataDef target, List<IOlapBuilderTabularDataDef> path, Set<IOlapBuilderTabularDataDef> seen )
	{
		@Nullable List<IOlapBuilderTabularDataDef> underlyings = current.getDirectUnderlyings();

		if ( underlyings == null )
			return false;

		for ( IOlapBuilderTabularDataDef underlying : underlyings )
		{
			if ( underlying == null )
				continue;

			path.add( underlying );

			if ( underlying == target )
				return true;

			// seen keeps each node from being explored twice, so shared underlyings and cycles
			// that avoid the target do not loop forever.
			if ( seen.add( underlying ) && findPath( underlying, target, path, seen ) )
				return true;

			// Dead end: the node is dropped so that the path holds only the route to the target.
			path.remove( path.size() - 1 );
		}

		return false;
	}

	public void remove( IOlapBuilderTabularDataDef tabularData )
	{
		visited.remove( tabularData );
	}

	public boolean contains( IOlapBuilderTabularDataDef tabularData )
	{
		return visited.contains( tabularData );
	}

	public static class CycleError extends RuntimeException
	{
		private final String cycle;

		CycleError( List<IOlapBuilderTabularDataDef> path )
		{
			// The message and cycle() hold the same text: the names joined with " -> ".
			super( "cycle in views : " + asString( path ) );
			this.cycle = asString( path );
		}

		private static String asString( List<IOlapBuilderTabularDataDef> path )
		{
			StringBuilder sb = new StringBuilder();

			for ( IOlapBuilderTabularDataDef tabularData : path )
				sb.append( sb.length() == 0 ? "" : " -> " ).append( tabularData.getName() );

			return sb.toString();
		}

		public String cycle()
		{
			return cycle;
		}
	}
}
