package rallemex.dorvefen.builder.ux.meta.datasource.wizard;

import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizard;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardValidation;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import java.util.List;

/**
 * The wizard creating a data source of a given type; by default its steps need no validation.
 */
public class UxBuilderCreateTypedDataSourceWizard extends UxBuilderWizard
{
	private final String dataSourceTypeId;

	public UxBuilderCreateTypedDataSourceWizard( String dataSourceTypeId, List<UxBuilderWizardStep> steps )
	{
		super( null, steps );
		this.dataSourceTypeId = dataSourceTypeId;
	}

	public String getDataSourceTypeId()
	{
		return dataSourceTypeId;
	}

	public UxBuilderWizardValidation validate( OlapRuntimeContext context, int activeStep )
	{
		return new UxBuilderWizardValidation( activeStep );
	}
}
