package rallemex.dorvefen.builder.ux.meta.datasource.wizard;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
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

	public UxBuilderWizardValidation validate( OlapRuntimeContext context, int activeStep )
	{
		// Never adds steps, whatever the active step.
		return new UxBuilderWizardValidation( activeStep );
	}

	/**
	 * The data source edited by the steps, named as entered in the name step.
	 */
	public IOlapBuilderDataSource getDataSourceFromUI()
	{
		IOlapBuilderDataSource dataSource = getStepModelFor( IOlapBuilderDataSource.class );

		// A wizard with no step whose model is a data source is an internal error, hence the
		// unchecked exception.
		if ( dataSource == null )
			throw new RuntimeException( "internal error: data source wizard [" + dataSourceTypeId + "] without data source step" );

		UxBuilderDataSourceNameForm name = getStepModelFor( UxBuilderDataSourceNameForm.class );

		// The name is set only on base data sources. Without a name step the data source is
		// returned as edited.
		if ( name != null && dataSource instanceof OlapBuilderBaseDataSource<?> baseDataSource )
			baseDataSource.setNameAndDescription( name.getName(), name.getDescription() );

		return dataSource;
	}
}
