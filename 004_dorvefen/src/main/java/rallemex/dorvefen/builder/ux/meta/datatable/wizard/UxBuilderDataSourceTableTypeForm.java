package rallemex.dorvefen.builder.ux.meta.datatable.wizard;

import rallemex.dorvefen.builder.ux.meta.common.model.UxAutomodel;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Choice of the kind of table to add to a data source: discover its tables or create one of the
 * given types.
 */
public class UxBuilderDataSourceTableTypeForm implements UxAutomodel
{
	@Nullable
	private final String discoverType;

	private final List<String> createTypes;

	private String tableType;

	public UxBuilderDataSourceTableTypeForm( @Nullable String discoverType, List<String> createTypes )
	{
		this.discoverType = discoverType;
		// Copied, so later changes to the caller's list leave the choices unchanged.
		this.createTypes = new ArrayList<>( createTypes );
		// Default choice: the discover type when there is one. Otherwise it is the first create
		// type, or null when that list is empty too.
		this.tableType = discoverType != null ? discoverType : ( createTypes.isEmpty() ? null : createTypes.get( 0 ) );
	}

	public String getTableType()
	{
		return tableType;
	}

	public void setTableType( String tableType )
	{
		this.tableType = tableType;
	}
}
