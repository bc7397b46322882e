package rallemex.dorvefen.ux;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the values an action sends back to the client along its status, with where the client
 * shows them.
 */
public abstract class UxActionResult implements UxSerializable
{
	@Nullable
	private UxResultDockName dockName;

	/**
	 * Null leaves no dock set. The value is written to the client with the result fields.
	 */
	public void setDockName(@Nullable UxResultDockName dockName)
	{
		this.dockName = dockName;
	}

	/**
	 * The base never flags MDX; subclasses override to return true.
	 */
	public boolean isMdxOnError()
	{
		return false;
	}

	/**
	 * True when the result may hold NaN or infinite values to be written as such.
	 */
	public boolean serializeSpecialFloatingPointValues()
	{
		return false;
	}
}
