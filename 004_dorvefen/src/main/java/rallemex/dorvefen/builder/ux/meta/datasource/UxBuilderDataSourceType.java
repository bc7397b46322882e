package rallemex.dorvefen.builder.ux.meta.datasource;

import rallemex.dorvefen.builder.ux.meta.datasource.wizard.UxBuilderCreateTypedDataSourceWizard;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * A type of data source offered by the builder UX: its id, image and the wizard creating one.
 */
public class UxBuilderDataSourceType
{
	private final String id;

	/**
	 * Null when the type has no image.
	 */
	@Nullable
	private final UxImage image;

	private final Supplier<? extends UxBuilderCreateTypedDataSourceWizard> wizardFactory;

	public UxBuilderDataSourceType( String id, @Nullable UxImage image, Supplier<? extends UxBuilderCreateTypedDataSourceWizard> wizardFactory )
	{
		this.id = id;
		this.image = image;
		this.wizardFactory = wizardFactory;
	}

	public String getId()
	{
		return id;
	}

	@Nullable
	public UxImage getImage()
	{
		return image;
	}

	/**
	 * Calls the factory on each call; the type holds no wizard itself.
	 */
	public UxBuilderCreateTypedDataSourceWizard createWizard()
	{
		return wizardFactory.get();
	}
}
