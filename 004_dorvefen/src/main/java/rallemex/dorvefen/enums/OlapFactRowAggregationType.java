package rallemex.dorvefen.enums;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum OlapFactRowAggregationType {

    ADD_ROW,
    ADD_ROW_CLEAR_ON_INCR_LOAD,
    SUM_ON_CELL,
    UPDATE_ON_CELL;

    /**
     * @return Returns true, a aggregation into a factcolumn is done, false if NO aggregation is done and the value is directly written into the factcolumn (overwrite).
     */
    public boolean aggregatesOverCell() {
        // The switch covers every constant, so the trailing return false is reached only if a
        // constant is added without a case here.
        switch (this) {
            case ADD_ROW:
            case ADD_ROW_CLEAR_ON_INCR_LOAD:
                return false;
            case SUM_ON_CELL:
            case UPDATE_ON_CELL:
                return true;
        }
        return false;
    }

    /**
     * @return Return true, if null values are ignored by this aggregation type.
     */
    public boolean ignoreNulls() {
        // UPDATE_ON_CELL is the only type for which a null is applied rather than skipped.
        return this != UPDATE_ON_CELL;
    }

}
