package rallemex.dorvefen.enums;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum OlapMemberOrderByType {

    /** Members keep their loading order. */
    NONE,
    BY_NAME,
    /**
     * Where members without a key go is set separately by OlapMemberNotKeyOrder.
     */
    BY_KEY,
    /** Members are ordered by the values of a dedicated column. */
    BY_COLUMN
}
