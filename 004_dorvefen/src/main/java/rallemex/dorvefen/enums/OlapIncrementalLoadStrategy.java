package rallemex.dorvefen.enums;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum OlapIncrementalLoadStrategy {

    /** Rows whose incremental column is above the last loaded value are added. */
    INCREMENTAL,
    /** The incremental column is a trigger: a change reloads the whole table. */
    INCREMENTAL_TRIGGER,
    /** The table is reloaded as a whole. */
    FULL_RELOAD,
    /** The table is never reloaded. */
    NO_UPDATE;

    /**
     * True for the two strategies that read the incremental column; FULL_RELOAD and NO_UPDATE need
     * none.
     */
    public boolean needsIncrementalLoadColumn() {
        return this == INCREMENTAL || this == INCREMENTAL_TRIGGER;
    }
}
