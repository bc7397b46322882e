package rallemex.dorvefen.builder.ux.meta.datatable.wizard;

import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizard;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardValidation;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import java.util.List;

/**
 * The wizard adding tables to a data source; by default its steps need no validation.
 */
public class UxBuilderCreateTypedDataTableWizard extends UxBuilderWizard
{
	public UxBuilderCreateTypedDataTableWizard( List<UxBuilderWizardStep> steps )
	{
		super( null, steps );
	}

	public UxBuilderWizardValidation validate( OlapRuntimeContext context, int activeStep )
	{
		// Never adds steps: each validation keeps the wizard on the steps it has.
		return new UxBuilderWizardValidation( activeStep );
	}
}
