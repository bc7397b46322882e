package rallemex.dorvefen.builder;

import rallemex.dorvefen.builder.model.builders.IOlapBuilderTableListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderCubeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Load of one (or several) measure group(s) of a running schema: the cubes rebuilt for the
 * requested facts, the facts and the fact builders listening on their data views.
 */
public class OlapBuilderLoadMeasureGroupContext extends OlapBuilderLoadEntityContext
{
	/**
	 * LinkedHashMap keeps the cubes in registration order. Registering the same cube definition
	 * again replaces its cube but keeps its first position.
	 */
	private final Map<IOlapBuilderCubeDef, OlapRegularCube> requestedCubes = new LinkedHashMap<>();

	/**
	 * One cube definition can hold several facts, in registration order. The same facts registered
	 * twice appear twice.
	 */
	private final Map<IOlapBuilderCubeDef, List<IOlapBuilderBaseFactsDef>> requestedFacts = new LinkedHashMap<>();

	private final Map<IOlapBuilderTableListener, IOlapBuilderTabularDataDef> factBuilders = new LinkedHashMap<>();

	public OlapBuilderLoadMeasureGroupContext( OlapSchema schema, String command, Logger schemaLogger )
	{
		super( schema, command, schemaLogger );
	}

	@Override
	public boolean isLoadMeasureGroup()
	{
		return true;
	}

	public void registerRequestedCube( IOlapBuilderCubeDef cubeDef, OlapRegularCube cube )
	{
		requestedCubes.put( cubeDef, cube );
	}

	public void registerRequestedFacts( IOlapBuilderCubeDef cubeDef, IOlapBuilderBaseFactsDef factsDef )
	{
		requestedFacts.computeIfAbsent( cubeDef, k -> new ArrayList<>() ).add( factsDef );
	}

	public void registerFactBuilder( IOlapBuilderTableListener factBuilder, IOlapBuilderTabularDataDef dataView )
	{
		factBuilders.put( factBuilder, dataView );
	}

	/**
	 * A copy of the cubes, in registration order.
	 */
	public List<OlapRegularCube> getRequestedCubesX()
	{
		return new ArrayList<>( requestedCubes.values() );
	}

	public Map<IOlapBuilderCubeDef, List<IOlapBuilderBaseFactsDef>> getRequestedFacts()
	{
		// Returns the live map, not a copy, so changes made by the caller change this context.
		return requestedFacts;
	}

	/**
	 * Detaches the fact builders from their data views once the load is over.
	 */
	public void removeFactBuilders()
	{
		// Each builder is removed from the view it was registered on. Clearing afterwards makes a
		// second call do nothing.
		factBuilders.forEach( ( builder, view ) -> view.removeListener( builder ) );
		factBuilders.clear();
	}
}
