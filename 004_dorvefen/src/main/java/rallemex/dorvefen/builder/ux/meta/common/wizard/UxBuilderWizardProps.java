package rallemex.dorvefen.builder.ux.meta.common.wizard;

/**
 * Display options of a wizard: the localization tag of its title.
 */
public class UxBuilderWizardProps
{
	/**
	 * A localization tag, not the title text itself.
	 */
	private final String titleTag;

	public UxBuilderWizardProps( String titleTag )
	{
		this.titleTag = titleTag;
	}

	public String getTitleTag()
	{
		return titleTag;
	}
}
