package rallemex.dorvefen.enums;

import jakarta.xml.bind.annotation.XmlEnum;

/**
 * What to do with fact rows whose dimension keys resolve to no member.
 */
@XmlEnum
public enum OlapUnresolvedRowsBehavior {

    ERROR,
    IGNORE;

    /**
     * True only for IGNORE; with ERROR unresolved rows are not accepted.
     */
    public boolean isAcceptUnresolvedRows() {
        return this == IGNORE;
    }
}
