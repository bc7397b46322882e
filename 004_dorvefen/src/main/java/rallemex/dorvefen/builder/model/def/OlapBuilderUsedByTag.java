package rallemex.dorvefen.builder.model.def;

/**
 * The kind of a definition using a table or a view, as named in the messages (e.g. a table that
 * cannot be deleted because a dimension uses it).
 */
public enum OlapBuilderUsedByTag
{
	localization,
	colors,
	dimension,
	measureGroup,
	view,
	table,
	dataSource,
	other;

	/**
	 * The checks run in this order, so a definition implementing several of these interfaces gets
	 * the first match. For example, one implementing both the data view and data table interfaces
	 * gives view. Anything else, including null, gives other.
	 */
	public static OlapBuilderUsedByTag of( IOlapBuilderValidationEnabled definition )
	{
		if ( definition instanceof IOlapBuilderLocalizationDef )
			return localization;
		if ( definition instanceof IOlapBuilderColorsDef )
			return colors;
		if ( definition instanceof IOlapBuilderDimensionDef )
			return dimension;
		if ( definition instanceof IOlapBuilderBaseFactsDef )
			return measureGroup;
		if ( definition instanceof IOlapBuilderDataViewDef )
			return view;
		if ( definition instanceof IOlapBuilderDataTableDef )
			return table;
		if ( definition instanceof IOlapBuilderDataSource )
			return dataSource;
		return other;
	}
}
