package rallemex.dorvefen.builder.ux.meta.dimension.wizard;

import rallemex.dorvefen.builder.model.impl.dimension.OlapBuilderMultiLevelDimension;

/**
 * Sub-wizard of the dimension wizard for the MultiLevel dimensions: once the type is chosen, one step
 * edits the new dimension.
 */
public class UxBuilderMultiLevelDimensionWizard extends UxBuilderTypedDimensionWizard
{
	public UxBuilderMultiLevelDimensionWizard()
	{
		// The class needs a no-argument constructor: the step model is created by reflection.
		super( OlapBuilderMultiLevelDimension.class );
	}
}
