package rallemex.dorvefen.builder.model.builders;

import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;

/**
 * Keeps or drops the rows of a table before they reach the table listeners.
 */
@FunctionalInterface
public interface IOlapBuilderTableFilter {

    /**
     * True keeps the row; false drops it.
     */
    boolean accept(IOlapBuilderTableRow row);
}
