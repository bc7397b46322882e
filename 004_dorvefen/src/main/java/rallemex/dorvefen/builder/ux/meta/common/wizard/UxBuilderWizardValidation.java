package rallemex.dorvefen.builder.ux.meta.common.wizard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Result of the validation of the active step: the steps that now follow it (none: the wizard goes
 * on with the steps it has).
 */
public class UxBuilderWizardValidation
{
	/**
	 * Index of the step whose validation produced this result.
	 */
	private final int activeStep;

	private final List<UxBuilderWizardStep> newSteps;

	@Nullable
	private String useCaseTitle;

	public UxBuilderWizardValidation( int activeStep )
	{
		// No new steps: the wizard keeps the steps it already has.
		this( activeStep, Collections.emptyList() );
	}

	public UxBuilderWizardValidation( int activeStep, List<UxBuilderWizardStep> newSteps )
	{
		this.activeStep = activeStep;
		this.newSteps = newSteps;
	}

	/**
	 * The validation with one more step after its new steps.
	 */
	public UxBuilderWizardValidation( UxBuilderWizardValidation validation, UxBuilderWizardStep extraStep )
	{
		this.activeStep = validation.activeStep;
		// Copied first, so the extra step never lands in the list of the given validation, which
		// may be immutable, like the empty list of the one-argument constructor.
		this.newSteps = new ArrayList<>( validation.newSteps );
		this.newSteps.add( extraStep );
		// The use case title is carried over with the steps.
		this.useCaseTitle = validation.useCaseTitle;
	}

	public int getActiveStep()
	{
		return activeStep;
	}

	public List<UxBuilderWizardStep> getNewSteps()
	{
		return newSteps;
	}

	@Nullable
	public String getUseCaseTitle()
	{
		return useCaseTitle;
	}

	public void setUseCaseTitle( @Nullable String useCaseTitle )
	{
		this.useCaseTitle = useCaseTitle;
	}
}
