package rallemex.dorvefen.builder.model.def;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.builder.ux.meta.datasource.UxBuilderDataSourceTypeGroupId;
import rallemex.dorvefen.builder.ux.meta.datatable.wizard.UxBuilderCreateTypedDataTableWizard;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import java.util.List;
import java.util.Set;

/**
 * A data source (database, files, web service...) holding data tables; connections to it are
 * created on demand and shared through the builder connection pool.
 */
public interface IOlapBuilderDataSource<CONNECTION extends IOlapBuilderConnection> extends IOlapBuilderNamedDef, IOlapBuilderValidationEnabled {

    List<? extends IOlapBuilderDataTableDef<CONNECTION>> getTables();

    List<IOlapBuilderDataViewDef> getTransientViews();

    /**
     * Failures to connect are reported as OlapBuilderErrorException.
     */
    CONNECTION createConnection(OlapRuntimeContext context, boolean forceRefresh) throws OlapBuilderErrorException;

    /**
     * The result has the same raw type as this data source, whichever tables are given.
     */
    IOlapBuilderDataSource cloneForDimensionBrowsing(Set<IOlapBuilderDataTableDef> tables);

    /**
     * Whether the tables of this data source may be cached (read once for several listeners).
     */
    boolean acceptCachedTable();

    void moveAllTablesTo(IOlapBuilderDataSource targetDS);

    /**
     * The wizard adding tables to this data source in the builder UX.
     */
    UxBuilderCreateTypedDataTableWizard setupCreateDataTableWizard();

    /**
     * Page of the documentation of this kind of data source.
     */
    @Nullable
    default String getHelpUrl() {
        // Null by default, meaning this kind of data source has no documentation page.
        return null;
    }

    default UxBuilderDataSourceTypeGroupId getUxGroupId() {
        // Kinds that do not override this are shown in the 'others' group.
        return UxBuilderDataSourceTypeGroupId.dsTypeGroupOthers;
    }
}
