package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;

import org.jetbrains.annotations.Nullable;

/**
 * A row of the DISCOVER_LITERALS schema rowset.
 */
@XmlaAnDiscoverType(name = "DISCOVER_LITERALS", guid = "C3EF5ECB-0A07-4665-A140-B075722DBDC2",
                     restrictionOrder = {"LiteralName"})
public interface IXmlaDiscoverLiteral extends IXmlaDiscover {
    @XmlaAnDef(name = "LiteralName", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getLiteralName();

    @XmlaAnDef(name = "LiteralValue", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 1)
    @Nullable
    String getLiteralValue();

    @XmlaAnDef(name = "LiteralInvalidChars", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 2)
    @Nullable
    String getLiteralInvalidChars();

    @XmlaAnDef(name = "LiteralInvalidStartingChars", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 3)
    @Nullable
    String getLiteralInvalidStartingChars();

    // Signed DBTYPE_I4 in a primitive int, so unlike the nullable string columns it can never be
    // null.
    @XmlaAnDef(name = "LiteralMaxLength", type = CdXmlaSchemaType.DBTYPE_I4, pos = 4)
    int getLiteralMaxLength();

    // Also a primitive int. A row always yields a number here, and 0 when nothing was set.
    @XmlaAnDef(name = "LiteralNameEnumValue", type = CdXmlaSchemaType.DBTYPE_I4, pos = 5)
    int getLiteralNameEnumValue();
}
