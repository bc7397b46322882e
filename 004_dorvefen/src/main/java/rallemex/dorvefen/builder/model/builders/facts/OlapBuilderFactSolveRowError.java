package rallemex.dorvefen.builder.model.builders.facts;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;

import org.jetbrains.annotations.Nullable;

/**
 * A fact row whose members cannot be resolved for one dimension: carries the user error, thrown
 * as is when unresolved rows are not accepted.
 */
public class OlapBuilderFactSolveRowError extends Exception
{
	private final OlapBuilderErrorException error;

	@Nullable
	private final OlapDimension dimension;

	/**
	 * dimension is null when the error is not tied to a single dimension.
	 */
	public OlapBuilderFactSolveRowError( OlapBuilderErrorException error, @Nullable OlapDimension dimension )
	{
		// Suppression and writable stack trace are disabled, so no stack trace is filled in and
		// the exception stays cheap when thrown for each row.
		super( error.getMessage(), error, false, false );
		this.error = error;
		this.dimension = dimension;
	}

	public OlapBuilderErrorException getError()
	{
		return error;
	}

	@Nullable
	public OlapDimension getDimension()
	{
		return dimension;
	}
}
