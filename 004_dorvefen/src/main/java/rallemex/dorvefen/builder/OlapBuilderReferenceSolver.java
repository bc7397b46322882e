package rallemex.dorvefen.builder;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.def.IOlapBuilderAttributeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderCubeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderManyToManyFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderPropertyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumn;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves the references (by id or by column name) written in a schema definition into the
 * definitions they point to. A missing table/view is reported to the error manager; a missing
 * column is resolved to an unknown-typed column of that name, which the validators report.
 */
public class OlapBuilderReferenceSolver {

    private final OlapBuilderErrorManager errorManager;

    /**
     * Tables and views share one id space. A view registered with the id of a table replaces it,
     * and the reverse.
     */
    private final Map<String, IOlapBuilderTabularDataDef> tabularData = new HashMap<>();
    private final Map<String, IOlapBuilderCubeDef> cubes = new HashMap<>();
    private final Map<String, IOlapBuilderDimensionDef> dimensions = new HashMap<>();
    private final Map<String, IOlapBuilderManyToManyFactsDef> manyToManys = new HashMap<>();

    public OlapBuilderReferenceSolver(OlapBuilderErrorManager errorManager) {
        this.errorManager = errorManager;
    }

    public OlapBuilderErrorManager getErrorManager() {
        return errorManager;
    }

    public void add(IOlapBuilderTabularDataDef table) {
        // A later definition with the same id replaces the earlier one.
        tabularData.put(table.getId(), table);
    }

    /**
     * Views are registered like tables; their columns are set up once all references are known.
     */
    public void addForColumnsSetup(IOlapBuilderDataViewDef view) {
        tabularData.put(view.getId(), view);
    }

    public void add(IOlapBuilderCubeDef cube) {
        cubes.put(cube.getId(), cube);
    }

    public void add(IOlapBuilderDimensionDef dimension) {
        dimensions.put(dimension.getId(), dimension);
    }

    public void add(IOlapBuilderManyToManyFactsDef manyToMany) {
        manyToManys.put(manyToMany.getId(), manyToMany);
    }

    @Nullable
    public IOlapBuilderTabularDataDef getTabularData(@Nullable String id) {
        // A null id is reported as TABLE_NOT_FOUND with "null" as its argument, just like an
        // unknown id.
        IOlapBuilderTabularDataDef data = id != null ? tabularData.get(id) : null;
        if (data == null) {
            errorManager.addError(OlapBuilderErrorCode.TABLE_NOT_FOUND, String.valueOf(id));
        }
        return data;
    }

    @Nullable
    public IOlapBuilderCubeDef getCube(@Nullable String id) {
        // Unlike getTabularData, an unknown or null cube id is not reported here. The caller gets
        // null and must handle it.
        return id != null ? cubes.get(id) : null;
    }

    @Nullable
    public IOlapBuilderDimensionDef getDimension(@Nullable String id) {
        return id != null ? dimensions.get(id) : null;
    }

    @Nullable
    public IOlapBuilderManyToManyFactsDef getManyToMany(@Nullable String id) {
        return id != null ? manyToManys.get(id) : null;
    }

    public void solveReference(IOlapBuilderPropertyDef property, @Nullable IOlapBuilderTabularDataDef dataView) {
        property.solveReference(this, dataView);
    }

    public void solveReference(IOlapBuilderAttributeDef attribute, @Nullable IOlapBuilderTabularDataDef dataView) {
        attribute.solveReference(this, dataView);
    }

    public void solveReference(IOlapBuilderDimensionDef dimension, @Nullable IOlapBuilderTabularDataDef dataView) {
        // The dimension is pushed so that errors raised while solving it are attached to it. The
        // finally block pops it even on an exception, keeping pushes and pops balanced.
        errorManager.pushContext(dimension);
        try {
            dimension.solveReference(this, dataView);
        } finally {
            errorManager.popContext();
        }
    }

    @Nullable
    public IOlapBuilderDataColumnDef getColumn(@Nullable IOlapBuilderTabularDataDef dataView, @Nullable OlapBuilderDataColumnRef columnRef) {
        // With no reference the result is null, not a placeholder column.
        if (columnRef == null) {
            return null;
        }
        // Only the view's selected columns are looked up. With no view, every reference becomes a
        // placeholder.
        IOlapBuilderDataColumnDef column = dataView != null ? dataView.lookupSelectedColumn(columnRef.getName()) : null;
        if (column == null) {
            // Solving goes on with an unknown-typed placeholder. A new instance is made on each
            // lookup, so two missing references never share one column object.
            column = new OlapBuilderDataColumn(OlapBuilderInputType.DB_TYPE_UNKNOWN, "", columnRef.getName());
        }
        return column;
    }

    /**
     * A null list gives an empty list.
     */
    public List<IOlapBuilderDataColumnDef> getColumns(@Nullable IOlapBuilderTabularDataDef dataView, @Nullable List<OlapBuilderDataColumnRef> columnRefs) {
        List<IOlapBuilderDataColumnDef> columns = new ArrayList<>();
        if (columnRefs != null) {
            for (OlapBuilderDataColumnRef columnRef : columnRefs) {
                // A null reference in the list yields a null entry, so positions stay aligned with
                // columnRefs.
                columns.add(getColumn(dataView, columnRef));
            }
        }
        return columns;
    }
}
