package rallemex.xmla.model.types;

import rallemex.xmla.model.discover.IXmlaDiscoverLiteral;

import org.jetbrains.annotations.Nullable;

/**
 * The rows of DISCOVER_LITERALS.
 */
public enum XmlaLiteral implements IXmlaDiscoverLiteral {
    /**
     * Arguments per row: name, value, invalid characters, invalid starting characters, max length,
     * and the enum value of the name. Null marks a column the literal does not have.
     */
    CATALOG_NAME("DBLITERAL_CATALOG_NAME", null, ".", "0123456789", 24, 2),
    /**
     * Only the separator and the two quote rows carry a value, and those rows have no invalid
     * characters.
     */
    CATALOG_SEPARATOR("DBLITERAL_CATALOG_SEPARATOR", ".", null, null, 0, 3),
    /**
     * Aliases and correlation names forbid quotes and brackets, while the other names forbid the
     * dot.
     */
    COLUMN_ALIAS("DBLITERAL_COLUMN_ALIAS", null, "'\"[]", "0123456789", -1, 5),
    COLUMN_NAME("DBLITERAL_COLUMN_NAME", null, ".", "0123456789", -1, 6),
    CORRELATION_NAME("DBLITERAL_CORRELATION_NAME", null, "'\"[]", "0123456789", -1, 7),
    CUBE_NAME("DBLITERAL_CUBE_NAME", null, ".", "0123456789", -1, 21),
    DIMENSION_NAME("DBLITERAL_DIMENSION_NAME", null, ".", "0123456789", -1, 22),
    HIERARCHY_NAME("DBLITERAL_HIERARCHY_NAME", null, ".", "0123456789", -1, 23),
    LEVEL_NAME("DBLITERAL_LEVEL_NAME", null, ".", "0123456789", -1, 24),
    MEMBER_NAME("DBLITERAL_MEMBER_NAME", null, ".", "0123456789", -1, 25),
    PROCEDURE_NAME("DBLITERAL_PROCEDURE_NAME", null, ".", "0123456789", -1, 14),
    PROPERTY_NAME("DBLITERAL_PROPERTY_NAME", null, ".", "0123456789", -1, 26),
    QUOTE_PREFIX("DBLITERAL_QUOTE_PREFIX", "[", null, null, -1, 15),
    QUOTE_SUFFIX("DBLITERAL_QUOTE_SUFFIX", "]", null, null, -1, 28),
    TABLE_NAME("DBLITERAL_TABLE_NAME", null, ".", "0123456789", -1, 17),
    TEXT_COMMAND("DBLITERAL_TEXT_COMMAND", null, null, null, -1, 18),
    USER_NAME("DBLITERAL_USER_NAME", null, null, null, 0, 19);

    private final String literalName;
    @Nullable
    private final String literalValue;
    @Nullable
    private final String literalInvalidChars;
    @Nullable
    private final String literalInvalidStartingChars;
    private final int literalMaxLength;
    /**
     * The name's enum value does not follow declaration order, e.g. QUOTE_PREFIX is 15 and
     * QUOTE_SUFFIX 28.
     */
    private final int literalNameEnumValue;

    XmlaLiteral(String literalName, @Nullable String literalValue, @Nullable String literalInvalidChars,
                @Nullable String literalInvalidStartingChars, int literalMaxLength, int literalNameEnumValue) {
        this.literalName = literalName;
        this.literalValue = literalValue;
        this.literalInvalidChars = literalInvalidChars;
        this.literalInvalidStartingChars = literalInvalidStartingChars;
        this.literalMaxLength = literalMaxLength;
        this.literalNameEnumValue = literalNameEnumValue;
    }

    @Override
    public String getLiteralName() {
        return literalName;
    }

    @Nullable
    @Override
    public String getLiteralValue() {
        return literalValue;
    }

    @Nullable
    @Override
    public String getLiteralInvalidChars() {
        return literalInvalidChars;
    }

    @Nullable
    @Override
    public String getLiteralInvalidStartingChars() {
        return literalInvalidStartingChars;
    }

    @Override
    public int getLiteralMaxLength() {
        return literalMaxLength;
    }

    @Override
    public int getLiteralNameEnumValue() {
        return literalNameEnumValue;
    }
}
