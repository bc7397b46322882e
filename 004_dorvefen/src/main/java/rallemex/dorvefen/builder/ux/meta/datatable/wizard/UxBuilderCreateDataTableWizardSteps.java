package rallemex.dorvefen.builder.ux.meta.datatable.wizard;

import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.ux.meta.common.model.UxAutomodel;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardStep;

import java.util.ArrayList;
import java.util.List;

/**
 * The steps of the wizard adding tables to a data source.
 */
public abstract class UxBuilderCreateDataTableWizardSteps
{
	public static UxBuilderWizardStep tableTypes( String discoverType, List<String> createTypes )
	{
		// Validated opening step: next only, no back and no finish.
		return new UxBuilderWizardStep( "wizard.createDataTable.tableTypes", new UxBuilderDataSourceTableTypeForm( discoverType, createTypes ), true, false, true, false, true );
	}

	public static UxBuilderWizardStep more()
	{
		// Same tag as the more step of the data source wizard.
		return new UxBuilderWizardStep( "wizard.more", null, false, true, true, false, false );
	}

	public static UxBuilderWizardStep discoverTables( String dataSourceName, List<String> discoveredTableNames )
	{
		// Last step: back and finish, no next.
		return new UxBuilderWizardStep( "wizard.createDataTable.discoverTables", new DiscoverTablesForm( dataSourceName, discoveredTableNames ), false, true, false, true, true );
	}

	public static UxBuilderWizardStep createTable( String dataSourceName, IOlapBuilderTabularDataDef emptyTable )
	{
		// Only the empty table is the model; the data source name is not passed to the step.
		return new UxBuilderWizardStep( "wizard.createDataTable.createTable", emptyTable, false, true, false, true, true );
	}

	/**
	 * The tables of the data source, the user selecting the ones to add.
	 */
	public static class DiscoverTablesForm implements UxAutomodel
	{
		private final String dataSourceName;

		private final List<String> tableNames;

		/**
		 * Starts empty: no table is selected until the user picks one.
		 */
		private List<String> selectedTableNames = new ArrayList<>();

		public DiscoverTablesForm( String dataSourceName, List<String> tableNames )
		{
			this.dataSourceName = dataSourceName;
			// Kept as given, not copied.
			this.tableNames = tableNames;
		}

		public String getDataSourceName()
		{
			return dataSourceName;
		}
	}
}
