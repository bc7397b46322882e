package rallemex.dorvefen.builder.model.impl.view.common;

import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Follows a path of views down to their underlying tables: meeting a view already on the path is
 * a cycle.
 */
public class OlapBuilderViewCycleDetector
{
	private final List<IOlapBuilderTabularDataDef> path = new ArrayList<>();

	private final Set<IOlapBuilderTabularDataDef> visited = Collections.newSetFromMap( new IdentityHashMap<>() );

	public void add( IOlapBuilderTabularDataDef tabularData ) throws CycleError
	{
		path.add( tabularData );

		if ( !visited.add( tabularData ) )
			throw new CycleError( path );
	}

	public void remove( IOlapBuilderTabularDataDef tabularData )
	{
		visited.remove( tabularData );
		path.remove( path.size() - 1 );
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
