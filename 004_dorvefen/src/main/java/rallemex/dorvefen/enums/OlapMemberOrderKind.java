package rallemex.dorvefen.enums;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum OlapMemberOrderKind {

    ASC,
    DESC;

    public boolean isAsc() {
        return this == ASC;
    }

    /**
     * With only two values, isDec() is always the opposite of isAsc().
     */
    public boolean isDec() {
        return this == DESC;
    }
}
