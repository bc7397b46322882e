package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;
import rallemex.xmla.model.types.XmlaPropertyAccessType;

import org.jetbrains.annotations.Nullable;

/**
 * A row of the DISCOVER_PROPERTIES schema rowset.
 */
@XmlaAnDiscoverType(name = "DISCOVER_PROPERTIES", guid = "4B40ADFB-8B09-4758-97BB-636E8AE97BCF",
                     restrictionOrder = {"PropertyName"})
public interface IXmlaDiscoverProperties extends IXmlaDiscover {
    @XmlaAnDef(name = "PropertyName", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getPropertyName();

    @XmlaAnDef(name = "PropertyDescription", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 1)
    @Nullable
    String getPropertyDescription();

    @XmlaAnDef(name = "PropertyType", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 2)
    @Nullable
    String getPropertyType();

    // Declared DBTYPE_WSTR, yet the getter returns the XmlaPropertyAccessType enum rather than a
    // String.
    @XmlaAnDef(name = "PropertyAccessType", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 3)
    @Nullable
    XmlaPropertyAccessType getPropertyAccessType();

    // The getter is named isRequired, not getIsRequired. It is a primitive boolean, so it cannot
    // be null and reads false by default.
    @XmlaAnDef(name = "IsRequired", type = CdXmlaSchemaType.DBTYPE_BOOL, pos = 4)
    boolean isRequired();

    @XmlaAnDef(name = "Value", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 5)
    @Nullable
    String getValue();
}
