package rallemex.dorvefen.builder.ux.meta.dimension.wizard;

import rallemex.dorvefen.builder.model.impl.dimension.OlapBuilderStatisticalDimension;

/**
 * Sub-wizard of the dimension wizard for the Statistical dimensions: once the type is chosen, one step
 * edits the new dimension.
 */
public class UxBuilderStatisticalDimensionWizard extends UxBuilderTypedDimensionWizard
{
	public UxBuilderStatisticalDimensionWizard()
	{
		// The class needs a no-argument constructor: the step model is created by reflection.
		super( OlapBuilderStatisticalDimension.class );
	}
}
