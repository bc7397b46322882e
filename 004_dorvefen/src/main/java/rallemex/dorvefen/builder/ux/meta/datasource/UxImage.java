package rallemex.dorvefen.builder.ux.meta.datasource;

import java.net.URL;

import org.jetbrains.annotations.Nullable;

/**
 * An image of the UX, a resource beside the class it belongs to.
 */
public class UxImage
{
	private final Class<?> owner;

	private final String resourceName;

	public UxImage( Class<?> owner, String resourceName )
	{
		this.owner = owner;
		this.resourceName = resourceName;
	}

	public Class<?> getOwner()
	{
		return owner;
	}

	public String getResourceName()
	{
		return resourceName;
	}

	@Nullable
	public URL getResource()
	{
		// Resolved through the owner class. A name without a leading slash is relative to its
		// package, and the result is null when not found.
		return owner.getResource( resourceName );
	}
}
