package rallemex.dorvefen.builder.ux.meta.datasource.wizard;

import rallemex.dorvefen.builder.ux.meta.common.model.UxAutomodel;

import org.jetbrains.annotations.Nullable;

/**
 * First step of the data source wizard: name and description of the new data source.
 */
public class UxBuilderDataSourceNameForm implements UxAutomodel
{
	/**
	 * Null until set by the step.
	 */
	private String name;

	/**
	 * May stay null.
	 */
	@Nullable
	private String description;

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	@Nullable
	public String getDescription()
	{
		return description;
	}

	public void setDescription( @Nullable String description )
	{
		this.description = description;
	}
}
