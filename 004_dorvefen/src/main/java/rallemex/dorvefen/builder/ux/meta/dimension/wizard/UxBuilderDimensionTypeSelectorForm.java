package rallemex.dorvefen.builder.ux.meta.dimension.wizard;

import rallemex.dorvefen.builder.model.impl.dimension.OlapBuilderMultiLevelDimension;
import rallemex.dorvefen.builder.ux.meta.common.model.UxAutomodel;

/**
 * First step of the dimension wizard: the kind of dimension (its class name).
 */
public class UxBuilderDimensionTypeSelectorForm implements UxAutomodel
{
	/**
	 * Fully qualified class name; the multi-level dimension is the default.
	 */
	private String type = OlapBuilderMultiLevelDimension.class.getName();

	public String getType()
	{
		return type;
	}

	public void setType( String type )
	{
		this.type = type;
	}
}
