package rallemex.dorvefen.builder.model.impl.hierarchy;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderDimensionListener;
import rallemex.dorvefen.builder.model.builders.hierarchy.OlapBuilderFlatHierarchyBuilder;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A hierarchy of a single level whose members are the distinct values of the name column of that
 * level (no key column, no properties).
 */
@XmlRootElement( name = "flatHierarchy" )
public class OlapBuilderFlatHierarchy extends OlapBuilderMultiLevelHierarchy
{
	/**
	 * Reads the first level, so the level list must not be empty; get(0) throws on an empty list.
	 */
	public IOlapBuilderDataColumnDef getNameColumnDef()
	{
		return getLevels().get( 0 ).getNameColumn();
	}

	/**
	 * Always true here: the only level is the one that indexes the facts.
	 */
	@Override
	public boolean mightBeIndexingByOneLevel()
	{
		return true;
	}

	@Override
	public IOlapBuilderDimensionListener createBuilder( OlapBuilderContext context, OlapDimension dimension )
	{
		return new OlapBuilderFlatHierarchyBuilder( context, dimension, getAllMemberName(), this );
	}
}
