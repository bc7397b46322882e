package rallemex.dorvefen.builder.model.impl;

/**
 * Where a data source may be used besides the builder (no visibility: builder only).
 */
public enum OlapBuilderDataSourceVisibility
{
	/**
	 * Its tables may be queried by reports.
	 */
	REPORTING,
}
