package rallemex.dorvefen.builder.model.def;

import rallemex.dorvefen.pub.view.IOlapColumnDef;
import rallemex.dorvefen.builder.type.OlapBuilderColumnDecorationType;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;

import org.jetbrains.annotations.Nullable;

/**
 * One column of a data table or view: its name, input type, the type name given by the data
 * source, and its position in the rows read from the table.
 */
public interface IOlapBuilderDataColumnDef extends IOlapBuilderNamedDef, IOlapBuilderValidationEnabled, IOlapColumnDef {

    OlapBuilderInputType getType();

    /**
     * The type as named by the data source (e.g. a SQL type name).
     */
    String getTableType();

    int getIndex();

    /**
     * The position is settable, so it can change after the column is created.
     */
    void setIndex(int index);

    boolean isSelected();

    void setSelected(boolean selected);

    /**
     * Whether the values of the column are read from the table (copied into the rows kept).
     */
    default boolean isForTableSelect() {
        // By default every selected column is read; overriding lets a column be selected without
        // being read.
        return isSelected();
    }

    boolean isArray();

    @Nullable
    OlapBuilderColumnDecorationType getDecorationType();

    /**
     * The value used in place of a null value; null when nulls are kept.
     */
    @Nullable
    Comparable getNullObject();

    /**
     * Returns a column def under the new name, for use in a view.
     */
    IOlapBuilderDataColumnDef duplicateForView(String newName);
}
