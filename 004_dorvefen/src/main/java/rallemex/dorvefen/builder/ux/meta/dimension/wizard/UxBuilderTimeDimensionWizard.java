package rallemex.dorvefen.builder.ux.meta.dimension.wizard;

import rallemex.dorvefen.builder.model.impl.dimension.OlapBuilderTimeWizardDimension;

/**
 * Sub-wizard of the dimension wizard for the Time dimensions: once the type is chosen, one step
 * edits the new dimension.
 */
public class UxBuilderTimeDimensionWizard extends UxBuilderTypedDimensionWizard
{
	public UxBuilderTimeDimensionWizard()
	{
		// The class needs a no-argument constructor: the step model is created by reflection.
		super( OlapBuilderTimeWizardDimension.class );
	}
}
