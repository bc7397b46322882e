package rallemex.dorvefen.builder.ux.meta.dimension.wizard;

import rallemex.common.babylon.CdBabylonService;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderNamedDef;
import rallemex.dorvefen.builder.ux.meta.common.model.UxSchemaInfoReadI;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardValidation;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sub-wizard creating a dimension of one class: after the type step, a step editing a new instance.
 */
public abstract class UxBuilderTypedDimensionWizard implements UxBuilderCreateDimensionWizard.UxTimeWizard
{
	private final Class<? extends IOlapBuilderDimensionDef> dimensionClass;

	protected UxBuilderTypedDimensionWizard( Class<? extends IOlapBuilderDimensionDef> dimensionClass )
	{
		this.dimensionClass = dimensionClass;
	}

	@Override
	public UxBuilderWizardValidation validate( OlapRuntimeContext context, CdBabylonService babylon, UxSchemaInfoReadI schemaInfoReadI, List<UxBuilderWizardStep> steps, int activeStep )
	{
		// Only the type step, at index 0, adds a step. The later steps keep the wizard as it is.
		if ( activeStep != 0 )
			return new UxBuilderWizardValidation( activeStep );

		try
		{
			// A new instance each time the type step is validated.
			IOlapBuilderDimensionDef dimension = dimensionClass.getDeclaredConstructor().newInstance();

			List<UxBuilderWizardStep> newSteps = new ArrayList<>();
			newSteps.add( UxBuilderCreateDimensionWizardSteps.dimension( dimension ) );

			return new UxBuilderWizardValidation( activeStep, newSteps );
		}
		catch ( ReflectiveOperationException ex )
		{
			// A missing or inaccessible no-argument constructor, an abstract class or a throwing
			// constructor ends up here as an unchecked exception.
			throw new RuntimeException( "could not create the dimension : " + dimensionClass.getName(), ex );
		}
	}

	@Override
	public List<IOlapBuilderNamedDef> getModel( CdBabylonService babylonService, UxSchemaInfoReadI schemaInfoR, List<UxBuilderWizardStep> steps )
	{
		// Index 1 is the dimension step added after the type step at index 0. The cast fails if
		// another model sits there.
		return Collections.singletonList( ( IOlapBuilderDimensionDef ) steps.get( 1 ).getModel() );
	}
}
