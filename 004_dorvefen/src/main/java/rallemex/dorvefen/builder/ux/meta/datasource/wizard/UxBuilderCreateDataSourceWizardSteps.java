package rallemex.dorvefen.builder.ux.meta.datasource.wizard;

import rallemex.common.property.CdProperty;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardStep;

import java.util.Collections;

/**
 * The steps of the data source wizards.
 */
public abstract class UxBuilderCreateDataSourceWizardSteps
{
	public static final String NAME_TAG = "wizard.createDataSource.name";

	public static final String PROPS_TAG = "wizard.createDataSource.props";

	public static final String MORE_TAG = "wizard.more";

	/**
	 * Opens the wizard with next and a title only. It has no back and no finish, and is not
	 * validated.
	 */
	public static UxBuilderWizardStep name()
	{
		return new UxBuilderWizardStep( NAME_TAG, new UxBuilderDataSourceNameForm(), false, false, true, false, true );
	}

	/**
	 * Same step, but validated before the wizard goes on.
	 */
	public static UxBuilderWizardStep nameWithValidation()
	{
		return new UxBuilderWizardStep( NAME_TAG, new UxBuilderDataSourceNameForm(), true, false, true, false, true );
	}

	/**
	 * Placeholder for the steps known once the previous ones are validated.
	 */
	public static UxBuilderWizardStep more()
	{
		// No model and no title: only back and next are offered.
		return new UxBuilderWizardStep( MORE_TAG, null, false, true, true, false, false );
	}

	public static UxBuilderWizardStep props( boolean withValidation, Object model )
	{
		// Same as the overload below with the default tag. The flag comes first here.
		return props( PROPS_TAG, model, withValidation );
	}

	public static UxBuilderWizardStep props( String tag, Object model, boolean withValidation )
	{
		// A props step offers back, next and finish, with a title.
		return new UxBuilderWizardStep( tag, model, withValidation, true, true, true, true );
	}

	public static UxBuilderWizardStep propsInclude( boolean withValidation, Object model, CdProperty... included )
	{
		// Only an include list is given; the exclude list is empty.
		return new UxBuilderWizardStep( PROPS_TAG, model, withValidation, true, true, true, true, UxBuilderWizardStep.asList( included ), Collections.emptyList() );
	}

	public static UxBuilderWizardStep propsExclude( boolean withValidation, Object model, CdProperty... excluded )
	{
		// Only an exclude list is given; the include list is empty.
		return new UxBuilderWizardStep( PROPS_TAG, model, withValidation, true, true, true, true, Collections.emptyList(), UxBuilderWizardStep.asList( excluded ) );
	}

	/**
	 * Same order as the step constructor, except that the model is passed last here.
	 */
	public static UxBuilderWizardStep create( String tag, boolean withValidation, boolean canGoBack, boolean canGoNext, boolean canFinish, boolean withTitle, Object model )
	{
		return new UxBuilderWizardStep( tag, model, withValidation, canGoBack, canGoNext, canFinish, withTitle );
	}
}
