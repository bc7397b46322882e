package com.dorvefen.bson;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.OlapBuilderAbstractTableRow;

import org.jetbrains.annotations.Nullable;

/**
 * Row decoded from one BSON document: the raw values by column index, converted to the column
 * types when read.
 */
public class ic3BsonRow extends OlapBuilderAbstractTableRow {

    @Nullable
    private final Comparable[] values;

    /**
     * This leaves no values, so a subclass built this way must answer getDataImpl itself.
     */
    protected ic3BsonRow() {
        this.values = null;
    }

    ic3BsonRow(Comparable[] values) {
        this.values = values;
    }

    @Nullable
    @Override
    protected Object getDataImpl(IOlapBuilderDataColumnDef columnDef) {
        // The column's index is the slot its builder node writes to, so both must come from the
        // same column definitions.
        return values[columnDef.getIndex()];
    }
}
