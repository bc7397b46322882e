package rallemex.dorvefen.builder.ux.meta.common.wizard;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A wizard of the builder UX: its steps (each with the model it edits), extended as the steps are
 * validated.
 */
public abstract class UxBuilderWizard
{
	@Nullable
	protected final UxBuilderWizardProps props;

	protected final List<UxBuilderWizardStep> steps;

	protected UxBuilderWizard( @Nullable UxBuilderWizardProps props, List<UxBuilderWizardStep> steps )
	{
		this.props = props;
		// Copied, so that later validations change this list and never the caller's.
		this.steps = new ArrayList<>( steps );
	}

	@Nullable
	public UxBuilderWizardProps getProps()
	{
		return props;
	}

	public List<UxBuilderWizardStep> getSteps()
	{
		return steps;
	}

	/**
	 * The steps after the given one are replaced by the new steps of a validation.
	 */
	public void applyValidation( UxBuilderWizardValidation validation )
	{
		List<UxBuilderWizardStep> newSteps = validation.getNewSteps();
		// Without new steps, the wizard keeps all its steps, later ones included.
		if ( newSteps == null || newSteps.isEmpty() )
			return;

		// The active step index is zero-based. With 5 steps and active step 1, steps 0 and 1 stay
		// and the new steps follow them.
		int keep = validation.getActiveStep() + 1;

		while ( steps.size() > keep )
			steps.remove( steps.size() - 1 );

		steps.addAll( newSteps );
	}

	/**
	 * The model of the first step editing a model of that type.
	 */
	@Nullable
	public <T> T getStepModelFor( Class<T> modelClass )
	{
		for ( UxBuilderWizardStep step : steps )
			if ( modelClass.isInstance( step.getModel() ) )
				return modelClass.cast( step.getModel() );

		return null;
	}
}
