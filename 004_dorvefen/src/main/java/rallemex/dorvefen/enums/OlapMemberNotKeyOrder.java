package rallemex.dorvefen.enums;

import jakarta.xml.bind.annotation.XmlEnum;

/**
 * Where members without a key go when a level is ordered by key.
 */
@XmlEnum
public enum OlapMemberNotKeyOrder {

    /**
     * FIRST puts keyless members before all keyed ones, LAST after them.
     */
    FIRST,
    LAST
}
