package rallemex.dorvefen.builder.model.builders.bridge;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewLinksDef;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * The bridge of a fact link: either a chain of bridge tables translating the fact values into the
 * keys of the dimension, or a single lookup table (its 'from' column matched against the fact
 * column, its 'to' column giving the dimension key).
 */
public class OlapBridgeDef {

    /**
     * For a lookup table bridge this list is empty and the three lookup fields are set. For a
     * chain the lookup fields stay null.
     */
    private final List<OlapSingleBridgeDef> singleBridgeDefs;
    @Nullable
    private final String lookupTableTableId;
    @Nullable
    private final IOlapBuilderDataColumnDef lookupTableFrom;
    @Nullable
    private final IOlapBuilderDataColumnDef lookupTableTo;

    public OlapBridgeDef(List<OlapSingleBridgeDef> singleBridgeDefs) {
        this.singleBridgeDefs = singleBridgeDefs;
        this.lookupTableTableId = null;
        this.lookupTableFrom = null;
        this.lookupTableTo = null;
    }

    public OlapBridgeDef(String lookupTableTableId, IOlapBuilderDataColumnDef lookupTableFrom, IOlapBuilderDataColumnDef lookupTableTo) {
        this.singleBridgeDefs = new ArrayList<>();
        this.lookupTableTableId = lookupTableTableId;
        this.lookupTableFrom = lookupTableFrom;
        this.lookupTableTo = lookupTableTo;
    }

    public List<OlapSingleBridgeDef> getSingleBridgeDefs() {
        return singleBridgeDefs;
    }

    /**
     * Whether the link goes through a lookup table (a single key column on both sides).
     */
    public boolean isLookupTable(IOlapBuilderDataViewLinksDef link) {
        // Having a lookup table id is not enough. A link with several 'to' columns, e.g. two,
        // gives false and is not treated as a lookup.
        return lookupTableTableId != null && link.getToColumns().size() == 1;
    }

    @Nullable
    public String getLookupTableTableId() {
        return lookupTableTableId;
    }

    @Nullable
    public IOlapBuilderDataColumnDef getLookupTableFrom() {
        return lookupTableFrom;
    }

    @Nullable
    public IOlapBuilderDataColumnDef getLookupTableTo() {
        return lookupTableTo;
    }

    /**
     * The lookup table id, when set, comes first, followed by the bridge table ids in chain order.
     */
    public List<String> getTableIds() {
        List<String> tableIds = new ArrayList<>();
        if (lookupTableTableId != null) {
            tableIds.add(lookupTableTableId);
        }
        for (OlapSingleBridgeDef singleBridgeDef : singleBridgeDefs) {
            tableIds.add(singleBridgeDef.getTableId());
        }
        return tableIds;
    }

    @Override
    public boolean equals(Object obj) {
        // Lookup columns compare by name only, so definitions built from separate column objects
        // match when the names agree. hashCode hashes the same names to stay consistent with this.
        if (!(obj instanceof OlapBridgeDef other)) {
            return false;
        }
        return singleBridgeDefs.equals(other.singleBridgeDefs) && Objects.equals(lookupTableTableId, other.lookupTableTableId)
               && Objects.equals(name(lookupTableFrom), name(other.lookupTableFrom)) && Objects.equals(name(lookupTableTo), name(other.lookupTableTo));
    }

    @Override
    public int hashCode() {
        return Objects.hash(singleBridgeDefs, lookupTableTableId, name(lookupTableFrom), name(lookupTableTo));
    }

    @Nullable
    private static String name(@Nullable IOlapBuilderDataColumnDef column) {
        return column == null ? null : column.getName();
    }
}
