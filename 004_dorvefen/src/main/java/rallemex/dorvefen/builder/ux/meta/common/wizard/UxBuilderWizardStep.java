package rallemex.dorvefen.builder.ux.meta.common.wizard;

import rallemex.common.property.CdProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * One step of a wizard: the model edited by the step (its form) and how the user may move from it;
 * a step with validation asks the wizard to validate it (possibly adding the next steps).
 */
public class UxBuilderWizardStep
{
	private final String tag;

	@Nullable
	private final Object model;

	/**
	 * When set, leaving the step asks the wizard to validate it, which may replace the steps that
	 * follow (see UxBuilderWizard.applyValidation).
	 */
	private final boolean withValidation;

	private final boolean canGoBack;

	private final boolean canGoNext;

	private final boolean canFinish;

	private final boolean withTitle;

	private final List<CdProperty> includedProperties;

	private final List<CdProperty> excludedProperties;

	private boolean fullWidth;

	public UxBuilderWizardStep( String tag, @Nullable Object model, boolean withValidation, boolean canGoBack, boolean canGoNext, boolean canFinish, boolean withTitle )
	{
		// Both property lists are left empty.
		this( tag, model, withValidation, canGoBack, canGoNext, canFinish, withTitle, Collections.emptyList(), Collections.emptyList() );
	}

	public UxBuilderWizardStep( String tag, @Nullable Object model, boolean withValidation, boolean canGoBack, boolean canGoNext, boolean canFinish, boolean withTitle,
		List<CdProperty> includedProperties, List<CdProperty> excludedProperties )
	{
		this.tag = tag;
		this.model = model;
		this.withValidation = withValidation;
		this.canGoBack = canGoBack;
		this.canGoNext = canGoNext;
		this.canFinish = canFinish;
		this.withTitle = withTitle;
		// The lists are kept as given, not copied. Lists from asList are fixed-size views over the
		// array.
		this.includedProperties = includedProperties;
		this.excludedProperties = excludedProperties;
	}

	/**
	 * A step editing the given properties of the model only (none: all of them).
	 */
	public static List<CdProperty> asList( CdProperty... properties )
	{
		// A null varargs array gives an empty list; otherwise the list is backed by the given
		// array.
		return properties == null ? Collections.emptyList() : Arrays.asList( properties );
	}

	public String getTag()
	{
		return tag;
	}

	@Nullable
	public Object getModel()
	{
		return model;
	}

	public boolean isWithValidation()
	{
		return withValidation;
	}

	public boolean canGoBack()
	{
		return canGoBack;
	}

	public boolean canGoNext()
	{
		return canGoNext;
	}

	public boolean canFinish()
	{
		return canFinish;
	}

	public boolean isWithTitle()
	{
		return withTitle;
	}

	/**
	 * Changes this step and returns it, so the call chains after the constructor.
	 */
	public UxBuilderWizardStep withFullWidth()
	{
		fullWidth = true;
		return this;
	}
}
