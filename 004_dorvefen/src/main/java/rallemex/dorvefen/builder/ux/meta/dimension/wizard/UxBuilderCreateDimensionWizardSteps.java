package rallemex.dorvefen.builder.ux.meta.dimension.wizard;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardStep;

/**
 * The steps of the dimension wizard.
 */
public abstract class UxBuilderCreateDimensionWizardSteps
{
	public static UxBuilderWizardStep dimensionTypes()
	{
		return new UxBuilderWizardStep( "dimWizard.step.type", new UxBuilderDimensionTypeSelectorForm(), true, false, true, false, true );
	}

	public static UxBuilderWizardStep more()
	{
		return new UxBuilderWizardStep( "wizard.more", null, false, true, true, false, false );
	}

	/**
	 * Edition of the (new) dimension itself.
	 */
	public static UxBuilderWizardStep dimension( IOlapBuilderDimensionDef dimension )
	{
		// Back, next, finish and title; not validated.
		return new UxBuilderWizardStep( "dimWizard.step.dimension", dimension, false, true, true, true, true );
	}

	public static UxBuilderWizardStep props( String tag, Object model, boolean withValidation, boolean canFinish )
	{
		// Next and finish exclude each other. A finishing step has no next, and the other kind has
		// no finish.
		return new UxBuilderWizardStep( tag, model, withValidation, true, !canFinish, canFinish, true );
	}
}
